/*
 * Holds one commission profile: an id and the rules it owns, parsed from a response node, sorted
 * once, and stored with a 0x22 tag. computeCommission sets the shared clock on CommissionRule and
 * then asks each rule in turn for a fee, so the rules' time bounds are checked against the moment
 * passed in.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class CommissionTable
extends VarStore
implements Storable {
    
    private int profileId;
    /**
     * Vector of CommissionRule, in the order left by the sort in the constructor or by storage.
     */
    private Vector profiles;
    
    public int write(DataOutputStream out) throws IOException {
        if (null != out) {
            out.writeByte(0x22);
            out.writeInt(this.profileId);
        }
        return 1 + 4 + writeValue(out, this.profiles);
    }
    
    /**
     * Reads past the tag byte, in write order.
     */
    public static CommissionTable readValue(DataInputStream in)
    throws IOException {
        CommissionTable rule = new CommissionTable();
        rule.profileId = in.readInt();
        rule.profiles = (Vector)VarStore.readValue(in);
        return rule;
    }
    
    private CommissionTable() { }
    
    public int getProfileId() {
        return this.profileId;
    }
    
    public long computeCommission(long ammount, boolean back, long moment) {
        long commission = 0;
        // A zero amount returns 0 without consulting the rules or setting the shared time.
        if (ammount == 0) {
            return 0;
        }
        
        // The time is static on CommissionRule, so it must be set here before feeFor, and it
        // applies to every rule consulted.
        CommissionRule.setCurrentTime(moment);
        // The first rule whose period and amount range apply gives the fee
        for (int i = 0;  i < this.profiles.size();  i++) {
            // Any exception from a rule, not only its out-of-range signal, moves on to the next
            // rule.
            try {
                return CommissionRule.feeFor(
                        (CommissionRule)this.profiles.elementAt(i), ammount, back);
            } catch (Exception e) { }
        }
        
        // Reached when every rule rejected the amount or the time, or when the list is empty; the
        // commission is then 0.
        return commission;
    }
    
    public CommissionTable(ResponseNode info) {
        this.profiles = new Vector(20);
        this.profileId = info.getInt("id");
        
        // Each skip goes straight back to hasNext, which decides whether another profile follows;
        // nodes that are not "profile-data" or that have a zero count add no rule.
        while (info.hasNext("profile")) {
            if (!info.isElement("profile-data")) {
                continue;
            }
            if (info.count == 0) {
                continue;
            }
            
            CommissionRule rule = new CommissionRule();
            CommissionRule.setOrder(rule, info.getInt("order"));
            CommissionRule.setFixFee(rule, MoneyFormat.parseDefault(
                    info.getString("com-fix")));
            // The percent is parsed with scale 2, unlike the amounts, which use the default money
            // scale.
            CommissionRule.setPercent(rule, MoneyFormat.parseScaled(
                    info.getString("com-percent"), 2));
            CommissionRule.setFromAmount(rule, MoneyFormat.parseDefault(
                    info.getString("from-amount")));
            CommissionRule.setToAmount(rule, MoneyFormat.parseDefault(
                    info.getString("to-amount")));
            
            CommissionRule.setMinFee(rule, MoneyFormat.parseDefault(
                    info.getString("com-min")));
            CommissionRule.setMaxFee(rule, MoneyFormat.parseDefault(
                    info.getString("com-max")));
            
            // A missing hour gives 0, which the rule treats as no bound. Strings longer than 4
            // characters use "hh:mmX" ("09:30"), and shorter ones use "h:mmX" ("9:30"); the
            // trailing X makes parseDateTime set the minutes, as it sets a field at the next letter.
            String time = info.getString("from-hour");
            if (time == null) {
                CommissionRule.setFromTime(rule, 0);
            } else {
                CommissionRule.setFromTime(rule, GmtClock.parseDateTime(
                        time, time.length() > 4 ? "hh:mmX" : "h:mmX"));
            }  //if time==null
            time = info.getString("to-hour");
            if (time == null) {
                CommissionRule.setToTime(rule, 0);
            } else {
                CommissionRule.setToTime(rule, GmtClock.parseDateTime(
                        time, time.length() > 4 ? "hh:mmX" : "h:mmX"));
            }  //if time==null
            
            this.profiles.addElement(rule);
        }  //for profile
        
        // Sorts by each rule's order through compareTo, so computeCommission tries the rules in
        // that sequence.
        VarStore.sort(this.profiles);
    }
    
}
