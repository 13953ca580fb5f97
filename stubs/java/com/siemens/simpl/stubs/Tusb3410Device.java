package com.siemens.simpl.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.IBinder;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a TUSB3410 USB-to-serial bridge, which is a device and can't be had here: a
 * Robolectric shadow of UsbDeviceConnection (set for all tests in robolectric.properties) that
 * answers the plugin's requests as the chip does.
 * <ul>
 * <li>Application mode: control requests are recorded; bytes written to bulk OUT come back on
 * bulk IN, as through a loopback plug on the serial side; an IN transfer with nothing waiting
 * answers as a timeout does (-1).</li>
 * <li>Boot mode (BOOT_VID:BOOT_PID): bytes sent to bulk OUT are collected as the firmware image;
 * I2C memory write (0x93: data in wValue's low byte, address in wIndex) stores into the EEPROM,
 * I2C memory read (0x92: address in wIndex) reads from it.</li>
 * </ul>
 * A closed connection answers every transfer with -1.
 */
@Implements(UsbDeviceConnection.class)
public class Tusb3410Device {

    public static final int APP_VID = 0x0451, APP_PID = 0x3410, BOOT_VID = 0x0908, BOOT_PID = 0x02d4;
    private static final int I2C_MEMORY_READ = 0x92, I2C_MEMORY_WRITE = 0x93;

    /** Every control request received, each as {requestType, request, value, index}. */
    public static final List<int[]> requests = new ArrayList<>();
    /** The bytes sent to bulk OUT in boot mode. */
    public static final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    /** The chip's I2C EEPROM; wIndex addresses it. */
    public static final byte[] eeprom = new byte[0x10000];
    /** The connection opened last. */
    public static Tusb3410Device opened;

    private static final ByteArrayOutputStream serialLine = new ByteArrayOutputStream();

    private UsbDevice device;
    public boolean closed;

    /** A TUSB3410 as the USB host sees it: interface 0 with one bulk IN and one bulk OUT endpoint. */
    public static UsbDevice device(int vid, int pid) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface iface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        iface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {iface});
        IUsbSerialReader serialReader = new IUsbSerialReader() {
            @Override
            public String getSerial(String packageName) {
                return null;
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        return new UsbDevice.Builder(String.format("/dev/bus/usb/001/%04x%04x", vid, pid), vid, pid,
                UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0, "Texas Instruments", "TUSB3410", "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(serialReader);
    }

    /** Unplugs the chip's state; call it before each test. */
    public static void reset() {
        requests.clear();
        firmware.reset();
        serialLine.reset();
        Arrays.fill(eeprom, (byte) 0);
        opened = null;
    }

    @Implementation
    protected void __constructor__(UsbDevice device) {
        this.device = device;
        opened = this;
    }

    private boolean bootMode() {
        return device.getVendorId() == BOOT_VID && device.getProductId() == BOOT_PID;
    }

    @Implementation
    protected void close() {
        // This stub only sets the flag, while the real close also releases the device's system
        // resources.
        closed = true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        if (closed) {
            return -1;
        }
        requests.add(new int[] {requestType, request, value, index});
        if (bootMode() && request == I2C_MEMORY_WRITE) {
            eeprom[index] = (byte) value;
        } else if (bootMode() && request == I2C_MEMORY_READ) {
            buffer[offset] = eeprom[index];
        }
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (closed) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            (bootMode() ? firmware : serialLine).write(buffer, 0, length);
            return length;
        }
        // With nothing waiting, this stub answers -1 at once, where the real bulk IN may wait up
        // to timeout milliseconds.
        byte[] waiting = serialLine.toByteArray();
        if (bootMode() || waiting.length == 0) {
            return -1;
        }
        int count = Math.min(length, waiting.length);
        System.arraycopy(waiting, 0, buffer, 0, count);
        serialLine.reset();
        serialLine.write(waiting, count, waiting.length - count);
        return count;
    }
}
