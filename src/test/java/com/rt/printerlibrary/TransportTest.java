/*
 * Drives each connection kind the library offers (Wi-Fi TCP, Bluetooth RFCOMM, Bluetooth LE, USB
 * and serial) through a thermal RTPosDevice, then checks the bytes that reach the far end and the
 * states reported back. Every test goes through connect(), which hands a factory-made PosInterface
 * to the device. The test then reads two queues that the observer registered in observe() fills:
 * states gets connection codes, 1 after a connect and 0 after a disconnect or refusal, and reads
 * gets incoming data. The helpers poll those queues with a five-second limit, so a callback that
 * never comes fails the test instead of hanging it. The far ends are a loopback TCP peer,
 * Robolectric's Bluetooth and USB shadows, or a temporary file.
 */
package com.rt.printerlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.calviren.printservice.LoopbackPrinter;
import com.rt.printerlibrary.bean.BluetoothEdrConfigBean;
import com.rt.printerlibrary.bean.SerialPortConfigBean;
import com.rt.printerlibrary.bean.UsbConfigBean;
import com.rt.printerlibrary.bean.WiFiConfigBean;
import com.rt.printerlibrary.connect.PosInterface;
import com.rt.printerlibrary.enumerate.BluetoothType;
import com.rt.printerlibrary.enumerate.ConnectStateEnum;
import com.rt.printerlibrary.factory.connect.BluetoothFactory;
import com.rt.printerlibrary.factory.connect.PIFactory;
import com.rt.printerlibrary.factory.connect.SerailPortFactory;
import com.rt.printerlibrary.factory.connect.UsbFactory;
import com.rt.printerlibrary.factory.connect.WiFiFactory;
import com.rt.printerlibrary.factory.printer.ThermalPrinterFactory;
import com.rt.printerlibrary.observer.PosObserver;
import com.rt.printerlibrary.observer.PrinterObserverManager;
import com.rt.printerlibrary.posdevice.RTPosDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Each transport driven through RTPosDevice as PrinterManager joins them. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    /**
     * Five bytes most tests send: ESC @ (the ESC/POS initialize command), the text "hi" and a line
     * feed.
     */
    private static final byte[] DATA = {0x1B, 0x40, 'h', 'i', 0x0A};
    /**
     * State codes from posObserverCallback in arrival order; expectState removes them one at a
     * time, so a test must expect them in the order they are raised.
     */
    private final LinkedBlockingQueue<Integer> states = new LinkedBlockingQueue<>();
    /**
     * Incoming data from posReadMsgCallback, one array per callback, removed by nextRead.
     */
    private final LinkedBlockingQueue<byte[]> reads = new LinkedBlockingQueue<>();
    /** Only callbacks naming this connection are kept, so strays from an earlier test are ignored. */
    private volatile PosInterface pi;

    /**
     * Runs before each test: it calls clear() on the shared PrinterObserverManager singleton and
     * then registers the observer that fills states and reads.
     */
    @Before
    public void observe() {
        PrinterObserverManager.getInstance().clear();
        PrinterObserverManager.getInstance().add(new PosObserver() {
            // The check compares identity with pi rather than using equals, so only the exact
            // PosInterface object made in connect is counted.
            public void posObserverCallback(PosInterface p, int state) {
                if (p == pi) states.add(state);
            }

            public void posReadMsgCallback(PosInterface p, byte[] bytes) {
                if (p == pi) reads.add(bytes);
            }
        });
    }

    /** As PrinterManager: factory, config object, setPosInterface, connect. */
    private RTPosDevice connect(PosInterface created, Object bean) throws Exception {
        RTPosDevice printer = new ThermalPrinterFactory().create();
        // pi is set before printer.connect runs, because a state callback that arrives during or
        // right after connect would otherwise fail the observer's filter and be dropped.
        pi = created;
        pi.setConfigObject(bean);
        printer.setPosInterface(pi);
        // Tests don't rely on connect having finished; for BLE the connected state comes only
        // after the test later calls notifyConnection, so each outcome is confirmed through
        // expectState.
        printer.connect(bean);
        return printer;
    }

    /**
     * poll returns null after five seconds with no callback, and that null fails the equality with
     * the expected code shown; a wrong code fails the same way.
     */
    private void expectState(int state) throws InterruptedException {
        assertEquals(Integer.valueOf(state), states.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Each callback's array is one queue entry, so a reply that arrives split over two callbacks
     * needs two calls.
     */
    private byte[] nextRead() throws InterruptedException {
        byte[] b = reads.poll(5, TimeUnit.SECONDS);
        assertNotNull("no data reached the observers", b);
        return b;
    }

    /**
     * Loops because a single read may return fewer bytes than asked; a stream that ends early
     * throws with the count received so far. Example: n = 5 with reads of 3 then 2 returns after
     * two passes with off = 5.
     */
    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0, r; off < n; off += r) {
            r = in.read(b, off, n - off);
            if (r < 0) throw new IOException("ended after " + off);
        }
        return b;
    }

    @Test
    public void wifi() throws Exception {
        // LoopbackPrinter is a local TCP peer; try-with-resources closes it even when an assertion
        // fails.
        try (LoopbackPrinter peer = new LoopbackPrinter()) {
            RTPosDevice printer = connect(new WiFiFactory().create(), new WiFiConfigBean("127.0.0.1", peer.port()));
            expectState(1);
            assertEquals(ConnectStateEnum.Connected, printer.getConnectState());
            printer.writeMsg(DATA);
            // The peer must return exactly DATA, which shows that writeMsg sends the payload
            // unchanged over TCP.
            assertArrayEquals(DATA, peer.await(DATA.length, 5000));
            printer.disConnect();
            // disConnect must raise state 0, after which getConnectState reports NoConnect.
            expectState(0);
            assertEquals(ConnectStateEnum.NoConnect, printer.getConnectState());
        }
    }

    @Test
    public void wifiRefusedReportsNoConnect() throws Exception {
        int port;
        // Binding to port 0 gets a free port from the OS, and closing the socket at once leaves
        // that port with no listener, so the library's connect attempt is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        RTPosDevice printer = connect(new WiFiFactory().create(), new WiFiConfigBean("127.0.0.1", port));
        // A refused connect is reported with the same 0 code as a disconnect, and no 1 may come
        // before it, since the first code taken must be 0.
        expectState(0);
        assertEquals(ConnectStateEnum.NoConnect, printer.getConnectState());
    }

    /** The peer echoes what it gets: a status reply goes to getprinterStausMsg, other data to the observers. */
    @Test
    public void statusReplyBypassesObserversWhileAlwaysReadStaysOn() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Echo peer: accepts one connection and writes back each chunk it reads until the
            // stream ends or fails; as a daemon it can't keep the JVM alive if the socket never
            // closes.
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    byte[] buf = new byte[64];
                    for (int n; (n = s.getInputStream().read(buf)) > 0; ) s.getOutputStream().write(buf, 0, n);
                } catch (IOException ignored) {
                    // closed
                }
            });
            peer.setDaemon(true);
            peer.start();
            RTPosDevice printer = connect(new WiFiFactory().create(), new WiFiConfigBean("127.0.0.1", server.getLocalPort()));
            expectState(1);
            printer.writeMsg(new byte[]{0x01});
            // Before any status request, echoed data reaches the observers.
            assertArrayEquals(new byte[]{0x01}, nextRead());
            byte[] status = {0x10, 0x04, 0x01};
            // The peer echoes whatever it gets, so this passes only if getprinterStausMsg writes
            // the three bytes and returns the echoed reply to the caller.
            assertArrayEquals(status, printer.getprinterStausMsg(status));
            // Reading a status reply must not turn off the background reading that feeds the
            // observers.
            assertTrue(printer.getPosInterface().getisAlwaysReadInputStream());
            printer.writeMsg(new byte[]{0x02});
            // If the status reply had also been queued for the observers, nextRead would return
            // {0x10, 0x04, 0x01} here instead of {0x02}.
            assertArrayEquals("the status reply leaked to the observers", new byte[]{0x02}, nextRead());
            printer.disConnect();
            expectState(0);
        }
    }

    @Test
    public void bluetoothRfcomm() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Robolectric hands out one RFCOMM socket, so the test holds the one the library opens.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        RTPosDevice printer = connect(new BluetoothFactory().create(), new BluetoothEdrConfigBean(device));
        expectState(1);
        printer.writeMsg(DATA);
        // getOutputStreamSink is the far side of the socket's output stream, so the bytes the
        // library wrote are read back there with readN.
        assertArrayEquals(DATA, readN(socket.getOutputStreamSink(), DATA.length));
        // Writing to the input feeder acts as the printer sending a byte, which the library's
        // reader must pass on to the observers.
        socket.getInputStreamFeeder().write(new byte[]{0x12});
        assertArrayEquals(new byte[]{0x12}, nextRead());
        printer.disConnect();
        expectState(0);
        assertEquals(ConnectStateEnum.NoConnect, printer.getConnectState());
        // Closing the feeder ends the socket's input stream for any reader still waiting on it.
        socket.getInputStreamFeeder().close();
    }

    @Test
    public void bluetoothLe() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // One read-only characteristic and one write-without-response characteristic, so the
        // service offers the library a single characteristic it can write to.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // BLE reuses BluetoothEdrConfigBean; only the BluetoothType passed to the factory selects
        // BLE.
        RTPosDevice printer = connect(new BluetoothFactory().create(BluetoothType.BLUETOOTH_BLE), new BluetoothEdrConfigBean(device));
        // connect makes the library open a GATT connection, so Robolectric now holds a
        // BluetoothGatt for the device, and get(0) takes it.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The library's own callback is kept and wrapped, so every event still reaches it while
        // each written value is also copied into written.
        BluetoothGattCallback lib = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                lib.onConnectionStateChange(g, status, state);
            }

            public void onServicesDiscovered(BluetoothGatt g, int status) {
                lib.onServicesDiscovered(g, status);
            }

            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Each write must fit the 20-byte default BLE payload, which is the 23-byte ATT
                // MTU less a 3-byte header.
                assertTrue(c.getValue().length <= 20);
                written.write(c.getValue(), 0, c.getValue().length);
                lib.onCharacteristicWrite(g, c, status);
            }
        });
        // The service must be discoverable before the connection is announced, because service
        // discovery can only run on a connected GATT.
        shadowGatt.addDiscoverableService(service);
        shadowGatt.notifyConnection(device.getAddress());
        expectState(1);
        // 45 bytes must go as three writes of 20, 20 and 5; the final byte is a line feed.
        byte[] data = new byte[45];
        Arrays.fill(data, (byte) 'x');
        data[44] = 0x0A;
        printer.writeMsg(data);
        // written must equal data, so the chunks arrive in order with none lost or repeated.
        assertArrayEquals(data, written.toByteArray());
        printer.disConnect();
        expectState(0);
        // disConnect must close the GATT, not only report the state change.
        assertTrue(shadowGatt.isClosed());
        assertEquals(ConnectStateEnum.NoConnect, printer.getConnectState());
    }

    @Test
    public void usb() throws Exception {
        // Endpoint addresses 0x01 (OUT) and 0x81 (IN, direction bit 0x80), both of type 2 (bulk)
        // with 64-byte packets.
        UsbEndpoint out = new UsbEndpoint(0x01, 2, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, 2, 64, 0);
        // Interface class 7 is the USB printer class, subclass 1, protocol 2 (bidirectional).
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{out, in});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0fe6, 0x811e, 0, 0, 0, "maker",
                "printer", "1.0", new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        Context app = RuntimeEnvironment.getApplication();
        UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Passing true grants permission to the device, which the next line confirms.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        assertTrue(manager.hasPermission(device));
        // The library opens the device through the context it is given; this one keeps the connection.
        UsbDeviceConnection[] opened = new UsbDeviceConnection[1];
        UsbManager recording = new UsbManager(app, null) {
            @Override
            public UsbDeviceConnection openDevice(UsbDevice d) {
                // Keeps the connection the library opens, so the test can read through its shadow
                // what was sent.
                return opened[0] = super.openDevice(d);
            }
        };
        Context context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.USB_SERVICE.equals(name) ? recording : super.getSystemService(name);
            }
        };
        RTPosDevice printer = connect(new UsbFactory().create(), new UsbConfigBean(context, device, null));
        expectState(1);
        printer.writeMsg(DATA);
        // opened[0] stays null if the library never opened the device, and the test then fails
        // here.
        assertArrayEquals(DATA, readN(shadowOf(opened[0]).getOutgoingDataStream(), DATA.length));
        printer.disConnect();
        expectState(0);
    }

    /** The stand-in port is a plain file; ComDriver puts three zero bytes before each payload. */
    @Test
    public void serialPort() throws Exception {
        // A temporary file takes the place of the tty device; deleteOnExit removes it when the JVM
        // exits.
        File file = File.createTempFile("tty", null);
        file.deleteOnExit();
        SerialPortConfigBean bean = new SerialPortConfigBean();
        bean.setFile(file);
        bean.setBaudrate(115200);
        RTPosDevice printer = connect(new SerailPortFactory().create(), bean);
        expectState(1);
        printer.writeMsg(DATA);
        // new byte[] starts as zeros and DATA is copied in from index 3, giving 8 bytes: 0, 0, 0,
        // then the five DATA bytes.
        byte[] expected = new byte[3 + DATA.length];
        System.arraycopy(DATA, 0, expected, 3, DATA.length);
        // The whole payload must already be in the file at this read, right after writeMsg
        // returns.
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        printer.disConnect();
        expectState(0);
        assertEquals(ConnectStateEnum.NoConnect, printer.getConnectState());
    }
}
