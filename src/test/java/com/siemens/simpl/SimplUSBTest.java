package com.siemens.simpl;

import static com.siemens.simpl.stubs.Tusb3410Device.APP_PID;
import static com.siemens.simpl.stubs.Tusb3410Device.APP_VID;
import static com.siemens.simpl.stubs.Tusb3410Device.BOOT_PID;
import static com.siemens.simpl.stubs.Tusb3410Device.BOOT_VID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.siemens.simpl.stubs.Tusb3410Device;
import com.siemens.simpl.tusb.TUSB3410;
import com.siemens.simpl.tusb.TUSB3410Stream;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimplUSBTest {

    /**
     * The message arrives JSON-encoded, hence the quotes around the string, after the status name
     * that CordovaHost's proxy writes.
     */
    private static final String ESTABLISHED = "OK \"" + SimplUSB.SUC_CONNECTION_ESTABLISHED + "\"";
    private static final String SUCCESS = "OK \"OK\"";

    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
    }

    private static String error(String code) {
        return "ERROR \"" + code + "\"";
    }

    private String call(String action, String args) throws Exception {
        return host.answer(host.exec(action, args));
    }

    /** Each request as {requestType, request, value, index}. */
    private static void assertRequests(int[]... expected) {
        // deepToString compares the int arrays by content, and the order of the requests matters.
        assertEquals(Arrays.deepToString(expected), Arrays.deepToString(Tusb3410Device.requests.toArray()));
    }

    @Test
    public void initOpensTheSerialPort() throws Exception {
        assertEquals(ESTABLISHED, host.init());
        // SET_CONFIGURATION 1, DTR on, RTS on, parity off, 19200 baud (divisor 48)
        assertRequests(new int[] {0, 9, 1, 0}, new int[] {0x40, 0x21, 1, 0}, new int[] {0x40, 0x20, 1, 0},
                new int[] {0x40, 0x30, 0, 0}, new int[] {0x40, 0x10, 48, 0});
    }

    @Test
    public void initLoadsTheFirmwareIntoABootModeDeviceAndConnectsWhenItComesBack() throws Exception {
        UsbDevice boot = host.plugIn(BOOT_VID, BOOT_PID);
        String callbackId = host.exec("init", "[]");
        host.answerPermission(true);

        // 64-byte packets: length and checksum, then the image, padded with zeros
        byte[] image = Files.readAllBytes(Paths.get("stubs/assets/www/assets/tusb3410_fw_custom.bin"));
        // Three header bytes plus the image, rounded up to whole 64-byte packets: a 1000-byte
        // image gives (1003 + 63) / 64 = 16 packets, so 1024 bytes.
        byte[] expected = new byte[(image.length + 3 + 63) / 64 * 64];
        // The length goes low byte first, then high byte.
        expected[0] = (byte) image.length;
        expected[1] = (byte) (image.length >> 8);
        for (byte b : image) {
            // Adding into a byte wraps, so the checksum is the byte sum modulo 256.
            expected[2] += b;
        }
        System.arraycopy(image, 0, expected, 3, image.length);
        assertArrayEquals(expected, Tusb3410Device.firmware.toByteArray());
        assertTrue(Tusb3410Device.opened.closed);
        // In boot mode init sends no answer yet; it waits for the device to come back in
        // application mode.
        assertNull(host.answers.get(callbackId));

        // The boot device leaves the manager before the detach broadcast, so the discovery that
        // follows finds only the application-mode device.
        shadowOf(host.usbManager).removeUsbDevice(boot);
        host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        host.plugIn(APP_VID, APP_PID);
        host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        host.answerPermission(true);
        assertEquals(ESTABLISHED, host.answer(callbackId));
    }

    @Test
    public void initFindsNoDeviceWhenNoneOrOnlyARootHubIsPlugged() throws Exception {
        assertEquals(error(SimplUSB.ERR_DEVICE_NOT_FOUND), call("init", "[]"));
        // A device with other ids doesn't count as a match.
        host.plugIn(0x1d6b, 0x0002);
        assertEquals(error(SimplUSB.ERR_DEVICE_NOT_FOUND), call("init", "[]"));
    }

    @Test
    public void initAnswersPermissionDeniedWhenTheUserRefuses() throws Exception {
        host.plugIn(APP_VID, APP_PID);
        String callbackId = host.exec("init", "[]");
        // API 31 and later need a mutability flag, and the system adds its answer to the intent.
        int flags = shadowOf(host.permissionRequest()).getFlags();
        // Only the mutable bit is checked; other flags may be set as well.
        assertEquals(PendingIntent.FLAG_MUTABLE, flags & PendingIntent.FLAG_MUTABLE);
        host.answerPermission(false);
        assertEquals(error(SimplUSB.ERR_PERMISSION_DENIED), host.answer(callbackId));
    }

    @Test
    public void writeSerialSendsTheLowByteOfEachNumber() throws Exception {
        host.init();
        // 258 keeps its low byte 2, and 255 comes back through the loopback as the signed byte -1.
        assertEquals(SUCCESS, call("writeSerial", "[{\"data\":[1,258,255]}]"));
        assertEquals("OK [1,2,-1]", call("readSerial", "[]"));
    }

    @Test
    public void writeSerialRefusesDataThatIsMissingOrNotNumbersOrCannotBeSent() throws Exception {
        // Before init no port is open, so writing fails as an I/O error, not as bad data.
        assertEquals(error(SimplUSB.ERR_WRITE_DATA_IOE), call("writeSerial", "[{\"data\":[1]}]"));
        host.init();
        assertEquals(error(SimplUSB.ERR_WRITE_DATA_JSONE), call("writeSerial", "[{}]"));
        assertEquals(error(SimplUSB.ERR_WRITE_DATA_JSONE), call("writeSerial", "[{\"data\":[\"a\"]}]"));
        // The device stops answering.
        Tusb3410Device.opened.closed = true;
        assertEquals(error(SimplUSB.ERR_WRITE_DATA_IOE), call("writeSerial", "[{\"data\":[1]}]"));
    }

    @Test
    public void readSerialAnswersAnErrorWithNoPortOpenAndAnEmptyArrayWhenNothingWaits() throws Exception {
        assertEquals(error(SimplUSB.ERR_READ_DATA_IOE), call("readSerial", "[]"));
        host.init();
        assertEquals("OK []", call("readSerial", "[]"));
    }

    @Test
    public void closeUnregistersTheReceiverAndClosesTheConnection() throws Exception {
        host.init();
        assertEquals(SUCCESS, call("close", "[]"));
        assertTrue(Tusb3410Device.opened.closed);
        assertTrue(shadowOf(host.app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void readCallbackIsNotImplementedAndAnUnknownActionIsRefused() throws Exception {
        assertEquals(error(SimplUSB.ERR_NOT_IMPLEMENTED), call("readCallback", "[]"));
        // exec gives null when execute returns false, as it does for an unknown action.
        assertNull(host.exec("flush", "[]"));
    }

    @Test
    public void attachRunsDiscoveryAgainAndDetachClosesTheConnection() throws Exception {
        host.plugIn(APP_VID, APP_PID);
        String callbackId = host.exec("init", "[]");
        // The device drops off and comes back before the user answers.
        host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        host.answerPermission(true);
        assertEquals(ESTABLISHED, host.answer(callbackId));

        host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // After the detach the connection is closed, so a read has no port.
        assertTrue(Tusb3410Device.opened.closed);
        assertEquals(error(SimplUSB.ERR_READ_DATA_IOE), call("readSerial", "[]"));
    }

    @Test
    public void lineSettingsReachTheDeviceAsVendorRequests() {
        UsbDevice device = host.plugIn(APP_VID, APP_PID);
        TUSB3410Stream uart = new TUSB3410Stream(device, host.usbManager.openDevice(device));
        // Cleared so the list holds only the requests made below.
        Tusb3410Device.requests.clear();
        // 9600 baud gives divisor 96, twice the 48 sent for 19200, so the divisor halves as the
        // rate doubles.
        uart.setBaudrate(9600);
        uart.setParity(true);
        uart.setBreak(true);
        uart.setRTS(false);
        uart.setDTR(false);
        assertRequests(new int[] {0x40, 0x10, 96, 0}, new int[] {0x40, 0x30, 1, 0}, new int[] {0x40, 0x31, 1, 0},
                new int[] {0x40, 0x20, 0, 0}, new int[] {0x40, 0x21, 0, 0});
    }

    @Test
    public void eepromBytesWrittenComeBack() {
        UsbDevice device = host.plugIn(BOOT_VID, BOOT_PID);
        TUSB3410 chip = new TUSB3410(device, host.usbManager.openDevice(device));
        byte[] contents = {0x12, 0x34, (byte) 0xAB};
        chip.write_eeprom(contents);
        assertArrayEquals(contents, chip.read_eeprom(contents.length));
    }
}
