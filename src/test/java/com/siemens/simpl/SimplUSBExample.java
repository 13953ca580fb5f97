package com.siemens.simpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: a web app's session with the plugin, as Cordova would run it, with the stand-in
 * device plugged in. Run it with {@code mvn -B test -Dtest=SimplUSBExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class SimplUSBExample {

    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();
        // init plugs in an application-mode device and grants permission. The device echoes
        // written bytes, so readSerial returns what writeSerial sent.
        System.out.println("init -> " + host.init());
        print(host, "writeSerial", "[{\"data\":[72,105,33]}]");
        print(host, "readSerial", "[]");
        print(host, "close", "[]");
    }

    private static void print(CordovaHost host, String action, String args) throws Exception {
        System.out.println(action + " " + args + " -> " + host.answer(host.exec(action, args)));
    }
}
