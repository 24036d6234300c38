/*
 * Runs the MIDlet lifecycle around one shared DeviceInfo controller: the first startApp builds it,
 * later calls refresh it and bring its screen back, and destroyApp saves it before exit.
 */
package ru.drametra.jtermit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DeviceInfo;

public class JTermit extends MIDlet {
    public static JTermit instance;
    static DeviceInfo controller;

    public void startApp() {
        // A repeat call on the same instance reuses the existing controller instead of creating
        // another one, and shows code 1039 first when its state has expired.
        if (instance != null && instance == this) {
            controller.screen.refresh();
            if (controller.isExpired())
                controller.navigate(1039);
            Display.getDisplay(this).setCurrent(controller.screen);
        } else {
            instance = this;
            controller = DeviceInfo.getInstance();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        controller.dispose();
        controller.display.setCurrent(null);
        System.gc();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }
        notifyDestroyed();
    }
}
