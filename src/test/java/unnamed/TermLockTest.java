package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.drametra.jtermit.JTermit;

/** Registration, the password chosen after it and changed in the settings, the idle lock, exit and the unlock at the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TermLockTest extends TermUi {
    @BeforeClass
    public static void start() throws Exception {
        startProgram();
    }

    /** A wrong password is refused with the server's code as text; the right one uploads the key (setPublicKey). */
    @Test
    public void a_registration() throws Exception {
        register("1111");
        waitScreen(522, "Wrong login or password");
        keys(-5);
        waitScreen(1033);
        register("2222");
        waitScreen(1026);
        assertTrue(((Map) stand("keys")).containsKey("term"));
    }

    /** 1026 then 1036: two different entries are refused, equal ones set the password. */
    @Test
    public void b_passwordChoice() throws Exception {
        digits("1234");
        keys(-7);
        waitScreen(1036);
        digits("4321");
        keys(-7);
        waitScreen(522, "The two passwords differ");
        keys(-5);
        waitScreen(1026);
        digits("1234");
        keys(-7);
        waitScreen(1036);
        digits("1234");
        keys(-7);
        waitScreen(522, "time zone");
        keys(-5, -7);
        waitScreen(270);
    }

    /** Settings, "password and lock" 1025 → 1037: a new password and a lock time of one minute. */
    @Test
    public void c_changePassword() throws Exception {
        digits("62");
        waitScreen(1025, "New password=", "Lock after, minutes=10");
        digits("5678");
        keys(-2, -6, -6);
        digits("1");
        keys(-7);
        waitScreen(1037);
        digits("5678");
        keys(-7);
        waitScreen(261);
    }

    /** Idle past the lock time while the program runs, the worker's next pass locks it (1039); the password opens the catalogue. */
    @Test
    public void d_idleLockWhileRunning() throws Exception {
        d().screen.lastInputTime -= 2 * 60000L;
        d().wakeWorker();
        waitScreen(1039);
        digits("5678");
        keys(-7);
        waitScreen(262);
    }

    /** Idle past the lock time, the program asks for the password on resume; the old one is refused. */
    @Test
    public void e_idleLockOnResume() throws Exception {
        d().screen.lastInputTime -= 2 * 60000L;
        JTermit.instance.startApp();
        waitScreen(1039);
        digits("1234");
        keys(-7);
        waitScreen(522, "Wrong password");
        keys(-5);
        waitScreen(1039);
        digits("5678");
        keys(-7);
        waitScreen(262);
    }

    /** Exit from the main menu, then a new start asks for the password before anything else. */
    @Test
    public void f_exitAndUnlockAtStart() throws Exception {
        keys(-6);
        waitScreen(270);
        digits("9");
        restart();
        waitScreen(1038);
        digits("1111");
        keys(-7);
        waitScreen(522, "Wrong password");
        keys(-5);
        waitScreen(1038);
        digits("5678");
        keys(-7);
        waitScreen(262);
    }
}
