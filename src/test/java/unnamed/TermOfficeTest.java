package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Transfers to agents, templates, news and the information screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TermOfficeTest extends TermUi {
    @BeforeClass
    public static void start() throws Exception {
        startRegistered();
    }

    /** Transfer 1047: "choose agent" opens 272, "refresh" asks getAgents, the pick fills the form; transferFunds moves the money. */
    @Test
    public void a_transfer() throws Exception {
        digits("2");
        waitScreen(1047, "Transfer to agent");
        keys(-7);
        waitScreen(272);
        keys(-7);
        waitScreen(272, "Kiosk East");
        keys(-5);
        waitScreen(1047, "Agent number=21");
        keys(-2, -6, -6, -6, -6);
        digits("20");
        keys(-5);
        waitScreen(513, "Check the transfer", "Agent number: 21", "Transfer amount 20.00");
        keys(-5);
        waitBalance("21", "70.00");
        waitBalance("2", "9980.00");
    }

    /** A transfer the server refuses (unknown agent): the journal's details show the result code as its text. */
    @Test
    public void b_refusedTransfer() throws Exception {
        keys(-6);
        waitScreen(270);
        digits("2");
        waitScreen(1047);
        digits("99");
        keys(-2, -6, -6, -6, -6);
        digits("5");
        keys(-5);
        waitScreen(513);
        keys(-5);
        waitScreen(262);
        keys(-7);
        waitScreen(264);
        keys(-5);
        waitScreen(514, "Failed", "Agent number 99", "Error Unknown agent");
    }

    /** Templates 265: create (catalogue in mode 50, form, name 1034), edit 267→51, pay from the catalogue's "templates" row 260. */
    @Test
    public void c_templates() throws Exception {
        keys(-6, -6);
        waitScreen(270);
        digits("68");
        waitScreen(262, "Mobile A");
        keys(-6);
        digits("51");
        waitScreen(262);
        digits("2");
        waitScreen(50, "Mobile A");
        fillForm("9005556677", "30");
        waitScreen(1034, "Template name=9005556677");
        keys(-7);
        waitScreen(265);
        digits("2");
        waitScreen(267, "9005556677");
        keys(-5);
        waitScreen(51, "Phone number=9005556677", "Amount=30.00");
        keys(-2, -6, -6, -6, -6, -6);
        digits("40");
        keys(-7);
        waitScreen(267);
        keys(-6, -6);
        waitScreen(270);
        digits("1");
        waitScreen(262);
        digits("1");
        waitScreen(260, "9005556677");
        digits("1");
        waitScreen(513, "Phone number: 9005556677", "Amount 40.00");
        keys(-5);
        waitBalance("2", "9940.00");
    }

    /** Pay by template, "edit" on 513, a new amount on 49: 530 asks; OK keeps it in the template, "no" does not, unchanged asks nothing; then delete. */
    @Test
    public void ca_templateChangedOnForm() throws Exception {
        digits("1");
        waitScreen(260);
        digits("1");
        waitScreen(513, "Amount 40.00");
        keys(-6);
        waitScreen(49, "Amount=40.00");
        keys(-2, -6, -6, -6, -6, -6);
        digits("45");
        keys(-7);
        waitScreen(530, "Keep the changed values in the template?");
        keys(-7);
        waitScreen(513, "Amount 45.00");
        keys(-6);
        waitScreen(49, "Amount=45.00");
        keys(-2, -6, -6, -6, -6, -6);
        digits("50");
        keys(-7);
        waitScreen(530);
        keys(-6);
        waitScreen(513, "Amount 50.00");
        keys(-5);
        waitScreen(262);
        digits("1");
        waitScreen(260);
        digits("1");
        waitScreen(513, "Amount 45.00");
        keys(-6);
        waitScreen(49, "Amount=45.00");
        keys(-7);
        waitScreen(513, "Amount 45.00");
        keys(-6, -6, -6);
        digits("52");
        waitScreen(267, "9005556677");
        keys(-7);
        waitScreen(267, "null");
    }

    /** News 533: "refresh" asks getNews; the news show newest first. */
    @Test
    public void d_news() throws Exception {
        keys(-6, -6);
        waitScreen(270);
        digits("7");
        waitScreen(533);
        keys(-7);
        String news = waitScreen(533, "Power Co payments are open", "Mobile payments over 1000.00 cost 1%");
        assertTrue(news.indexOf("Fees") < news.indexOf("New provider"));
    }

    /** Information 258: about, terminal data, system, then the help texts. */
    @Test
    public void e_info() throws Exception {
        keys(-6);
        waitScreen(270);
        digits("8");
        waitScreen(258);
        digits("1");
        waitScreen(522, "About: Payment Terminal Version: 1.0.0 from: 2026-12-17");
        keys(-5);
        digits("2");
        waitScreen(522, "Terminal number 201 Login term Device ID GEN");
        keys(-5);
        digits("3");
        waitScreen(522, "Platform MicroEmulator", "Storage total", "Sent ", "Received ");
        keys(-5);
        digits("6");
        waitScreen(522, "Choose Pay, then a provider");
        keys(-5);
        waitScreen(258);
    }
}
