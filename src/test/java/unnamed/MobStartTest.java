package unnamed;

import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** mob2.App from its start: splash, the first-run app password page, the main menu; exit (qs) stops key generation. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
        MidletHarness.waitFor("first-run password page", page("settings.password.main"), 20000);
        VarStore.setObject("npwd", "4321");
        h.key(-6);
        MidletHarness.waitFor("main menu", page("mainmenu"), 5000);
    }

    @Test
    public void stopOfTheSessionOnExitEndsKeyGeneration() throws Exception {
        Mob.login("1111"); // RSA mode: the key is generated in the background, here in under a second
        TaskQueue.dispatch("qs;x"); // the main menu's Exit
        Thread.sleep(3000);
        assertNull(VarStore.getObject("!rsa"));
    }
}
