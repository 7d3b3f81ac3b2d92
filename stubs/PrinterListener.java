/*
 * Stand-in for a network receipt printer: the smallest TCP listener on 127.0.0.1 that appends
 * every byte it receives to a file, so the ESC/POS bytes the app sends can be read there.
 * Run: java stubs/PrinterListener.java PORT FILE   (stop it with Ctrl-C)
 */
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterListener {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
             OutputStream out = new FileOutputStream(args[1], true)) {
            System.out.println("listening on 127.0.0.1:" + port + ", writing to " + args[1]);
            while (true) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    long total = 0;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        out.flush();
                        total += n;
                    }
                    System.out.println("connection closed, " + total + " bytes received");
                }
            }
        }
    }
}
