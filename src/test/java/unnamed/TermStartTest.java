package unnamed;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The terminal program from its start: splash, then the registration screen on a first start. */
public class TermStartTest {
    /** This screen is on the program's canvas, and the canvas is on the display. */
    static Callable screen(final int id) {
        return new Callable() {
            public Object call() throws Exception {
                DeviceInfo d = DeviceInfo.instance;
                return Boolean.valueOf(d != null && currentScreen(d) == id && MidletHarness.get().current() == d.screen);
            }
        };
    }

    static int currentScreen(DeviceInfo d) throws Exception {
        java.lang.reflect.Field f = DeviceInfo.class.getDeclaredField("currentScreen");
        f.setAccessible(true);
        return f.getInt(d);
    }

    @Test
    public void firstStartReachesRegistration() throws Exception {
        MidletHarness.get().start("ru.drametra.jtermit.JTermit");
        MidletHarness.waitFor("registration screen", screen(1033), 20000);
    }
}
