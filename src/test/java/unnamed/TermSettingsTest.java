package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The settings list 261: limits, modes, storage, catalogue order, time zone, version check, reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TermSettingsTest extends TermUi {
    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1"); // the version check's fixed address, to the stand-in
        System.setProperty("http.proxyPort", "8077");
        startRegistered();
        digits("68");
        waitScreen(262, "Mobile A");
    }

    /** Sets the value of the field with this label on the current form. */
    static void set(String label, String value) throws Exception {
        ((NumberField) ((Menu) d().screen.currentMenu).findItem(label)).setValue(value);
    }

    /** Amount limits 1045: crossed limits are refused; a payment over the highest amount is refused, one outside the usual range warned (531). */
    @Test
    public void a_amountLimits() throws Exception {
        keys(-6);
        digits("65");
        waitScreen(1045, "Warn below=0.00");
        set("Warn below", "300.00");
        set("Warn above", "100.00");
        keys(-7);
        waitScreen(522, "Wrong amount limits");
        keys(-5);
        waitScreen(1045);
        set("Warn below", "10.00");
        set("Warn above", "100.00");
        set("Highest amount", "500.00");
        keys(-7);
        waitScreen(261);
        keys(-6);
        digits("1");
        waitScreen(262);
        digits("2");
        waitScreen(49, "Mobile A");
        fillForm("9001234567", "600");
        waitScreen(522, "Allowed range: 0.00 - 500.00");
        keys(-5);
        waitScreen(49);
        keys(-6, -6, -6);
        digits("200");
        keys(-7);
        waitScreen(531, "outside the usual range");
        keys(-5);
        waitScreen(513, "Amount 200.00");
        keys(-5);
        waitScreen(262);
    }

    /** Online/offline (title colour grey when offline) and keep-connection toggles: the list shows each state. */
    @Test
    public void b_modes() throws Exception {
        keys(-6);
        digits("6");
        waitScreen(261, "Mode: online", "Keep connection: on");
        workerIdle();
        digits("3");
        waitScreen(261, "Mode: offline");
        assertEquals(0x999999, d().context.getColor());
        digits("3");
        waitScreen(261, "Mode: online");
        assertEquals(0x99FF99, d().context.getColor());
        digits("4");
        waitScreen(261, "Keep connection: off");
        digits("4");
        waitScreen(261, "Keep connection: on");
    }

    /** Storage limits 1027: a count under 5 is refused; the values set are shown when it opens again. */
    @Test
    public void c_storage() throws Exception {
        digits("6");
        waitScreen(1027, "Payments to keep=100", "Days of reports to keep=3");
        set("Payments to keep", "4");
        keys(-7);
        waitScreen(522, "Payments to keep Allowed range: 5 - 999");
        keys(-5);
        waitScreen(1027);
        set("Payments to keep", "5");
        set("Days of reports to keep", "1");
        keys(-7);
        waitScreen(261);
        digits("6");
        waitScreen(1027, "Payments to keep=5", "Days of reports to keep=1");
        keys(-7);
        waitScreen(261);
    }

    /** Catalogue editing 263: fire starts moving, down moves the provider, fire ends; "delete" drops the one selected. */
    @Test
    public void d_catalogueEditing() throws Exception {
        digits("7");
        waitScreen(263, "null|Mobile B|Mobile A|Power Co");
        keys(-5, -2, -5);
        waitScreen(263, "null|Mobile A|Mobile B|Power Co");
        keys(-7);
        waitScreen(263, "null|Mobile A|Power Co");
        keys(-6);
        digits("1");
        waitScreen(262, "null|Mobile A|Power Co");
        keys(-6);
        digits("6");
        waitScreen(261);
    }

    /** Time zone 1046: the zone set is kept. */
    @Test
    public void e_timeZone() throws Exception {
        digits("9");
        waitScreen(1046, "Time zone=+3");
        set("Time zone", "+5");
        keys(-7);
        waitScreen(261);
        digits("9");
        waitScreen(1046, "Time zone=+5");
        keys(-7);
        waitScreen(261);
    }

    /** Version check 1049: the JAD at the fixed address names a newer version, so 1050 offers it; "back" declines. */
    @Test
    public void f_versionCheck() throws Exception {
        keys(48, -5);
        waitScreen(1049, "Check for a new version now");
        keys(-5);
        waitScreen(1050, "A new version is ready");
        keys(-6);
        waitScreen(1049);
        keys(-6);
        waitScreen(261);
    }

    /** Offline, a confirmed payment stays unsent: exit 523 asks first and counts it; "back" stays in the program. */
    @Test
    public void g_exitWithUnsentPayment() throws Exception {
        digits("3");
        waitScreen(261, "Mode: offline");
        keys(-6);
        digits("1");
        waitScreen(262);
        digits("1");
        waitScreen(49, "Mobile A");
        fillForm("9001234567", "50");
        waitScreen(513);
        keys(-5);
        waitScreen(262);
        keys(-6);
        digits("9");
        waitScreen(523, "Not all payments are finished", "Not sent: 1 payment(s)");
        keys(-6);
        waitScreen(270);
        digits("6");
        waitScreen(261);
    }

    /** Reset 521: settings and payments are deleted, templates kept (its question says so), and the program ends; the next start asks for registration. */
    @Test
    public void h_reset() throws Exception {
        digits("1");
        waitScreen(521, "Delete all settings and payments and exit? The templates are kept.");
        keys(-7);
        restart();
        waitScreen(1033);
    }
}
