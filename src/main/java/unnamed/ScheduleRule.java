package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One rule of a commission profile: for amounts minDate..maxDate paid between minutes of the day
 * minTime..maxTime (a maximum of 0: no limit), the charge is baseCharge plus rate hundredths of a
 * percent, kept within minCharge..maxCharge. Rules are tried by priority.
 */
public class ScheduleRule {
    long minDate;
    long maxDate;
    int minTime;
    int maxTime;
    long baseCharge;
    int rate;
    long minCharge;
    long maxCharge;
    int priority;

    public long getMinDate() {
        return minDate;
    }

    public long getMaxDate() {
        return maxDate;
    }

    public int getMinTime() {
        return minTime;
    }

    public int getMaxTime() {
        return maxTime;
    }

    public long getBaseCharge() {
        return baseCharge;
    }

    public int getRate() {
        return rate;
    }

    public long getMinCharge() {
        return minCharge;
    }

    public long getMaxCharge() {
        return maxCharge;
    }

    public int getPriority() {
        return priority;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeLong(minDate);
        out.writeLong(maxDate);
        out.writeInt(minTime);
        out.writeInt(maxTime);
        out.writeLong(baseCharge);
        out.writeInt(rate);
        out.writeLong(minCharge);
        out.writeLong(maxCharge);
        out.writeInt(priority);
    }

    public static ScheduleRule read(DataInputStream in) throws IOException {
        ScheduleRule rule = new ScheduleRule();
        rule.minDate = in.readLong();
        rule.maxDate = in.readLong();
        rule.minTime = in.readInt();
        rule.maxTime = in.readInt();
        rule.baseCharge = in.readLong();
        rule.rate = in.readInt();
        rule.minCharge = in.readLong();
        rule.maxCharge = in.readLong();
        rule.priority = in.readInt();
        return rule;
    }
}
