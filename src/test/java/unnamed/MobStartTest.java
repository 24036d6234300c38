package unnamed;

import java.util.concurrent.Callable;

import org.junit.Test;

/** mob2.App from its start: splash, the first-run password page over the main menu, back to the main menu. */
public class MobStartTest {
    /** The page with this id is on the main canvas, and the canvas is on the display. */
    static Callable page(final String id) {
        return new Callable() {
            public Object call() {
                return Boolean.valueOf(id.equals(VarStore.getString("#fid"))
                        && MidletHarness.get().current() == Controller.instance);
            }
        };
    }

    @Test
    public void startReachesTheMainMenu() throws Exception {
        MidletHarness h = MidletHarness.get();
        h.start("mob2.App");
        MidletHarness.waitFor("first-run password page", page("settings.password"), 20000);
        h.key(-7);
        MidletHarness.waitFor("main menu", page("mainmenu"), 5000);
    }
}
