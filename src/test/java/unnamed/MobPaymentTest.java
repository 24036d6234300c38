package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** mob2.App's payment jobs in the order a user does them, after an RSA registration, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MobPaymentTest {
    @BeforeClass
    public static void start() throws Exception {
        Mob.start();
    }

    /** A new provider-100 payment form with account and amount typed in. */
    private static void form(String account, String amount) throws Exception {
        Mob.run("q;go(mainmenu)");
        Mob.run("makeform(newPayment,provs,go(provs))");
        Mob.pick("provs", "100");
        Mob.waitPage("newPaymentParams");
        Mob.type(Mob.item("requisitesNPP", "account"), account);
        Mob.type(ClientProtocol.getSuminput("summ"), amount);
    }

    @Test
    public void a_registrationUploadsTheKeyAndLoadsTheCatalogue() throws Exception {
        Mob.login("1111");
        Mob.waitCatalogue();
        Mob.waitPage("mainmenu");
        assertNotNull(VarStore.getObject("!rsa"));
        // every request after setPublicKey is signed with the new key: the stand-in accepted them
        assertEquals(3, MainScreen.getVectorOrEmpty("*uiprovs").size());
        assertEquals("Wrong login or password", MainScreen.resultText(150));
    }

    @Test
    public void b_providerListShowsTheCatalogue() throws Exception {
        Mob.run("makeform(newPayment,provs,go(provs))");
        Mob.waitPage("provs");
        assertTrue(Mob.texts("provs"), Mob.texts("provs").endsWith("Mobile A\nMobile B\nPower Co\n"));
    }

    @Test
    public void c_paymentIsSentDoneAndLowersTheBalance() throws Exception {
        form("9001234567", "100");
        assertEquals("2.00", VarStore.getStringValue("cview")); // cc: profile 1 takes 2 %
        assertEquals("98.00", VarStore.getStringValue("summ_to"));
        Mob.run("paycheck(x)");
        Mob.waitPage("PaymentRequisites");
        assertEquals("98.00", VarStore.getStringValue("2"));
        Mob.run("$pr2$");
        Mob.waitPage("mainmenu");
        Mob.waitFor("payment done", new Callable() {
            public Object call() {
                Transaction[] all = PaymentLog.getInstance().all();
                return Boolean.valueOf(all.length == 1 && all[0].status == 81);
            }
        });
        Mob.run("balance(show)");
        Mob.waitPage("msgbox");
        assertTrue(Mob.msg(), Mob.msg().startsWith("Balance: 9 900.00 RUB"));
    }

    @Test
    public void d_paycheckAsksBeforePayingTheSameAccountAgainToday() throws Exception {
        form("9001234567", "50");
        Mob.run("paycheck(x)");
        Mob.waitPage("checkpayment");
    }

    @Test
    public void e_amountOutsideTheProviderLimitsIsRefusedAboveTheUsualMaximumAsked() throws Exception {
        form("9001111111", "6000");
        Mob.run("paycheck(x)");
        Mob.waitPage("msgbox");
        assertEquals("Amount out of range: min 1.00 max 5 000.00", Mob.msg());
        VarStore.setObject("*maxsoftths", "1000");
        form("9001111111", "2000");
        Mob.run("paycheck(x)");
        Mob.waitPage("thresholdsAlarm");
        VarStore.setObject("*maxsoftths", "0");
    }

    @Test
    public void f_localHistoryDayStatisticsAndDetails() throws Exception {
        Mob.run("q;go(mainmenu);go(reports);rd;go(daystats)");
        Mob.waitPage("daystats");
        assertTrue(Mob.texts("dataVector"), Mob.texts("dataVector").contains("Paid: 1 (100.00)\nSuccessful: 1 (100.00)"));
        Mob.run("b;rs;go(statusReport)");
        Mob.waitPage("statusReport");
        assertEquals("Mobile A 9001234567 100.00\n", Mob.texts("dataVector"));
        Mob.pick("dataVector", ((FormItem) ((Vector) VarStore.getObject("dataVector")).elementAt(0)).getString(4));
        Mob.waitPage("paymentcancelall");
        assertTrue(Mob.msg(), Mob.msg().contains("Paid: 100.00\nFee: 2.00\nCredited: 98.00\nStatus: Paid\n(OK)"));
    }

    @Test
    public void g_serverStatistics() throws Exception {
        Mob.run("q;go(mainmenu);go(reports);initd;go(statparams)");
        VarStore.setObject("pr_report_number", "1");
        Mob.run("getstatistics");
        Mob.waitPage("reportResult");
        assertEquals("Mobile A: 100.00\n", Mob.texts("dataVector"));
    }

    @Test
    public void h_cancelOnTheServerGivesTheMoneyBack() throws Exception {
        Mob.run("q;go(mainmenu);go(reports);rs;go(statusReport)");
        Mob.pick("dataVector", ((FormItem) ((Vector) VarStore.getObject("dataVector")).elementAt(0)).getString(4));
        Mob.waitPage("paymentcancelall");
        Mob.run("force(b);anypaycancel");
        Mob.waitFor("cancelled", new Callable() {
            public Object call() {
                return Boolean.valueOf(PaymentLog.getInstance().all()[0].status == Transaction.RECEIPT_RECEIVED);
            }
        });
        Mob.run("balance(show)");
        Mob.waitPage("msgbox");
        assertTrue(Mob.msg(), Mob.msg().startsWith("Balance: 10 000.00 RUB"));
    }

    @Test
    public void i_serverReportListsThePaymentPerProvider() throws Exception {
        Mob.run("q;go(mainmenu);go(reports);initd;put(account,null);put(selectProvID,0);go(fpparams)");
        Mob.run("fp");
        Mob.waitPage("reportResult");
        assertEquals("Mobile A (1)\n", Mob.texts("dataVector"));
        Mob.pick("dataVector", "100");
        Mob.waitPage("paymentsResult");
        assertTrue(Mob.texts("payments"), Mob.texts("payments").contains("Account: 9001234567"));
        assertTrue(Mob.texts("payments"), Mob.texts("payments").contains("Status: Failed"));
    }

    @Test
    public void j_templateIsSavedEditedPaidFromAndDeleted() throws Exception {
        Mob.run("q;go(mainmenu);go(templates)");
        Mob.run("makeform(selectForTemplate,tprovs,go(tprovs))");
        Mob.pick("tprovs", "101");
        Mob.waitPage("newTemplateParams");
        Mob.type(Mob.item("requisites", "account"), "9007654321");
        VarStore.setObject("templatename", "home");
        Mob.type(ClientProtocol.getSuminput("summ"), "50");
        Mob.run("force(b);newtemplate");

        Mob.run("q;go(mainmenu);go(templates)");
        Mob.run("makeform(editTemplate,tpls,go(tpls))");
        assertEquals("home\n", Mob.texts("tpls"));
        Mob.pick("tpls", "home");
        Mob.waitPage("newTemplateParams");
        VarStore.setObject("templatename", "cottage");
        Mob.run("force(b);newtemplate");

        Mob.run("q;go(mainmenu);go(templates)");
        VarStore.setObject("#cid", "-1");
        Mob.run("newpayment");
        Mob.waitPage("payAtTemplate");
        assertEquals("cottage\n", Mob.texts("patv"));
        Mob.pick("patv", "cottage");
        Mob.waitPage("newPaymentParams");
        assertEquals("9007654321", VarStore.getStringValue("account"));
        assertEquals(5000L, ClientProtocol.getSuminput("summ").amount.value);

        Mob.run("q;go(mainmenu);go(templates)");
        Mob.run("makeform(editTemplate,tpls,go(tpls))");
        Mob.pick("tpls", "cottage");
        Mob.run("force(b);deltemplate");
        assertEquals(0, MainScreen.getVectorOrEmpty("*templates").size());
    }

    @Test
    public void k_templateWithABadAccountOrATakenNameIsRefused() throws Exception {
        String[] accounts = {"12", "9000000000", "9000000000"};
        for (int i = 0; i < 3; i++) {
            Mob.run("q;go(mainmenu);go(templates)");
            Mob.run("makeform(selectForTemplate,tprovs,go(tprovs))");
            Mob.pick("tprovs", "100");
            Mob.type(Mob.item("requisites", "account"), accounts[i]);
            VarStore.setObject("templatename", "twice");
            Mob.run("force(b);newtemplate");
            if (i == 0) {
                Mob.waitPage("msgbox");
                assertEquals("Invalid account number", Mob.msg());
            }
        }
        Mob.waitPage("msgbox");
        assertEquals("A template with this name already exists", Mob.msg());
        assertEquals(1, MainScreen.getVectorOrEmpty("*templates").size());
    }
}
