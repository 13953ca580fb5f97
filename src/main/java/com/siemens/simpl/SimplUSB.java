/*
 * Exposes a Cordova plugin that finds a USB serial device, asks the user for permission and then
 * reads and writes raw bytes for JavaScript. execute routes each action name to a handler; init
 * drops any previous receiver and starts the device search, which registers a
 * UsbBroadcastReceiver, hands it the device and the init callback, and requests permission. The
 * receiver answers that stored callback later. Read and write reach the stream only through
 * connectedUART, so they fail with an IO error until that sequence completes, and close tears the
 * receiver down again.
 */
package com.siemens.simpl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.siemens.simpl.tusb.TUSB3410Stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NotThreadSafe
public class SimplUSB extends CordovaPlugin {

    static final String SUC_CONNECTION_ESTABLISHED = "SUC_CONNECTION_ESTABLISHED";

    // Error definitions
    static final String ERR_DEVICE_NOT_FOUND = "ERR_DEVICE_NOT_FOUND";
    static final String ERR_NOT_IMPLEMENTED = "ERR_NOT_IMPLEMENTED";
    static final String ERR_PERMISSION_DENIED = "ERR_PERMISSION_DENIED";
    static final String ERR_READ_DATA_IOE = "ERR_READ_DATA_IOE";
    static final String ERR_WRITE_DATA_IOE = "ERR_WRITE_DATA_IOE";
    static final String ERR_WRITE_DATA_JSONE = "ERR_WRITE_DATA_JSONE";
    static final String ERR_FW_INSTALL_FAILED = "ERR_FW_INSTALL_FAILED";
    // Action definitions
    private static final String ACTION_READ_CALLBACK = "readCallback";
    private static final String ACTION_WRITE = "writeSerial";
    private static final String ACTION_CLOSE = "close";
    private static final String ACTION_INIT = "init";
    private static final String ACTION_READ = "readSerial";
    private static final String TAG = SimplUSB.class.getSimpleName();
    /**
     * Null until a matching device is found. It is reset by init and close, and write/read answer
     * an IO error while it or its UART is null.
     */
    private UsbBroadcastReceiver usbReceiver;
    private UsbManager usbManager;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // The manager is fetched once here and shared with every receiver created later, so
        // initialize must run before any action.
        usbManager = (UsbManager) cordova.getActivity().getSystemService(Context.USB_SERVICE);
        Log.v(TAG, "Got UsbDeviceManager" + usbManager);

    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        boolean didAction = false;

        if (ACTION_INIT.equals(action)) {
            executeInit(callbackContext);
            didAction = true;
        } else if (ACTION_WRITE.equals(action)) {
            executeWriteSerial(callbackContext, args);
            didAction = true;
        } else if (ACTION_READ.equals(action)) {
            executeReadSerial(callbackContext);
            didAction = true;
        } else if (ACTION_CLOSE.equals(action)) {
            executeClose(callbackContext);
            didAction = true;
        } else if (ACTION_READ_CALLBACK.equals(action)) {
            executeRegisterReadCallback(callbackContext, args);
            didAction = true;
        }

        // Returning false for an unknown action lets Cordova treat it as an invalid action; each
        // known action answers through its callback instead.
        return didAction;
    }

    private void executeWriteSerial(CallbackContext callbackContext, JSONArray args) {
        Log.v(TAG, "writeSerial...");
        try {

            // Expects the first argument to be an object whose data array holds one number per
            // byte.
            JSONObject obj = args.optJSONObject(0);
            JSONArray dataJSON = obj.getJSONArray("data");
            byte[] bytes = new byte[dataJSON.length()];
            for (int i = 0; i < bytes.length; i++) {
                // Only the low eight bits are kept, so 255 and -1 both send 0xFF and 256 sends
                // 0x00.
                bytes[i] = (byte) (dataJSON.getInt(i) & 0xFF);
            }

            OutputStream os = connectedUART().getOutputStream();
            os.write(bytes);
            // An IO failure, including having no open port, yields the write IO error; a missing
            // or non-numeric data entry yields the JSON error.
            callbackContext.success();

        } catch (IOException ex) {
            Log.e(TAG, "Unable to send bytes", ex);
            callbackContext.error(ERR_WRITE_DATA_IOE);
        } catch (JSONException ex) {
            Log.e(TAG, "Unable to extract arguments", ex);
            callbackContext.error(ERR_WRITE_DATA_JSONE);
        }

        Log.v(TAG, "...written");
    }

    /**
     * Reads only up to the byte count the stream reports as available, so an empty array is a
     * normal answer when nothing has arrived.
     */
    private void executeReadSerial(CallbackContext callbackContext) throws JSONException {
        Log.v(TAG, "readSerial...");

        try {

            InputStream is = connectedUART().getInputStream();

            //get amount of data available, note that this value is inaccurate!

            int len = is.available();

            byte[] data;
            if (len > 0) {
                Log.d(TAG, "Read data len=" + len);
                data = new byte[len];
                // The read may return fewer than len bytes, so data is cut to the bytes read.
                int count = is.read(data, 0, len);
                // Math.max covers a read returning -1 at end of stream, which would otherwise make
                // copyOf throw on a negative length.
                data = Arrays.copyOf(data, Math.max(count, 0));
            } else {
                data = new byte[0];
            }

            JSONArray result = new JSONArray();
            for (int i = 0; i < data.length; ++i) {
                // Bytes are put as signed Java values, so 0xFF reaches JavaScript as -1, unlike
                // write, which accepts 0 to 255.
                result.put(data[i]);
            }
            callbackContext.success(result);

        } catch (IOException ex) {
            Log.e(TAG, "Unable to read bytes", ex);
            callbackContext.error(ERR_READ_DATA_IOE);
        }


        Log.v(TAG, "...read");
    }

    /** The open serial port; throws while init has not opened one or after a detach. */
    private TUSB3410Stream connectedUART() throws IOException {
        // Both the receiver and its stream are checked because the receiver exists from the device
        // search onward, while the stream appears only after the background open completes.
        TUSB3410Stream uart = usbReceiver == null ? null : usbReceiver.getUART();
        if (uart == null) {
            throw new IOException("No serial port open");
        }
        return uart;
    }

    private void executeClose(CallbackContext callbackContext) {
        Log.v(TAG, "Closing...");

        // Unregistering first stops later attach broadcasts from restarting the search; close
        // answers success even when nothing was open.
        if (usbReceiver != null) {
            cordova.getActivity().unregisterReceiver(usbReceiver);
            usbReceiver.close();
            usbReceiver = null;
        }
        callbackContext.success();

        Log.v(TAG, "...closed");
    }

    private void executeRegisterReadCallback(CallbackContext callbackContext, JSONArray args) {
        callbackContext.error(ERR_NOT_IMPLEMENTED);
    }

    private void executeInit(CallbackContext callbackContext) {

        Log.v(TAG, "executeInit...");

        // Any previous receiver is torn down first so each init starts from a fresh receiver with
        // no stale device, stream or callback.
        if (usbReceiver != null) {
            cordova.getActivity().unregisterReceiver(usbReceiver);
            usbReceiver.close();
            usbReceiver = null;
        }

        findSerialPortDevice(callbackContext);
        Log.v(TAG, "...executed");

    }

    void findSerialPortDevice(CallbackContext callbackContext) {
        // This snippet will try to open the first encountered usb device connected, excluding usb root hubs
        Log.d(TAG, "findSerialPortDevice");

        // The device list is a HashMap with unspecified iteration order, so with several eligible
        // devices which one is picked is not fixed.
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        Log.v(TAG, "UsbDevices: " + usbDevices);

        if (!usbDevices.isEmpty()) {
            boolean deviceNotFound = true;
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                UsbDevice device = entry.getValue();
                int deviceVID = device.getVendorId();
                int devicePID = device.getProductId();

                Log.i("UsbService", "findSerialPortDevice" + String.format("VID:PID=%04x:%04x", deviceVID, devicePID));

                // A device is chosen only when its VID is not 0x1d6b and its PID is none of 1, 2
                // or 3, so for example 0x0908:0x02d4 passes, while any device with PID 0x0002 is
                // skipped whatever its vendor.
                if (deviceVID != 0x1d6b && (devicePID != 0x0001 && devicePID != 0x0002 && devicePID != 0x0003)) {

                    if (usbReceiver == null) {
                        // The receiver is created on the first match and reused by later searches,
                        // such as those started by an attach broadcast, so it is registered once.
                        installUSBBroadcastReceiver();
                    }

                    usbReceiver.setDevice(device);
                    // The init callback is stored so the receiver can answer it when the
                    // permission result or ready broadcast arrives; init itself returns without a
                    // result on this path.
                    usbReceiver.setCallbackContext(callbackContext);
                    requestUserPermission(device);
                    deviceNotFound = false;
                    break;
                }

            }

            if (deviceNotFound) {
                callbackContext.error(ERR_DEVICE_NOT_FOUND);
            }
        } else {
            callbackContext.error(ERR_DEVICE_NOT_FOUND);
        }
    }

    private void requestUserPermission(UsbDevice device) {
        Intent permissionIntent = new Intent(Constants.ACTION_USB_PERMISSION);
        permissionIntent.setPackage(cordova.getActivity().getPackageName());
        // Request code 0 means later calls reuse the same PendingIntent. API 31 and later require a
        // mutability flag, and it must be mutable so the system can add its permission extras.
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(cordova.getActivity(), 0, permissionIntent, flags);
        usbManager.requestPermission(device, pendingIntent);
    }

    private void installUSBBroadcastReceiver() {
        Log.v(TAG, "installUSBBroadcastReceiver...");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_USB_PERMISSION);
        filter.addAction(Constants.ACTION_USB_DETACHED);
        filter.addAction(Constants.ACTION_USB_ATTACHED);
        filter.addAction(Constants.ACTION_USB_READY);

        usbReceiver = new UsbBroadcastReceiver(this, usbManager, cordova.getActivity());
        // From API 33 registration takes an export flag; not exported means only this app and the
        // system can deliver these actions.
        if (Build.VERSION.SDK_INT >= 33) {
            cordova.getActivity().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            cordova.getActivity().registerReceiver(usbReceiver, filter);
        }

        Log.v(TAG, "...installed");

    }
}
