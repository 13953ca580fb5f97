package com.siemens.simpl.tusb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;
import android.util.Log;

/**
 * Driver for a TUSB3410 in boot mode: sends a firmware image over the first bulk OUT endpoint of
 * interface 0 and reaches the I2C EEPROM through vendor control requests.
 */
public class TUSB3410
{
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface iface;
    private UsbEndpoint outEndpoint;
    private static final String TAG = "TUSB3410";
    public final static int
      BTC_GET_BOOTCODE_STATUS=128, // Returns the current status of the TUSB3410
      BTC_EXECUTE_FIRMWARE=129, // Executes image currently in external or internal memory
      BTC_GET_FIRMWARE_REVISION=130, // Returns the current revision of the firmware that exists in internal ROM
      BTC_PRE_UPDATE_HEADER=131, // Causes the download utility to be loaded into internal RAM
      BTC_UPDATE_HEADER=132, //Cause the image header to be copied from downloaded image to internal ROM
      BTC_REBOOT = 133, // The TUSB3410 is reset
      BTC_FORCE_EXECUTE_FIRMWARE=143, // Same as BTC_EXECUTE_FIRMWARE without the firmware header version number check
      BTC_EXTERNAL_MEMORY_READ =144, // Reads data from external program memory space through a different endpoint
      BTC_EXTERNAL_MEMORY_WRITE =145; // Writes data into external program memory space through a different endpoint

    public final static int
      BTC_I2C_MEMORY_READ = 146, // Reads data from internal USB IO port I2C through the control endpoint
      BTC_I2C_MEMORY_WRITE = 147, // Writes data into memory space in the internal USB IO port I2C through the control endpoint
      BTC_INTERNAL_ROM_MEMORY_READ = 148; // Reads data through the control endpoint
      
      
    public TUSB3410( UsbDevice _device, UsbDeviceConnection _connection )
    {
      // Find endpoint
      device = _device;
      connection = _connection;

      iface = device.getInterface(0);
      int numberEndpoints = iface.getEndpointCount();
      Log.i(TAG, "num EP = " + numberEndpoints);
      // Keeps the first bulk OUT endpoint found; if there is none, outEndpoint stays null.
      for (int i = 0; i < numberEndpoints; i++) {
          UsbEndpoint endpoint = iface.getEndpoint(i);
          if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                  && endpoint.getDirection() == UsbConstants.USB_DIR_OUT ) {
              outEndpoint = endpoint;
              Log.i(TAG, "EP = " + outEndpoint);
              break;
          }
      }      
    }    
    
    /**
     * Sum of all bytes, wrapping modulo 256; for example 0x80 + 0x90 gives 0x10.
     */
    private byte checksum(byte data[])
    {
      byte ret = 0;
      for( byte v : data ) ret += v;
      return ret;
    }

    /**
     * copy substring from src, append 0 if neccessary
     * 
     * @param dst
     * @param dst_offset
     * @param src
     * @param offset
     * @param size
     */
    private void copy( byte[] dst, int dst_offset, byte[] src, int offset, int size)
    {
       // Positions past the end of src are written as zero, so the last packet is padded to the
       // full buffer length.
       for(int i = 0; i < size; i++, dst_offset++, offset++) {
           if( offset < src.length ) {
              dst[dst_offset] = src[offset];
           } else {
               dst[dst_offset] = 0;
           }
       }
    }

    public void downloadFirmware( byte[] firmware )
    {
      final int MCU_MAX_CONTROL_PAYLOAD=0x3d;
      // The first packet carries a three-byte header (length low, length high, checksum) followed
      // by 0x3d image bytes, and every packet is 0x40 bytes long.
      byte[] buffer = new byte[MCU_MAX_CONTROL_PAYLOAD+3]; // 3 = offset for first package
      // Only 16 bits of the length are sent, so an image longer than 65535 bytes gets a truncated
      // length.
      buffer[0] = (byte)(firmware.length&0xff);
      buffer[1] = (byte)((firmware.length >> 8)&0xff);
      buffer[2] = checksum(firmware);
      Log.i(TAG, "len = " + firmware.length );
      Log.i(TAG, "checksum = " + buffer[2] );

      int offset = 3;
      int data_len = MCU_MAX_CONTROL_PAYLOAD;
      int pos = 0;
      while( pos < firmware.length ) {
    	  // A 100-byte image goes out as two packets: header plus bytes 0 to 60, then bytes 61 to
    	  // 99 followed by 25 zero bytes.
    	  copy( buffer, offset, firmware, pos, data_len );
        Log.i(TAG, "write " + pos );
        // The transfer result is ignored, so a failed or short write does not stop the loop.
        connection.bulkTransfer(outEndpoint, buffer, buffer.length, 1000);
        pos += data_len;
        // Only the first packet has a header, so later packets start at offset 0 and carry 0x40
        // image bytes each.
        offset = 0;
        data_len = MCU_MAX_CONTROL_PAYLOAD+3;
      }
    }
    
    public void write_eeprom(byte[] contents)
    {
        byte buffer[] = new byte[2];
        // Reads one byte before writing; its value in buffer is not used afterwards.
        connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN, BTC_I2C_MEMORY_READ,
                3, 0, buffer, 1, 500);
        
        int pos = 0;
        while(pos < contents.length)
        {
            Log.i(TAG, "EEPROM write " + pos );
            // Writes one byte per request, with the data byte as wValue and the EEPROM address as
            // wIndex, so addresses above 0xffff cannot be reached.
            connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, BTC_I2C_MEMORY_WRITE,
                    contents[pos], pos, null, 0, 500);
            pos++;
            // Pauses 5 ms after each byte so the EEPROM can finish its write cycle before the next
            // request.
            SystemClock.sleep(5);
        }
    }
    
    public byte[] read_eeprom(int size)
    {
        byte ret[] = new byte[size];
        
        for(int pos=0; pos < size; pos++)
        {
            Log.i(TAG, "EEPROM read " + pos );
            // Fills ret one byte at a time at offset pos, asking for EEPROM address pos in wIndex.
            // The results are not checked.
            connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN, BTC_I2C_MEMORY_READ,
                    3, pos, ret, pos,1, 500);
        }
        return ret;
    }
}
