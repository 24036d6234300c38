package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts a MIDlet in-process in MicroEmulator, headless, with the suite JAD; sends keys; reads the display. */
public final class MidletHarness {
    public static final String JAD = "src/main/jad/suite.jad";
    private static MidletHarness shared;

    private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    private final J2SEInputMethod inputMethod = new J2SEInputMethod();
    private final EmulatorContext context;

    public static synchronized MidletHarness get() {
        if (shared == null) {
            shared = new MidletHarness();
        }
        return shared;
    }

    private MidletHarness() {
        System.setProperty("java.awt.headless", "true");
        final FontManager fontManager = new J2SEFontManager();
        context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
    }

    /** Starts the payment server stand-in the JAD and s.xml point at, then the MIDlet class with memory RMS and the suite JAD. */
    public void start(String midletClass) throws Exception {
        stub.PayServer.start(8077);
        start(midletClass, null);
    }

    /** Starts the MIDlet class again on the record stores of the last start, as a user restarts it. */
    public void restart(String midletClass) {
        start(midletClass, MIDletBridge.getMicroEmulator().getRecordStoreManager());
    }

    private void start(String midletClass, RecordStoreManager rms) {
        Common common = new Common(context);
        List params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system",
                midletClass, "--propertiesjad", JAD}));
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        if (rms != null) {
            common.setRecordStoreManager(rms);
        }
        common.initMIDlet(true);
    }

    public Displayable current() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        DisplayAccess d = ma == null ? null : ma.getDisplayAccess();
        return d == null ? null : d.getCurrent();
    }

    /**
     * A raw key code to the current Canvas (-6/-7 soft keys, -5 fire, -1/-2 up/down, 48.. digits), held
     * as a person would, long enough for the program's loop to see the press before the release.
     */
    public void key(int keyCode) throws InterruptedException {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(keyCode);
        Thread.sleep(200);
        d.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** A device button, as the skin would press it: soft keys fire Commands. */
    public void button(ButtonName name) {
        Vector all = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < all.size(); i++) {
            J2SEButton b = (J2SEButton) all.elementAt(i);
            if (b.getFunctionalName() == name) {
                inputMethod.buttonPressed(b, '\0');
                inputMethod.buttonReleased(b, '\0');
                return;
            }
        }
        throw new IllegalArgumentException("no button " + name);
    }

    /** The last full frame (176x220 with the soft-key bar), null before the first paint. */
    public BufferedImage screen() {
        J2SEMutableImage img = (J2SEMutableImage) displayComponent.getDisplayImage();
        return img == null ? null : (BufferedImage) img.getImage();
    }

    public static void waitFor(String what, Callable cond, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!Boolean.TRUE.equals(cond.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
