package com.siemens.simpl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.siemens.simpl.stubs.Tusb3410Device;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Cordova's part under Robolectric: creates the class that plugin.xml registers for the
 * service SimplUSB, sets it going as Cordova's PluginManager does, and keeps what each callback
 * receives. It also plugs in the stand-in device and answers the permission request as the
 * system does.
 */
class CordovaHost {

    final Application app = RuntimeEnvironment.getApplication();
    final UsbManager usbManager = app.getSystemService(UsbManager.class);
    /** The last answer each callback received, as "OK message" or "ERROR message", by callback id. */
    final Map<String, String> answers = new HashMap<>();
    final CordovaPlugin plugin;
    /**
     * Every call but sendPluginResult returns null, so a webView method with a primitive return
     * type would throw NullPointerException.
     */
    private final CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(
            CordovaWebView.class.getClassLoader(), new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                if (method.getName().equals("sendPluginResult")) {
                    PluginResult result = (PluginResult) args[0];
                    // getStatus gives the ordinal, which values() turns back into a name such as
                    // OK. The message is JSON-encoded, so a string arrives quoted. A later result
                    // for the same id replaces the earlier one.
                    answers.put((String) args[1], PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
                }
                return null;
            });
    private int callbackCount;

    CordovaHost() throws Exception {
        // The device's state is static and outlives a test, so each host starts from an unplugged
        // chip.
        Tusb3410Device.reset();
        AppCompatActivity activity = new AppCompatActivity();
        // An activity made with new has no base context; this sends its context calls to the
        // Robolectric application.
        ReflectionHelpers.setField(ContextWrapper.class, activity, "mBase", app);
        // plugin.xml is read relative to the working directory, so tests run from the folder that
        // holds it.
        String className = XPathFactory.newInstance().newXPath().evaluate(
                "/plugin/platform[@name='android']//feature[@name='SimplUSB']/param[@name='android-package']/@value",
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse("plugin.xml"));
        plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        plugin.privateInitialize("SimplUSB", new CordovaInterfaceImpl(activity), webView, new CordovaPreferences());
    }

    /** Calls an action as cordova.exec does, and returns the callback id, or null when the action is unknown. */
    String exec(String action, String rawArgs) throws Exception {
        // Ids count up per host, so every call gets its own key in answers.
        String callbackId = "SimplUSB" + ++callbackCount;
        return plugin.execute(action, rawArgs, new CallbackContext(callbackId, webView)) ? callbackId : null;
    }

    /** Waits up to five seconds for the callback's answer, running the main looper meanwhile. */
    String answer(String callbackId) throws InterruptedException {
        // 500 rounds of 10 ms make the five seconds. Idling delivers results posted to the main
        // looper, and sleeping lets other threads go on. Returns null when no answer came.
        for (int i = 0; i < 500 && !answers.containsKey(callbackId); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answers.get(callbackId);
    }

    UsbDevice plugIn(int vid, int pid) {
        UsbDevice device = Tusb3410Device.device(vid, pid);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Sends a broadcast as the system does, and delivers it. */
    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The PendingIntent that the plugin made for the system's permission answer. */
    PendingIntent permissionRequest() {
        Intent request = new Intent(Constants.ACTION_USB_PERMISSION).setPackage(app.getPackageName());
        // FLAG_NO_CREATE only looks up. It finds the plugin's PendingIntent when that used request
        // code 0 and an equal intent, and gives null otherwise.
        return PendingIntent.getBroadcast(app, 0, request, PendingIntent.FLAG_NO_CREATE);
    }

    /** Answers the plugin's permission request through the PendingIntent it made. */
    void answerPermission(boolean granted) throws Exception {
        // The extra reaches the plugin only when its PendingIntent is mutable.
        permissionRequest().send(app, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plugs in a device in application mode and runs init until its answer. */
    String init() throws Exception {
        plugIn(Tusb3410Device.APP_VID, Tusb3410Device.APP_PID);
        String callbackId = exec("init", "[]");
        answerPermission(true);
        return answer(callbackId);
    }
}
