/*
 * Runs a serial link over a USB bridge device. The constructor selects configuration 1, picks the
 * bulk IN and OUT endpoints on interface 0, then sends the DTR, RTS, parity and baud-rate settings
 * as vendor control requests. The stream objects move data with bulk transfers on those endpoints.
 * The input stream refills a 64-byte buffer one transfer at a time and reports -1 once a second
 * passes with no data.
 */
package com.siemens.simpl.tusb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TUSB3410Stream
{
    private static final String TAG = "TUSB3410Stream";
      
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface iface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
        
    public TUSB3410Stream(UsbDevice _device, UsbDeviceConnection _connection)
    {
        device = _device;
        connection = _connection;

        iface = device.getInterface(0);
        
        // Select configuration 1 (standard SET_CONFIGURATION request)
        connection.controlTransfer( UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_OUT, 9,
                1, 0, null, 0, 1000 );
        int numberEndpoints = iface.getEndpointCount();
        Log.i(TAG, "num EP = " + numberEndpoints);
        // If several bulk endpoints share a direction, the last one found is kept; if none
        // matches, the field stays null.
        for (int i = 0; i < numberEndpoints; i++) {
            UsbEndpoint endpoint = iface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN ) {
                inEndpoint = endpoint;
                Log.i(TAG, "EP IN = " + inEndpoint);
            } else
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_OUT ) {
                outEndpoint = endpoint;
                Log.i(TAG, "EP OUT = " + outEndpoint);
            }
        }
        // These requests go out only after the configuration is selected; the bulk endpoints are
        // not used here.
        setDTR(true);
        setRTS(true);
        setParity(false);
        setBaudrate(19200);
    }
    
    /**
     * Each code is sent as the request byte of a vendor OUT request, with its argument in the
     * value field, index 0 and no data stage.
     */
    private final static int
      COMMAND_SET_BAUDRATE = 0x10,
      COMMAND_SET_PARITY = 0x30,
      COMMAND_SET_BREAK = 0x31,
      COMMAND_SET_RTS = 0x20,
      COMMAND_SET_DTR = 0x21;
    
    public void setParity( boolean set_even )
    {
        connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, COMMAND_SET_PARITY,
                set_even?1:0, 0, null, 0, 500);
    }
 
    public void setBaudrate( int baudrate )
    {
        // The device takes a divisor of 921600 rather than the rate itself, truncated to an int.
        // 19200 gives 48, 9600 gives 96 and 115200 gives 8.
        int divisor = (int)(921600.0/baudrate);
        connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, COMMAND_SET_BAUDRATE,
                divisor, 0, null, 0, 500);
    }
    
    public void setBreak( boolean level )
    {
        connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, COMMAND_SET_BREAK,
                level?1:0, 0, null, 0, 500);
    }
    
    public void setRTS( boolean level )
    {
        connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, COMMAND_SET_RTS,
                level?1:0, 0, null, 0, 500);
    }

    public void setDTR( boolean level )
    {
        connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, COMMAND_SET_DTR,
                level?1:0, 0, null, 0, 500);
    }    
    
    public OutputStream getOutputStream()
    {
        return new UARTOutputStream();
    }
    
    private class UARTOutputStream extends OutputStream
    {
       /**
        * Each single byte becomes its own bulk transfer.
        */
       public void         write(int oneByte) throws IOException
       {
           write(new byte[] {(byte)oneByte});
       }
        
       public void         write(byte[] buffer) throws IOException
       {
           // Sends the whole array in one bulk transfer with a 500 ms timeout. A short or failed
           // write throws.
           if (connection.bulkTransfer(outEndpoint, buffer, buffer.length, 500) != buffer.length) {
               throw new IOException("Bulk transfer failed");
           }
       }
    }
    
    public InputStream getInputStream()
    {
        return new UARTInputStream();
    }

    private class UARTInputStream extends InputStream
    {
        /**
         * Sized to hold one bulk read; a refill replaces whatever it held.
         */
        private byte buffer[] = new byte[64];
        /**
         * Holds the bytes not yet consumed.
         */
        private volatile int size; // number of valid bytes
        /**
         * Index of the next unread byte in buffer; it is valid only while size > 0.
         */
        private int pos;

        
        /**
         * A negative transfer result counts as no data, and pos is then left alone. Any result of
         * 0 or more restarts reading at index 0.
         */
        private synchronized void fillBuffer()
        {
            size = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 500);           
            if( size < 0 )
            {
                size = 0;
            } else
            {
                pos = 0;
            }
        }
        
        /**
         * Reports only what one transfer delivered, so with an empty buffer this can block for up
         * to 500 ms.
         */
        public synchronized int available() throws IOException
        {
            if( size == 0 )
            {
                fillBuffer();
            }
            return size;
        }
        
        private synchronized int getFromBuffer()
        {
            // Each fillBuffer may wait 500 ms, so the deadline is checked only between transfers,
            // and the total wait can exceed one second.
            long tEnd = System.currentTimeMillis() + 1000;

            while( size == 0 && System.currentTimeMillis() < tEnd )
            {
                fillBuffer();
            }
             
            int ret;
            if( size > 0 )
            {
                ret = buffer[pos++];
                size--;
                // Without the mask, a byte such as 0xF0 would come back as -16 instead of 240 and
                // could be mistaken for the -1 end marker.
                ret = ret & 0xff; // Convert to unsigned
            } else
            {
                ret = -1;
            }
            return ret;
        }
        
        public int read()
        {
            return getFromBuffer();
        }
       
        public int read(byte buffer[] )
        {
            // Store into buffer
 
            int ret, p = 0;
            // Tries to fill the whole array and stops early only when a wait of about a second
            // brings no byte. If nothing arrives at all, it returns 0, not -1.
            while( p < buffer.length )
            {
                ret = getFromBuffer();
                if( ret < 0 )
                {
                    break;
                }
                buffer[p] = (byte)ret;
                p++;
            }
            return p;
        }
    }
}
