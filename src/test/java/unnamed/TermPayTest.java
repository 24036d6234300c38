package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Catalogue update, paying a provider (offline and online), the journal, cancel, balance and the reports. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TermPayTest extends TermUi {
    @BeforeClass
    public static void start() throws Exception {
        startRegistered();
    }

    /** Settings, "update catalogue": providers, commissions, profiles and groups (group order: Mobile B first). */
    @Test
    public void a_catalogueUpdate() throws Exception {
        digits("68");
        waitScreen(262, "null|Mobile B|Mobile A|Power Co");
    }

    /** Exit and a new start: the catalogue keeps the groups' order. */
    @Test
    public void ab_catalogueOrderAfterRestart() throws Exception {
        keys(-6);
        waitScreen(270);
        digits("9");
        restart();
        waitScreen(262, "null|Mobile B|Mobile A|Power Co");
    }

    /** Pay Mobile A: form 49, summary 513 with the commission, OK queues it; addOfflinePayment lowers the balance. */
    @Test
    public void b_payOffline() throws Exception {
        keys(-6);
        waitScreen(270);
        digits("1");
        waitScreen(262);
        digits("2");
        waitScreen(49, "Mobile A");
        fillForm("9001234567", "100");
        waitScreen(513, "Phone number: 9001234567", "Amount 100.00", "To be credited 98.00");
        keys(-5);
        waitScreen(262);
        waitBalance("2", "9900.00");
    }

    /** Balance 519, "refresh" (getBalance); the same pass asks getPaymentStatus: the journal's details say done, after two exchanges, with no error. */
    @Test
    public void c_balanceJournalDetails() throws Exception {
        keys(-6);
        digits("34");
        waitScreen(519);
        keys(-7);
        waitScreen(519, "Balance: 9900.00");
        keys(-6, 51, 49);
        waitScreen(264, "9001234567");
        keys(-5);
        String details = waitScreen(514, "Done", "Mobile A", "9001234567", "Amount 100.00", "Attempts 2");
        assertFalse(details, details.indexOf("Error") >= 0);
    }

    /** The done payment's details 514, "save as template" (22): name 1029, OK; the templates list 267 holds it (deleted again). */
    @Test
    public void c_saveAsTemplate() throws Exception {
        keys(-7);
        waitScreen(1029, "Template name=9001234567");
        keys(-7);
        waitScreen(264);
        keys(-6);
        digits("52");
        waitScreen(267, "9001234567");
        keys(-7, -6, -6);
        digits("31");
        waitScreen(264);
        keys(-5);
        waitScreen(514, "Done");
    }

    /** A sent payment is cancelled from its details (515): the stand-in gets cancelPayment and gives the money back. */
    @Test
    public void d_cancel() throws Exception {
        keys(-6);
        waitScreen(264);
        keys(-7);
        waitScreen(262);
        digits("1");
        waitScreen(49, "Mobile B");
        fillForm("9001112233", "50");
        waitScreen(513);
        keys(-5);
        waitBalance("2", "9850.00");
        keys(-7);
        waitScreen(264);
        keys(-5);
        waitScreen(514, "In progress", "9001112233");
        keys(-7);
        waitScreen(515);
        keys(-5);
        waitScreen(264);
        waitBalance("2", "9900.00");
    }

    /** Power Co: its provider message (checkMessages/getMessages) shows first; useOnline asks checkPaymentRequisites, whose extras the summary shows. */
    @Test
    public void e_onlineProviderAndMessage() throws Exception {
        keys(-7);
        waitScreen(262);
        digits("3");
        waitScreen(522, "Have the contract number at hand");
        keys(-5);
        waitScreen(49, "Power Co");
        fillForm("123456", "200");
        waitScreen(513, "Contract number: 123456", "I. Petrov");
        keys(-5);
        waitScreen(262);
    }

    /** Reports, daily report 48: today's row counts and sums the payments queued, done and failed (the cancelled one). */
    @Test
    public void f_dailyReport() throws Exception {
        keys(-6);
        digits("32");
        waitScreen(48, Timestamp.today().formatDate() + " 3 1 1 0 null 350.00 100.00 50.00 0.00");
    }

    /** Payments search 1031 "apply" asks getPayments; "results" opens 520 with the payments found. */
    @Test
    public void g_paymentsSearch() throws Exception {
        keys(-6);
        waitScreen(270);
        digits("4");
        waitScreen(1031);
        keys(-2, -2, -2, -2, -5);
        waitScreen(1031, "Found: 3");
        keys(-2, -5);
        waitScreen(520, "Account 9001234567 Provider Mobile A", "Status Done", "Provider Mobile B", "Status Failed");
    }

    /** Statistics 1048 "apply" asks getStatistics; 532 shows the sums per provider. */
    @Test
    public void h_statistics() throws Exception {
        keys(-6, -6);
        waitScreen(270);
        digits("33");
        waitScreen(1048);
        digits("1");
        keys(-2, -2, -2, -5);
        waitScreen(1048, "Found: 2");
        keys(-2, -5);
        waitScreen(532, "Power Co 200.00 Mobile A 100.00");
    }

    /** A status-4 answer adds a follow-up payment to the footer provider with the first payment's values: it is stored and read back whole. */
    @Test
    public void i_followUpPaymentReadsBackWhole() throws Exception {
        ImageTable op = new ImageTable(d().settings.directory.footerItem, new String[] {"9001234567", "12"}, 5000);
        op.syncId = 100;
        ImageTable back = new ImageTable(0, op.serialize());
        assertEquals("12", back.fieldValues[1]);
        assertEquals(100, back.syncId);
    }
}
