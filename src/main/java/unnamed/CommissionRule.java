package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  Правило расчета комиссии, используемое при переводах и платежах.
 *  Комиссия - дополнительное событие при каждой транзакции.
 *  Комиссия для перевода/платежа рассчитывается из параметров перевода:
 *  сумма, время.
 *  Правила для расчета перебираются по мере появления (в порядке указанном
 *  { order }).  Если рассматриваемое событие попадает в попадает на период
 *  ("с" - "до") правила, то расчет комиссии стоит принять за
 *  окончательный и более правила не рассматривать.
 */
public class CommissionRule
implements Storable, Orderable {
    
    private long percent;
    private long fixFee;
    private long fromAmount;
    private int order;
    private long toAmount;
    private long fromTime;
    private long toTime;
    private long minFee;
    private long maxFee;
    /**
     * Shared by every rule. It is set through setCurrentTime before each lookup.
     */
    private static long currentTime;
    
    /**
     * Equals fixFee + ammount*percent/10000, rounded half up through an extra decimal digit. With
     * fixFee 100, ammount 10000 and percent 150: (1000 + 1500 + 5) / 10 = 250.
     */
    private long computeFee(long ammount) {
        return ((this.fixFee*10 + ammount*this.percent/1000) + 5)  / 10;
    }
    /**
     * Grossed-up fee: (ammount + fixFee)*10000/(10000 - percent) - ammount, rounded half up. With
     * fixFee 100, ammount 10000 and percent 150: 1010000000/9850 = 102538, minus 100000 is 2538,
     * plus 5 is 2543, divided by 10 is 254. A percent of 10000 divides by zero.
     */
    private long computeReverseFee(long ammount) {
        return ((10L*(ammount + this.fixFee)*10000 /
                (10000 - this.percent) - 10*ammount) + 5) / 10;
    }
    
    /**
     * A bound of 0 means unbounded, and nonzero bounds are inclusive; the hours are given in
     * minutes, so the upper one holds to the end of its minute. A rule that does not fit
     * throws RuntimeException, which CommissionTable treats as "try the next rule".
     */
    private long calculateFee(long ammount, boolean backward) {
        final int scale = MoneyFormat.powerOfTen();
        final int scale2 = scale*scale;
        long fee = 0;
        
        //Не подходит период, действия которого распространяется на ammount.
        if (  this.fromTime!=0 && currentTime - this.fromTime<0
           || this.toTime!=0 && currentTime - this.toTime>=60000
           || this.fromAmount!=0 && ammount - this.fromAmount<0
           || this.toAmount!=0 && ammount - this.toAmount>0)
            throw new RuntimeException();
        
        if (backward) {
            fee = this.computeReverseFee(ammount);
        } else {
            fee = this.computeFee(ammount);
        }
        // The minimum is applied before the maximum, so the maximum wins when minFee exceeds
        // maxFee.
        if (this.minFee!=0 && fee<this.minFee) {
            fee = this.minFee;
        }
        if (this.maxFee!=0 && fee>this.maxFee) {
            fee = this.maxFee;
        }
        
        return fee;
    }
    
    /**
     * Writes the 0x21 tag and eight longs, 65 bytes. order is not part of the stream, so readFrom
     * leaves it 0.
     */
    public int write(DataOutputStream out) throws IOException {
        if (null != out) {
            out.writeByte(0x21);
            out.writeLong(this.fixFee);
            out.writeLong(this.percent);
            out.writeLong(this.fromAmount);
            out.writeLong(this.toAmount);
            out.writeLong(this.fromTime);
            out.writeLong(this.toTime);
            out.writeLong(this.minFee);
            out.writeLong(this.maxFee);
        }
        return 1 + 8*8;
    }
    
    public static Object readFrom(DataInputStream in) throws IOException {
        CommissionRule rule = new CommissionRule();
        rule.fixFee = in.readLong();
        rule.percent = in.readLong();
        rule.fromAmount = in.readLong();
        rule.toAmount = in.readLong();
        rule.fromTime = in.readLong();
        rule.toTime = in.readLong();
        rule.minFee = in.readLong();
        rule.maxFee = in.readLong();
        return rule;
    }
    
    /**
     * Subtracts this order from the other's, the reverse of the usual this-minus-other difference.
     */
    public int compareTo(Orderable other) {
        return ((CommissionRule)other).order - this.order;
    }
    
    static long setCurrentTime(long value) {
        return currentTime = value;
    }
    static long feeFor(CommissionRule rule, long ammount, boolean backward) {
        return rule.calculateFee(ammount, backward);
    }
    static int setOrder(CommissionRule rule, int value) {
        return rule.order = value;
    }
    static long setFixFee(CommissionRule rule, long value) {
        return rule.fixFee = value;
    }
    static long setPercent(CommissionRule rule, long value) {
        return rule.percent = value;
    }
    static long setFromAmount(CommissionRule rule, long value) {
        return rule.fromAmount = value;
    }
    static long setToAmount(CommissionRule rule, long value) {
        return rule.toAmount = value;
    }
    static long setMinFee(CommissionRule rule, long value) {
        return rule.minFee = value;
    }
    static long setMaxFee(CommissionRule rule, long value) {
        return rule.maxFee = value;
    }
    static long setFromTime(CommissionRule rule, long value) {
        return rule.fromTime = value;
    }
    static long setToTime(CommissionRule rule, long value) {
        return rule.toTime = value;
    }
    
}
