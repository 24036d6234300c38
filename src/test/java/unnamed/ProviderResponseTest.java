/*
 * Feeds fixed XML strings through ResponseNode and checks what the parsers build from them. The
 * first test walks a getUIProviders answer the way SyncTask does: enter descends into elements,
 * readInt reads attributes, advanceTo finds the provider row, and Provider.parse reads it. The
 * second test reads a single fee rule with CommissionTable and checks it at two times of day near
 * midnight.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** Server answers read the way SyncTask walks them: a getUIProviders row built by Provider.parse, a fee profile by CommissionTable. */
public class ProviderResponseTest {
    @Test
    public void providerRowWithPagesAndControls() throws Exception {
        String xml = "<response result=\"0\"><providers><getUIProviders result=\"0\" status=\"3\" count=\"1\">"
                + "<provider id=\"7\" sName=\"Phone\" grpId=\"2\" maxSum=\"100.00\" minSum=\"1.00\" tag=\"ranges\">"
                + "<constParams><param name=\"k\" value=\"v\"/></constParams>"
                + "<pages><page useOnline=\"true\" orderId=\"1\" title=\"T\">"
                + "<control type=\"text_input\" orderId=\"1\" name=\"account\" mask=\"&lt;d{10}\" header=\"No\"/>"
                + "<control type=\"disp_input\" orderId=\"2\" name=\"x\" disp_name=\"d\" disp_type=\"private\"/>"
                + "</page></pages></provider></getUIProviders></providers></response>";
        ResponseNode r = new ResponseNode(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
        r.enter("response");
        assertEquals(0, r.readInt("result"));
        r.enter("providers");
        r.enter("getUIProviders");
        assertEquals(3, r.readInt("status"));
        // With the row still ahead this is true. After Provider.parse has read the only row (count
        // 1), the same call returns false.
        assertTrue(r.advanceTo("getUIProviders"));

        Provider p = Provider.parse(r);
        assertEquals(7, p.id);
        assertEquals(2, p.groupId);
        // Money is kept in hundredths, so 100.00 becomes 10000. The tag ranges sets hasRanges.
        assertEquals(10000L, p.maxSum);
        assertTrue(p.hasRanges);
        assertEquals("v", p.constParams.get("k"));
        Page page = (Page) p.pages.elementAt(0);
        assertTrue(page.useOnline);
        assertEquals(1, page.fields.size()); // the private control is left out
        // The XML entity is read back as a plain < in the mask.
        assertEquals("<d{10}", p.findAccountField().mask);
        assertFalse(r.advanceTo("getUIProviders"));
    }

    @Test
    public void feeRuleRunningTo2359AppliesUntilMidnight() throws Exception {
        String xml = "<profile id=\"1\"><profile-data order=\"1\" com-fix=\"0.00\" com-percent=\"2.0\""
                + " from-amount=\"0.00\" to-amount=\"1000.00\" com-min=\"1.00\" com-max=\"20.00\""
                + " from-hour=\"00:00\" to-hour=\"23:59\"/></profile>";
        ResponseNode r = new ResponseNode(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
        r.enter("profile");
        CommissionTable table = new CommissionTable(r);
        // 150.00 lies within 0–1000.00, and 2% of 15000 is 300, between the minimum 100 and
        // maximum 2000. The time argument is milliseconds since midnight: 23:30 gives 84 600 000.
        assertEquals(300L, table.computeCommission(15000L, false, (23 * 60 + 30) * 60000L));
        // At 23:59:30, past the rule's 23:59, the same fee still applies, so to-hour 23:59 covers
        // the whole last minute.
        assertEquals(300L, table.computeCommission(15000L, false, (23 * 60 + 59) * 60000L + 30000L));
    }
}
