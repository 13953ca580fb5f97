/*
 * Drives a USB serial connection from broadcasts after the plugin has set a device and a callback.
 * A permission result opens the device and either downloads firmware to listed VID:PID pairs or
 * starts a ConnectToUART task; that task's ready broadcast returns here, and the stored callback
 * gets success once stale input is drained. An attach broadcast restarts the plugin's search while
 * no task exists, and a detach broadcast drops the connection.
 */
package com.siemens.simpl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.siemens.simpl.tusb.TUSB3410;
import com.siemens.simpl.tusb.TUSB3410Stream;

import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;

class UsbBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = BroadcastReceiver.class.getSimpleName();
    private SimplUSB simplUSB;
    private UsbDevice device;
    private CallbackContext callbackContext;
    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private ConnectToUART uartConnection;
    private ContextWrapper contextWrapper;


    public UsbBroadcastReceiver(SimplUSB simplUSB, UsbManager usbManager, ContextWrapper contextWrapper) {
        this.usbManager = usbManager;
        this.simplUSB = simplUSB;
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Constants.ACTION_USB_PERMISSION)) {
            Log.d(TAG, "Checking if USB permissions were granted...");
            // Permission counts as granted only if the extra says so, a device is still set and
            // the manager confirms it, so a result arriving after close is answered with
            // permission denied.
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    && device != null && usbManager.hasPermission(device);
            if (granted) {
                Log.d(TAG, "USB permissions were granted.");
                connection = usbManager.openDevice(device);

                int vid = device.getVendorId();
                int pid = device.getProductId();
                //Next: Check Firmware
                Log.i(TAG, String.format("VID:PID=%04x:%04x", vid, pid));

                // These VID:PID pairs take the firmware branch; every other permitted device is
                // treated as already running firmware and is opened as a serial stream.
                if ((vid == 0x0908 && (pid == 0x02d4 || pid == 0x02be)) ||
                        (vid == 0x0681 && pid == 0x3b)) {

                    try {

                        InputStream firmwareIS = context.getResources().getAssets().open("www/assets/tusb3410_fw_custom.bin");
                        byte[] firmwareBlob = new byte[firmwareIS.available()];
                        firmwareIS.read(firmwareBlob);
                        firmwareIS.close();

                        // The connection opened above is handed to the downloader and closed after
                        // this try block whether the download succeeded or not; no stream is
                        // opened here, so init is answered only after a later attach starts a new
                        // search.
                        TUSB3410 tusb3410 = new TUSB3410(device, connection);
                        tusb3410.downloadFirmware(firmwareBlob);

                    } catch (IOException ex) {

                        Log.e(TAG, "Error installing FW", ex);
                        callbackWithError(SimplUSB.ERR_FW_INSTALL_FAILED);
                    }

                    //Close connection
                    connection.close();
                    Log.i(TAG, "FW download OK");

                } else {
                    // Firmware already present

                    Log.v(TAG, "TUSB FW present.");

                    // Only one open task is kept; a later permission result while a task exists
                    // rebroadcasts ready so the stored callback still gets an answer.
                    if(uartConnection == null){
                        Log.v(TAG,"Opening connection to UART");
                        uartConnection = new ConnectToUART(device, connection, contextWrapper);
                        uartConnection.execute();
                        Log.v(TAG, "... executed UART");
                    }
                    else{
                        //Since it was already connected, the broadcast message should be sent again.
                        Intent readyIntent = new Intent(Constants.ACTION_USB_READY);
                        readyIntent.setPackage(contextWrapper.getPackageName());
                        contextWrapper.sendBroadcast(readyIntent);
                    }
                }

            } else {
                callbackWithError(SimplUSB.ERR_PERMISSION_DENIED);
            }
        } else if (intent.getAction().equals(Constants.ACTION_USB_ATTACHED)) {

            Log.i(TAG, "USB (re)attached.");
            // While no task exists, an attach reruns the search with the stored callback, which
            // sets the device and requests permission again.
            if (uartConnection == null) {
                simplUSB.findSerialPortDevice(callbackContext);
            }

        } else if (intent.getAction().equals(Constants.ACTION_USB_DETACHED)) {

            Log.i(TAG, "USB detached.");
            close();

        } else if(intent.getAction().equals(Constants.ACTION_USB_READY)) {

            // Ready is ignored until the task's stream exists, which covers a ready broadcast
            // arriving after close cleared the task.
            if (uartConnection != null && uartConnection.getUART() != null) {
                callbackWithSuccess(SimplUSB.SUC_CONNECTION_ESTABLISHED);
            }
        }
    }

    private void callbackWithError(String msg) {
        callbackContext.error(msg);
    }

    /**
     * Drains whatever the stream reports as available until it reports zero, so the first read
     * after init sees only new data; a failure while draining is logged and success is still sent.
     */
    private void callbackWithSuccess(String msg) {
        //Before the success, "clear" the stream

        try {

            InputStream is = getUART().getInputStream();

            //get amount of data available, note that this value is inaccurate!

            int len = is.available();

            while (len > 0) {

                byte[] data = new byte[len];
                Log.d(TAG, "Discarding data len=" + len);
                is.read(data, 0, len);

                len = is.available();
            }

        } catch (IOException ex) {
            Log.i(TAG, "Unable to read bytes while discarding", ex);
        }

        callbackContext.success(msg);
    }

    protected void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    /**
     * Leaves the receiver registered. After this, getUART() returns null until a new connection is
     * made.
     */
    public void close() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
        uartConnection = null;
        device = null;
    }

    public TUSB3410Stream getUART() {
        return uartConnection == null ? null : uartConnection.getUART();
    }

    public void setDevice(UsbDevice device) {
        this.device = device;
    }
}
