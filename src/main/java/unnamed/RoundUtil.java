package unnamed;

public class RoundUtil {
    /**
     * Divides by ten, rounding up when the last digit is 5 or more.
     * 
     * @param duration value to round
     * @return value divided by ten
     */
    public static long roundToTen(long duration) {
        long tenthsRounded;
        // Example: 25 gives 3 and 24 gives 2. A negative remainder never rounds, so -15 gives -1.
        long lastDigit = duration % 10;
        tenthsRounded = (duration - lastDigit) / 10;
        if (lastDigit >= 5) {
            tenthsRounded++;
        }
        return tenthsRounded;
    }
}
