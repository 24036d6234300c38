/*
 * Walks mob2.App through registration, payment, history, reports, templates, offline queueing and
 * provider sorting, with one program instance shared by every test. JUnit runs the methods in name
 * order (a_, b_, …, j_, ja_, k_, …), and later tests depend on what earlier ones left. The payment
 * made in c_ is the one d_ repeats, f_ and g_ report, h_ cancels and i_ finds as failed. Shared
 * state lives in VarStore, PaymentLog and the running MIDlet, so reordering or isolating a test
 * changes what it sees.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** mob2.App's payment jobs in the order a user does them, after an RSA registration, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MobPaymentTest {
    /**
     * Runs once for the class, so all tests share this started program, its vars and its payment
     * log.
     */
    @BeforeClass
    public static void start() throws Exception {
        Mob.start();
        VarStore.setObject("s2068", "false"); // no push stream: statuses come by the poll these jobs use
    }

    /** A new provider-100 payment form with account and amount typed in. */
    private static void form(String account, String amount) throws Exception {
        // Starts from the main menu each time so the form is built fresh. Provider 100 is picked
        // as a user selects it, then account and amount are typed key by key and confirmed with
        // fire.
        Mob.run("q;go(mainmenu)");
        Mob.run("makeform(newPayment,provs,go(provs))");
        Mob.pick("provs", "100");
        Mob.waitPage("newPaymentParams");
        assertEquals("Fee: ", VarStore.expand("$s1005$ $cview$")); // no amount yet: no fee
        Mob.type(Mob.item("requisitesNPP", "account"), account);
        Mob.type(ClientProtocol.getSuminput("summ"), amount);
    }

    @Test
    public void a_registrationUploadsTheKeyAndLoadsTheCatalogue() throws Exception {
        // Registration with password 1111. Waiting for the catalogue first makes the main-menu
        // wait below follow the whole login chain.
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
        // Checked with endsWith because the list starts with other entries (the search input and
        // Pay by template, as q_ shows) before the providers.
        assertTrue(Mob.texts("provs"), Mob.texts("provs").endsWith("Mobile A\nMobile B\nPower Co\n"));
    }

    @Test
    public void c_paymentIsSentDoneAndLowersTheBalance() throws Exception {
        form("9001234567", "100");
        assertEquals("2.00", VarStore.getStringValue("cview")); // cc: profile 1 takes 2 %
        // Credited amount is the typed 100 minus the 2.00 fee.
        assertEquals("98.00", VarStore.getStringValue("summ_to"));
        Mob.run("paycheck(x)");
        Mob.waitPage("PaymentRequisites");
        // The requisites page shows the credited 98.00 in var 2 before the user confirms with
        // $pr2$.
        assertEquals("98.00", VarStore.getStringValue("2"));
        Mob.run("$pr2$");
        Mob.waitPage("mainmenu");
        // Status 81 is also what n_ waits for after a status query. Here the single logged
        // transaction reaching it means the payment completed.
        Mob.waitFor("payment done", new Callable() {
            public Object call() {
                Transaction[] all = PaymentLog.getInstance().all();
                return Boolean.valueOf(all.length == 1 && all[0].status == 81);
            }
        });
        Mob.run("balance(show)");
        Mob.waitPage("msgbox");
        // 10 000.00 before the payment (as h_ gets back after cancelling) minus the 100 paid gives
        // 9 900.00.
        assertTrue(Mob.msg(), Mob.msg().startsWith("Balance: 9 900.00 RUB"));
    }

    @Test
    public void d_paycheckAsksBeforePayingTheSameAccountAgainToday() throws Exception {
        // Same account as c_ on the same day, so paycheck opens checkpayment instead of
        // PaymentRequisites.
        form("9001234567", "50");
        Mob.run("paycheck(x)");
        Mob.waitPage("checkpayment");
    }

    @Test
    public void e_amountOutsideTheProviderLimitsIsRefusedAboveTheUsualMaximumAsked() throws Exception {
        // 6000 is above the provider's 5 000.00 maximum and is refused outright.
        form("9001111111", "6000");
        Mob.run("paycheck(x)");
        Mob.waitPage("msgbox");
        assertEquals("Amount out of range: min 1.00 max 5 000.00", Mob.msg());
        // With a soft threshold of 1000, the amount 2000 lies within the provider limits but above
        // the threshold, so the user is asked on thresholdsAlarm instead.
        VarStore.setObject("*maxsoftths", "1000");
        form("9001111111", "2000");
        Mob.run("paycheck(x)");
        Mob.waitPage("thresholdsAlarm");
        // Put back to 0 so the 1000 threshold does not reach later forms.
        VarStore.setObject("*maxsoftths", "0");
    }

    @Test
    public void f_localHistoryDayStatisticsAndDetails() throws Exception {
        Mob.run("q;go(mainmenu);go(reports);rd;go(daystats)");
        Mob.waitPage("daystats");
        // Only c_'s payment was sent, since d_ and e_ stopped before paying: one payment of
        // 100.00.
        assertTrue(Mob.texts("dataVector"), Mob.texts("dataVector").contains("Paid: 1 (100.00)\nSuccessful: 1 (100.00)"));
        Mob.run("b;rs;go(statusReport)");
        Mob.waitPage("statusReport");
        assertEquals("Mobile A 9001234567 100.00\n", Mob.texts("dataVector"));
        // Entries are picked by their id (field 4). The first entry is c_'s payment.
        Mob.pick("dataVector", ((FormItem) ((Vector) VarStore.getObject("dataVector")).elementAt(0)).getString(4));
        Mob.waitPage("paymentcancelall");
        // The details repeat the 100.00 / 2.00 / 98.00 split of c_.
        assertTrue(Mob.msg(), Mob.msg().contains("Paid: 100.00\nFee: 2.00\nCredited: 98.00\nStatus: Paid\n(OK)"));
    }

    @Test
    public void g_serverStatistics() throws Exception {
        Mob.run("q;go(mainmenu);go(reports);initd;go(statparams)");
        // Report 1 totals the server's payments per provider.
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
        // force(b) comes first, then the cancel. The RECEIPT_RECEIVED status awaited below marks
        // the cancel as done, and the balance gets the 100.00 back: 9 900.00 + 100.00 = 10 000.00.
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
        // No account and provider 0 ask for every provider, one line per provider with its payment
        // count.
        Mob.run("q;go(mainmenu);go(reports);initd;put(account,null);put(selectProvID,0);go(fpparams)");
        Mob.run("fp");
        Mob.waitPage("reportResult");
        assertEquals("Mobile A (1)\n", Mob.texts("dataVector"));
        Mob.pick("dataVector", "100");
        Mob.waitPage("paymentsResult");
        assertTrue(Mob.texts("payments"), Mob.texts("payments").contains("Account: 9001234567"));
        // After h_'s cancel, the server reports that payment as Failed.
        assertTrue(Mob.texts("payments"), Mob.texts("payments").contains("Status: Failed"));
    }

    /**
     * Builds a new-template form for a provider the same way form builds a payment one, but
     * through the templates menu.
     */
    private static void newTemplateFor(String provider) throws Exception {
        Mob.run("q;go(mainmenu);go(templates)");
        Mob.run("makeform(selectForTemplate,tprovs,go(tprovs))");
        Mob.pick("tprovs", provider);
        Mob.waitPage("newTemplateParams");
    }

    @Test
    public void j_templateIsSavedEditedPaidFromAndDeleted() throws Exception {
        // One template walked through its whole life: saved as home, renamed to cottage, used to
        // prefill a payment, then deleted with device keys.
        newTemplateFor("101");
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
        // Amounts are held in hundredths, so 50.00 is 5000, and 2 % of it is the 1.00 fee.
        assertEquals(5000L, ClientProtocol.getSuminput("summ").amount.value);
        assertEquals("1.00", VarStore.getStringValue("cview")); // the fee of the form's 50.00

        Mob.run("q;go(mainmenu);go(templates)");
        Mob.run("makeform(editTemplate,tpls,go(tpls))");
        Mob.pick("tpls", "cottage");
        Mob.waitPage("newTemplateParams");
        for (int i = 0; i < 4; i++) {
            MidletHarness.get().key(-2); // account, name, amount, Save: to Delete
        }
        // Fire on Delete removes the template and returns to the list, which is now empty.
        MidletHarness.get().key(-5);
        Mob.waitPage("tpls");
        assertEquals(0, MainScreen.getVectorOrEmpty("*templates").size());
        assertEquals("", Mob.texts("tpls"));
    }

    @Test
    public void ja_typingIntoAFilledFieldAddsAtItsEnd() throws Exception {
        // Runs after j_ by name order. The key '2' must be appended, so the name becomes home plus
        // one character, five in all.
        newTemplateFor("101");
        VarStore.setObject("templatename", "home");
        MidletHarness.get().key(-2); // from the account to the name
        MidletHarness.get().key('2');
        String name = VarStore.getStringValue("templatename");
        assertTrue(name, name.startsWith("home") && name.length() == 5);
    }

    @Test
    public void k_templateWithABadAccountOrATakenNameIsRefused() throws Exception {
        // The first account is refused as invalid, and the second saves template twice. The third
        // reuses the name and is refused, leaving one template because j_ deleted its own.
        String[] accounts = {"12", "9000000000", "9000000000"};
        for (int i = 0; i < 3; i++) {
            newTemplateFor("100");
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

    @Test
    public void l_providerPickedForTheServerReportNarrowsIt() throws Exception {
        Mob.run("q;go(mainmenu);go(reports)");
        Mob.run("initd;put(account,null);put(selectProvID,0);put(selectProvName,$s448$);go(fpparams)");
        // The report's default range is today to tomorrow (86400000 ms later) in that zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("GMT+03:00")); // s2024
        assertEquals(day.format(new Date()), VarStore.getStringValue("data_begin"));
        assertEquals(day.format(new Date(System.currentTimeMillis() + 86400000L)), VarStore.getStringValue("data_end"));
        Mob.run("makeform(selectprovcmd,rprovs,go(rprovs))");
        Mob.waitPage("rprovs");
        // Picking Mobile A returns to the parameters page with the provider name filled in.
        Mob.pick("rprovs", "100");
        Mob.waitPage("fpparams");
        assertEquals("Mobile A", VarStore.getStringValue("selectProvName"));
        Mob.run("fp");
        Mob.waitPage("paymentsResult"); // one provider: its payments at once
        assertTrue(Mob.texts("payments"), Mob.texts("payments").contains("Account: 9001234567"));
    }

    /** Offline (as the settings page saves it), a new payment queued and its details opened from the local list. */
    private static Transaction queuedAndViewed(String account) throws Exception {
        // Offline mode is set as the settings page would, then applied with refreshsettings, so
        // the 10.00 payment is queued instead of sent.
        VarStore.setBoolean("*socketonline", false);
        Mob.run("refreshsettings");
        form(account, "10");
        Mob.run("paycheck(x)");
        Mob.waitPage("PaymentRequisites");
        Mob.run("$pr2$");
        Mob.waitPage("mainmenu");
        // The newest queued transaction is the one just made, and its timestamp is its list entry
        // id.
        Transaction t = (Transaction) PaymentLog.queue.lastElement();
        Mob.run("go(reports);rs;go(statusReport)");
        Mob.pick("dataVector", String.valueOf(t.getTimestamp()));
        Mob.waitPage("paymentcancel");
        assertTrue(Mob.msg(), Mob.msg().contains("Status: In queue"));
        return t;
    }

    /**
     * Condition for Mob.waitFor: true once t reaches the given status code.
     */
    private static Callable status(final Transaction t, final int status) {
        return new Callable() {
            public Object call() {
                return Boolean.valueOf(t.status == status);
            }
        };
    }

    @Test
    public void m_paymentHeldWhileViewedIsSentOnceLeft() throws Exception {
        VarStore.setObject("s2037", "0"); // no periodic status poll: the next test asks for it
        Transaction t = queuedAndViewed("9003333333");
        // Leaving the view (cpv, then back) and going online again lets the held payment go out.
        // 32 is the sent status that n_ then checks.
        Mob.run("cpv;b");
        VarStore.setBoolean("*socketonline", true);
        Mob.run("refreshsettings;q;go(mainmenu)");
        Mob.waitFor("payment sent", status(t, 32));
    }

    @Test
    public void n_statusOfSentPaymentsIsAskedFromTheList() throws Exception {
        Mob.run("go(reports);rs;go(statusReport)");
        // The first logged transaction must be m_'s payment, still at 32 until checkps asks the
        // server.
        Transaction t = PaymentLog.getInstance().all()[0];
        assertEquals(32, t.status);
        Mob.run("checkps");
        Mob.waitFor("payment done", status(t, 81));
        Mob.pick("dataVector", String.valueOf(t.getTimestamp()));
        assertTrue(Mob.msg(), Mob.msg().contains("Status: Paid"));
    }

    @Test
    public void o_unsentPaymentIsCancelledLocally() throws Exception {
        Thread.sleep(3000); // a payment within 3 s of the last one is refused as a double tap
        Transaction t = queuedAndViewed("9004444444");
        // Never sent, so the cancel stays local and the payment is archived as cancelled.
        Mob.run("force(b);paycancel;rs");
        Mob.pick("dataVector", String.valueOf(t.getTimestamp()));
        Mob.waitPage("paymentview");
        assertTrue(Mob.msg(), Mob.msg().contains("Status: Archived\n(Cancelled)"));
    }

    @Test
    public void p_providersAreReorderedByKeysAndSortedAlphabetically() throws Exception {
        Mob.run("q;go(mainmenu);go(settings)");
        // The sort page opens only when *uiprovs is not empty.
        Mob.run("if(isnotempty(*uiprovs),go_sort(main.xml,sorttpl,*uiprovs))");
        Mob.waitPage("sorttpl");
        MidletHarness h = MidletHarness.get();
        h.key(-5); // edit mode: the first entry moves
        h.key(-2);
        h.key(-5);
        // Fire, down, fire moved Mobile A one place down, and the payment list below follows the
        // new order.
        assertEquals("Mobile B\nMobile A\nPower Co\n", Mob.texts("sortrows"));
        Mob.run("q;go(mainmenu);makeform(newPayment,provs,go(provs))");
        assertTrue(Mob.texts("provs"), Mob.texts("provs").endsWith("Mobile B\nMobile A\nPower Co\n"));
        Mob.run("go_sort(main.xml,sorttpl,*uiprovs)");
        Mob.waitPage("sorttpl");
        h.key(-6); // sortabc
        assertEquals("Mobile A\nMobile B\nPower Co\n", Mob.texts("sortrows"));
        // The stored *uiprovs itself is reordered, not only the rows shown.
        assertEquals("Mobile A", ((Item) MainScreen.getVectorOrEmpty("*uiprovs").elementAt(0)).getLabel());
    }

    @Test
    public void q_searchNarrowsTheProviderList() throws Exception {
        Mob.run("q;go(mainmenu);makeform(newPayment,provs,go(provs))");
        Mob.type(Mob.item("provs", "masktmp"), "#7"); // letters, then p
        String shown = Mob.texts("provs");
        assertEquals("Pay by template\nPower Co\n", shown.substring(shown.indexOf('\n') + 1)); // after the search input
    }
}
