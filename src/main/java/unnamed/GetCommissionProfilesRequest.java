/*
 * Collects one Schedule per profile element through parseRows and hands the resulting table to
 * handler.showGroupC; each profile-data element inside a profile adds one ScheduleRule built from
 * that element's attributes.
 */
package unnamed;

/**
 * getCommissionProfiles: each profile element becomes a Schedule (keyed by the profile id) with
 * one rule per profile-data element. Amounts and com-percent have two decimals, hours are
 * "hh:mm"; an empty value is 0.
 */
public class GetCommissionProfilesRequest extends TableParser {

    protected void processBody(ResponseHandler handler, XmlReader reader) {
        handler.showGroupC(parseRows(reader));
    }

    protected Identifiable parseRow(XmlReader reader) {
        Schedule schedule = new Schedule();
        schedule.setId(Long.parseLong(reader.getAttribute("id")));
        // Elements inside the profile other than profile-data are passed over without adding a
        // rule.
        while (StatusHelper.needsRetry(reader, getItemTag())) {
            if (StatusHelper.isDone(reader, "profile-data")) {
                ScheduleRule rule = new ScheduleRule();
                // order is a plain integer (scale 0); com-percent is read with two decimals and
                // cut to int, so "1.50" becomes 150.
                rule.priority = (int) value(reader, "order", 0);
                rule.baseCharge = value(reader, "com-fix", 2);
                rule.rate = (int) value(reader, "com-percent", 2);
                rule.minDate = value(reader, "from-amount", 2);
                rule.maxDate = value(reader, "to-amount", 2);
                rule.minCharge = value(reader, "com-min", 2);
                rule.maxCharge = value(reader, "com-max", 2);
                rule.minTime = minutes(reader.getAttribute("from-hour"));
                rule.maxTime = minutes(reader.getAttribute("to-hour"));
                schedule.addEntry(rule);
            }
        }
        return schedule;
    }

    /**
     * A missing or empty attribute gives 0 instead of a parse error.
     */
    private static long value(XmlReader reader, String name, int scale) {
        String text = reader.getAttribute(name);
        return TextUtils.isNotEmpty(text) ? FixedDecimal.parseScaled(text, scale) : 0;
    }

    /**
     * "09:30" gives 9 * 60 + 30 = 570 minutes; a non-empty time without a colon makes substring
     * throw.
     */
    private static int minutes(String time) {
        if (!TextUtils.isNotEmpty(time)) {
            return 0;
        }
        int colon = time.indexOf(':');
        return Integer.parseInt(time.substring(0, colon)) * 60 + Integer.parseInt(time.substring(colon + 1));
    }

    protected String getItemTag() {
        return "profile";
    }

    protected String getCollectionTag() {
        return "getCommissionProfiles";
    }

    protected String getLocalizedKey() {
        return "getCommissionProfiles";
    }
}
