/*
 * Drives a USB printer through the Android USB host API. openMatchingDevice matches the port's
 * device against a list of vendor and product ids, picks an interface with bulk endpoints, opens
 * and claims it, and sets the connected flag. It fills usbInterface, outEndpoint, inEndpoint and
 * connection on the USBPort. sendControlTransfer, writeBulk and readBulk use those port fields and
 * return -1005 until the flag is set. close clears the flag. The driver's own errors are codes
 * from -1000 to -1005, while a failed Android transfer passes back its own negative result.
 */
package com.rt.printerlibrary.driver.usb.rw;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

public class USBDriver {
    /**
     * Known vendor and product id pairs; openMatchingDevice also uses deviceId0fe6811e to accept a
     * device that has only a bulk OUT endpoint.
     */
    static final USBDeviceId deviceId067b2303 = new USBDeviceId(0x067b, 0x2303);
    static final USBDeviceId deviceId0fe6811e = new USBDeviceId(0x0fe6, 0x811e);
    static final USBDeviceId deviceId0fe6034f = new USBDeviceId(0x0fe6, 0x034f);
    static final USBDeviceId deviceId1fc92012 = new USBDeviceId(0x1fc9, 0x2012);
    static final USBDeviceId deviceId04b80202 = new USBDeviceId(0x04b8, 0x0202);

    /**
     * Set only by a successful openMatchingDevice and cleared by close; it belongs to the driver
     * instance, not to a port.
     */
    private boolean connected = false;
    
    /**
     * Passes the setup fields straight to controlTransfer and returns its result, or -1005 when
     * not connected, -1003 when the port or its connection is missing, and -1004 if the call
     * throws.
     */
    int sendControlTransfer(USBPort port, int RequestType, int Request,
                            int Value, int Index, byte[] data, int Length,
                            int Timeout) {
        int n;

        if (!connected)
            return -1005;

        if (port == null)
            return -1003;
        if (port.connection == null)
            return -1003;

        n = -1004;

        try {
            n = port.connection.controlTransfer(RequestType, Request,
                    Value, Index, data, Length, Timeout);
        } catch (Exception e) {

        }
        
        return n;
    }
    
    /**
     * The slice is copied into a new buffer because the bulk transfer always sends from index 0.
     * For example, data of length 10 with srcOffset 4 and a count of 6 sends bytes 4 to 9. The
     * guards return -1005 when not connected, then -1001 for a missing part, then -1003 for bad
     * numbers.
     */
    int writeBulk(USBPort port, byte[] data, int srcOffset, int numBytesToWriteToDevice, int Timeout)  
    {  
        int n;  
       
        
        n = -1001;  
          
        if (!connected)  
            return -1005;  
          
        if (port == null || data == null)  
            return -1001;  
  
        if (port.outEndpoint == null || port.connection == null)  
            return -1001;  
        
        // A zero timeout is rejected too, which rules out the unlimited wait that 0 means to
        // Android.
        if(numBytesToWriteToDevice < 0 || srcOffset < 0|| Timeout <= 0) {
        	return -1003;
        }
          
        byte[] sendBuff = new byte[numBytesToWriteToDevice];  
          
        DataUtils.copyBytes(data, srcOffset, sendBuff, 0, numBytesToWriteToDevice);  
          
    	n = -1004;
        
        try {  
            n = port.connection.bulkTransfer(port.outEndpoint, sendBuff, sendBuff.length, Timeout);  
        }   
        catch(Exception e) {
        }     
        
        return n;  
    }  
      
    /**
     * Returns 0 once the device is open, -1000 when no entry matches, -1002 without permission,
     * and -1001 for missing inputs or an unusable interface, endpoint or connection. Only the
     * first matching entry is tried, because every path inside the match returns.
     */
    int openMatchingDevice(USBPort port, USBDeviceId []ListOfUSBDeviceIDs) {
        int Result;
        
        Result = 0;
        
        if (port == null || ListOfUSBDeviceIDs == null)
            return -1001;
        
        if(port.usbManager == null) 
            return -1001;
        
        if(port.context == null)
            return -1001;
        
        if(port.usbDevice == null)
            return -1001;
        
        if(port.permissionIntent == null)
            return -1001;
        
    	for (int i=0; i<ListOfUSBDeviceIDs.length; i++) {
    		if ((ListOfUSBDeviceIDs[i].vendorId == port.usbDevice.getVendorId()) &&
    		    (ListOfUSBDeviceIDs[i].productId == port.usbDevice.getProductId())) {
    			// requestPermission is asynchronous, so a device that was not granted beforehand
    			// fails the hasPermission check right after it, and this call returns -1002.
    			port.usbManager.requestPermission(port.usbDevice, port.permissionIntent);
    			if (!port.usbManager.hasPermission(port.usbDevice)) {
    				Result = -1002;
    				return Result;
    			}
    			
                // Stop at the first interface offering the needed bulk endpoints
                interfaceLoop:
                for (int j=0; j<port.usbDevice.getInterfaceCount(); j++) {
                	port.usbInterface = port.usbDevice.getInterface(j);
                	
                    // Resetting the endpoints for each interface keeps an endpoint from one
                    // interface from being paired with one from another.
                    port.outEndpoint = null;
                    port.inEndpoint = null;
                    for (int k=0; k<port.usbInterface.getEndpointCount(); k++) {
                        UsbEndpoint endpoint = port.usbInterface.getEndpoint(k);
                        
                        if ((endpoint.getDirection() == UsbConstants.USB_DIR_OUT) && (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)) {
                            port.outEndpoint = endpoint;
                        } else if ((endpoint.getDirection() == UsbConstants.USB_DIR_IN) && (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)) {
                            port.inEndpoint = endpoint;
                        }
                        
                        // This device is accepted with an OUT endpoint only
                        if (((port.outEndpoint != null) && (port.inEndpoint != null)) ||
                            ((port.outEndpoint != null) && (port.usbDevice.getVendorId() == USBDriver.deviceId0fe6811e.vendorId) && (port.usbDevice.getProductId() == USBDriver.deviceId0fe6811e.productId)))
                            break interfaceLoop;
                    }
                }
                
                // If no interface reached the break, the checks below judge the last interface
                // scanned.
                if(port.usbInterface == null) {
                    Result = -1001;
                    return Result;
                }
                
                if(port.outEndpoint == null) {
                    Result = -1001;
                    return Result;
                }
                
                if((port.inEndpoint == null) && (port.usbDevice.getVendorId() != USBDriver.deviceId0fe6811e.vendorId) && (port.usbDevice.getProductId() != USBDriver.deviceId0fe6811e.productId)) {
                    Result = -1001;
                    return Result;
                }
                
                port.connection = port.usbManager.openDevice(port.usbDevice);
                if(port.connection == null) {
                    Result = -1001;
                    return Result;
                }
       
                // Passing true lets Android detach a kernel driver bound to the interface.
                port.connection.claimInterface(port.usbInterface, true);
        
                connected = true;
                return Result;
    		}
    	}  
        
        // Reached when no entry matches, including when the list is empty.
        Result = -1000;
        return Result;
    }
    
    /**
     * Reads into a temporary buffer and copies the n bytes received into RecvBuff at dstOffset.
     * For example, dstOffset 2, a count of 8 and a 5-byte reply fill RecvBuff[2] to [6] and return
     * 5. An exception from the transfer or the copy gives -1004.
     */
    int readBulk(USBPort port, byte[] RecvBuff, int dstOffset, int NumBytesToReadFromDevice, int Timeout) {
        int n;
        
        n = -1001;
        
        if (!connected)
            return -1005;
        
        if (port == null || RecvBuff == null)
            return -1001;
        
        if (port.inEndpoint == null || port.connection == null)
            return -1001;
        
        if(NumBytesToReadFromDevice < 0 || dstOffset < 0 || Timeout <= 0)
        	return -1003;
        
        byte[] tempByte = new byte[NumBytesToReadFromDevice]; 
        
        try {
            n = port.connection.bulkTransfer(port.inEndpoint, tempByte, tempByte.length, Timeout);  
            DataUtils.copyBytes(tempByte, 0, RecvBuff, dstOffset, n);  
        }
        catch(Exception e) {  
            n = -1004;
        }
        
        return n; 
    }
    
    void close (USBPort port) {
        // Cleared first, so later transfers return -1005 even if the rest of close is skipped; the
        // port fields stay set.
        connected = false;
        if (port == null)
            return;
        
        if ( port.usbInterface == null)
            return;
        
        if (port.connection == null)
            return;
        
    	port.connection.controlTransfer(0x21, 0xff, 0x0000, 0, null, 0, 1000);
        port.connection.releaseInterface(port.usbInterface);
        port.connection.close();
        
        return;
    }

}
