/*
 * Opens the serial stream for an already opened and permitted USB device on a background thread,
 * then, back on the main thread, broadcasts the ready action. getUART returns null until
 * doInBackground has finished, so the stream should only be used after that ready action arrives.
 */
package com.siemens.simpl;

import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.AsyncTask;

import com.siemens.simpl.tusb.TUSB3410Stream;

class ConnectToUART extends AsyncTask<Void, Void, Void> {

    private UsbDeviceConnection connection;
    private UsbDevice device;
    private TUSB3410Stream uart;
    private ContextWrapper contextWrapper;

    public ConnectToUART(UsbDevice device, UsbDeviceConnection conn, ContextWrapper contextWrapper) {
        this.device = device;
        this.connection = conn;
        this.contextWrapper = contextWrapper;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(Void... params) {
        uart = new TUSB3410Stream(device, connection);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        Intent intent = new Intent(Constants.ACTION_USB_READY);
        // Limiting the intent to this package keeps the ready signal inside this app.
        intent.setPackage(this.contextWrapper.getPackageName());
        this.contextWrapper.sendBroadcast(intent);

    }

    public TUSB3410Stream getUART() {
        return uart;
    }
}
