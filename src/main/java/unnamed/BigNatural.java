/*
 * Implements natural numbers of any size as 32-bit words, least significant first, each read as
 * unsigned. A value that fits one word can instead live directly in magnitudeLength with magnitude
 * null. Static helpers work on raw int arrays: compare, multiply, shift, and long division that
 * leaves the quotient in the high words and the remainder in the low ones. Instance methods build
 * on these for remainders (divideBy), modular inverse by extended Euclid, and modular
 * exponentiation by square-and-multiply over a modulus shifted until its top bit is set. normalize
 * and valueOf hand out shared instances for 0 through 8, and modPow polls the static running flag
 * between exponent words.
 */
package unnamed;

import java.util.Random;

class BigNatural {
    /**
     * When magnitude is null this is the value itself, read as an unsigned word. Otherwise it is
     * the count of used words in magnitude, which may be fewer than the array holds.
     */
    transient private int magnitudeLength;
    transient private int[] magnitude;
    /**
     * Shared one-word-form instances for 0 through 8, returned by valueOf and normalize instead of
     * new objects.
     */
    private static final BigNatural[] smallValues = new BigNatural[9];
    /**
     * When false, modPow throws InterruptedException at entry, before each exponent word and
     * before the last word. It is volatile, so a write from another thread is seen by a running
     * modPow.
     */
    volatile static boolean running = true;

    static {
        for (int i = smallValues.length; --i >= 0; ) {
            smallValues[i] = new BigNatural(i);
        }
    }

    static final int[] smallPrimes = {
            2,  3,  5,  7,  11, 13, 17, 19,
            23, 29, 31, 37, 41, 43, 47, 53,
            59, 61, 67, 71, 73, 79, 83, 89,
            97, 101, 103, 107, 109, 113,
            127, 131, 137, 139, 149, 151, 157, 163,
            167, 173, 179, 181, 191, 193, 197, 199,
            211, 223, 227, 229, 233, 239, 241, 251};

    /**
     * Finds the first differing word from the top down. XOR with Integer.MIN_VALUE turns the
     * signed compare into an unsigned one: 0xFFFFFFFF becomes 0x7FFFFFFF and 1 becomes 0x80000001,
     * so the larger unsigned word wins.
     */
    private static int compareDigits(final int[] operand, final int[] operator, int length) {
        while (--length >= 0) {
            int op1 = operand[length], op2 = operator[length];
            if (op1 != op2) return (op1 ^ Integer.MIN_VALUE) > (op2 ^ Integer.MIN_VALUE) ? 1 : -1;
        }
        return 0;
    }

    /**
     * Word count decides before any word is compared, so both counts must exclude leading zero
     * words.
     */
    static int compareMagnitude(final int[] operand, int x, final int[] operator, int y) {
        if (x > y) return 1;
        if (x < y) return -1;
        return compareDigits(operand, operator, x);
    }

    /**
     * Stores the low words of multiplicand times one unsigned word and returns the carry, which is
     * the product's extra top word for the caller to place. Each step stays below 2^64 because
     * (2^32-1)^2 + (2^32-1) = 2^64 - 2^32.
     */
    static int multiplyByWord(final int[] product, final int[] multiplicand, int length, int word) {
        long num1 = word & 0xFFFFFFFFL;
        long carry = 0L;
        for (int i = 0; i < length; i++) {
            carry += (multiplicand[i] & 0xFFFFFFFFL) * num1;
            product[i] = (int) carry;
            carry >>>= 32;
        }
        return (int) carry;
    }

    /**
     * Adds multiplicand times multiplier into product, which needs length1 + length2 words and
     * must start zeroed because each row adds onto the earlier rows.
     */
    static void multiplyInto(final int[] product, final int[] multiplicand, int length1, final int[] multiplier, int length2) {
        for (int i = 0; i < length2; i++) {
            long num2 = multiplier[i] & 0xFFFFFFFFL;
            long carry = 0L;
            for (int j = 0; j < length1; j++) {
                // At most (2^32-1)^2 + 2(2^32-1) = 2^64 - 1, so the unsigned sum fits the long.
                carry += (multiplicand[j] & 0xFFFFFFFFL) * num2 + (product[i + j] & 0xFFFFFFFFL);
                product[i + j] = (int) carry;
                carry >>>= 32;
            }
            // Assigned, not added: no earlier row reaches word i + length1.
            product[i + length1] = (int) carry;
        }
    }

    /**
     * Adds multiplicand times num2 into destMagnitude and returns the new used length, the larger
     * of destLength and the highest word touched. Example: dest [5], multiplicand [3], num2 2
     * gives [11] and returns 1.
     */
    static int addScaled(final int[] destMagnitude, final int[] multiplicand, int destLength, int length1, int num2) {
        long num2L = num2 & 0xFFFFFFFFL;
        int i = 0;
        long carry = 0L;
        for (; i < length1; i++) {
            carry += (multiplicand[i] & 0xFFFFFFFFL) * num2L + (destMagnitude[i] & 0xFFFFFFFFL);
            destMagnitude[i] = (int) carry;
            carry >>>= 32;
        }
        for (; carry != 0; i++) {
            carry += (destMagnitude[i] & 0xFFFFFFFFL);
            destMagnitude[i] = (int) carry;
            carry >>>= 32;
        }
        return (i > destLength ? i : destLength);
    }

    /**
     * Adds magnitude2 times the size-word number stored in magnitude3 from index upward into
     * magnitude1, one shifted row per word. modInverse uses it to add a cofactor times the
     * quotient that divideInPlace leaves in upper words.
     */
    static void addMultipleRow(final int[] magnitude1, final int[] magnitude2, int length1, final int[] magnitude3, int index, int size) {
        for (int i = 0; i < size; i++) {
            long multiplier = magnitude3[index + i] & 0xFFFFFFFFL;
            long car = 0L;
            for (int j = 0; j < length1; j++) {
                car += (magnitude2[j] & 0xFFFFFFFFL) * multiplier + (magnitude1[i + j] & 0xFFFFFFFFL);
                magnitude1[i + j] = (int) car;
                car >>>= 32;
            }
            // Unlike multiplyInto, this word may already hold part of the sum, so the carry is
            // added to it.
            int tmp = magnitude1[i + length1];
            car += (tmp & 0xFFFFFFFFL);
            magnitude1[i + length1] = (int) car;
            // A carry out ripples upward: all-ones words wrap to zero until one can be
            // incremented.
            if (car >>> 32 > 0L) {
                tmp = i + length1 + 1;
                while (magnitude1[tmp] == 0xFFFFFFFF) magnitude1[tmp++] = 0;
                magnitude1[tmp]++;
            }
        }
    }

    /**
     * Binary search over shifts 16, 8, 4, 2, 1: an empty upper part adds j to the count, otherwise
     * the search moves into it. Example: 1 gives 16+8+4+2+1 = 31.
     */
    static int leadingZeros(int i) {
        if (i == 0) return 32;
        int counter = 0;
        for (int j = 16; j > 0; j >>= 1) {
            int tmp = i >>> j;
            if (tmp == 0) {
                counter += j;
            } else {
                i = tmp;
            }
        }
        return counter;
    }

    /**
     * Shifts length words left by no bits (1 to 31) into magnitude1 at offset i and returns the
     * bits pushed out of the top word. Working from the top down allows the same array as source
     * and target when i is 0. no must not be 0, since a Java int shift by 32 acts as a shift by 0.
     */
    static int shiftLeftInto(final int[] magnitude1, int i, final int[] magnitude2, int length, int no) {
        int invN =  32 - no;
        int j = length - 1;
        int current = magnitude2[j];
        int result = current >>> invN;
        i++;
        while (--j >= 0) {
            int lower = magnitude2[j];
            magnitude1[i + j] = (current << no) | (lower >>> invN);
            current = lower;
        }
        magnitude1[i + j] = current << no;
        return result;
    }

    /**
     * Shifts size words starting at index right by no bits (1 to 31) into magnitude1[0..size-1].
     * It returns the bits dropped from the bottom word, in the result's high bits. Each write
     * lands below the next read, so both arrays may be one.
     */
    static int shiftRightInto(final int[] magnitude1, final int[] magnitude2, int index, int size, int no) {
        int invN = 32 - no;
        int current = magnitude2[index];
        int result = current << invN;
        int i = 1;
        while (i < size) {
            int next = magnitude2[index + i];
            magnitude1[i - 1] = (current >>> no) | (next << invN);
            current = next;
            i++;
        }
        magnitude1[i - 1] = current >>> no;
        return result;
    }

    /**
     * no of 0 takes the plain copy because shiftRightInto would then shift by 32, which Java
     * treats as 0.
     */
    static void shiftRightOrCopy(final int[] magnitude1, final int[] magnitude2, int index, int numElements, int no) {
        if (no > 0) {
            shiftRightInto(magnitude1, magnitude2, index, numElements, no);
        } else {
            int i = 0;
            while (i < numElements) {
                magnitude1[i] = magnitude2[i + index];
                i++;
            }
        }
    }

    // Unsigned division; returns the remainder in the high word and the quotient in the low word
    static long divideLongByWord(long dividend, int divisor) {
        // Quotient and remainder must each fit 32 bits, which holds when the dividend's high word
        // is below the divisor.
        long quotient, rest, dq, dr;
        long n1, r2, q1;
        long d2 = divisor & 0xFFFFFFFFL;
        if (dividend >= 0) {
            quotient = dividend / d2;
            rest = dividend % d2;
            return (rest << 32) + quotient;
        }
        // A dividend with the top bit set is halved, divided, then doubled back. The doubled
        // remainder plus the dropped bit is below twice the divisor, so one more division adds 0
        // or 1. Example: 2^63 by 0xFFFFFFFF: half 2^62 gives 2^30 rem 2^30, so q1 = 2^31, r2 =
        // 2^31 < divisor, and the quotient and remainder are both 0x80000000.
        n1 = dividend >>> 1;
        dq = n1 / d2;
        dr = n1 % d2;
        q1 = dq << 1;
        r2 = (dr << 1) | (dividend & 1);
        quotient = q1 + r2 / d2;
        rest = r2 % d2;
        return (rest << 32) + quotient;
    }

    /**
     * The dividend occupies words 0 through length. Each quotient digit, for nm1 from length down
     * to length2, replaces magnitude[nm1], leaving the remainder in words 0 to length2-1. Example:
     * [3, 1] (2^32+3), length 1, divisor [0x80000000]: the estimate 0x100000003 / 0x80000000 = 2
     * leaves 3 with borrow 1, cancelling the top word, giving [3, 2].
     */
    static void divideInPlace(final int[] magnitude, int length, final int[] magnitudeDiv, int length2) {
        int q;
        int nm1 = length, dh = magnitudeDiv[length2 - 1];
        do {
            // Equal top words would make the two-word estimate overflow 32 bits, so the largest
            // digit is tried instead.
            if (magnitude[nm1] == dh) q = 0xFFFFFFFF;
            else {
                long n1 = (long) magnitude[nm1] << 32;
                long n = n1 + (magnitude[nm1 - 1] & 0xFFFFFFFFL);
                n1 = divideLongByWord(n, magnitudeDiv[length2 - 1]);
                q = (int) n1;
            }
            if (q != 0) {
                // The returned borrow must equal the window's top word; otherwise q was too large.
                int rem2 = subtractScaled(magnitude, nm1 - length2, magnitudeDiv, length2, q);
                long n1 = (magnitude[nm1] & 0xFFFFFFFFL) - (rem2 & 0xFFFFFFFFL);
                // Each round lowers q and adds the divisor back; the carry out, minus one, decides
                // whether to repeat.
                while (n1 != 0) {
                    q--;
                    long sum = 0;
                    for (int i = 0; i < length2; i++) {
                        sum += (magnitude[nm1 - length2 + i] & 0xFFFFFFFFL) + (magnitudeDiv[i] & 0xFFFFFFFFL);
                        magnitude[nm1 - length2 + i] = (int) sum;
                        sum >>>= 32;
                    }
                    n1 = sum - 1;
                }
            }
            magnitude[nm1] = q;
            --nm1;
        } while (nm1 >= length2);
    }

    /**
     * Subtracts magnitude2 times no from length words of magnitude1 at index and returns the
     * borrow for the next word up. length must be at least 1, since the body runs before the test.
     */
    static int subtractScaled(final int[] magnitude1, int index, final int[] magnitude2, int length, int no) {
        long nl = no & 0xFFFFFFFFL;
        int carry = 0;
        int i = 0;
        do {
            long pl = (magnitude2[i] & 0xFFFFFFFFL) * nl;
            // A wrap when adding the incoming borrow shows as the sum being unsigned-below the
            // borrow.
            int word = (int) pl + carry;
            carry = ((word ^ Integer.MIN_VALUE) < (carry ^ Integer.MIN_VALUE) ? 1 : 0) + (int) (pl >> 32);
            int current = magnitude1[index + i];
            int diff = current - word;
            // The subtraction wrapped exactly when the difference is unsigned-above the original
            // word.
            if ((diff ^ Integer.MIN_VALUE) > (current ^ Integer.MIN_VALUE)) carry++;
            magnitude1[index + i] = diff;
        } while (++i < length);
        return carry;
    }

    static int bitLength(int no) {
        return 32 - leadingZeros(no);
    }

    /**
     * The top word must be nonzero for an exact count; e.g. two words with top word 1 give 1 + 32
     * = 33.
     */
    static int bitLength(final int[] magnitude, int no) {
        return bitLength(magnitude[--no]) + (32 * no);
    }

    /**
     * 32 per zero word skipped, plus the trailing zeros of the first nonzero word, which must
     * exist.
     */
    static int lowestSetBit(final int[] magnitude) {
        int i = 0;
        while (magnitude[i] == 0) i++;
        return (32 * i) + trailingZeros(magnitude[i]);
    }

    /**
     * The argument must be nonzero. Example: 0x28 has a nonzero low nibble; its low two bits are
     * zero, giving 2 and 0xA, whose bit 0 is also zero, giving 3.
     */
    static int trailingZeros(int no) {
        int num = 0;
        while ((no & 0xF) == 0) {
            no >>= 4;
            num += 4;
        }
        if ((no & 0x3) == 0) {
            no >>= 2;
            num += 2;
        }
        if ((no & 0x1) == 0) num++;
        return num;
    }

    /**
     * Computes srcMagnitude1 minus srcMagnitude2 and returns the final borrow. Each word is read
     * before being written, so the destination may be a source, as in modInverse forming m - t1 in
     * t1.
     */
    static int subtractArrays(final int[] destMagnitude, final int[] srcMagnitude1, final int[] srcMagnitude2, int length) {
        int i = 0, carry = 0;
        while (i < length) {
            int no1 = srcMagnitude2[i];
            int no2 = srcMagnitude1[i];
            int word = no1 + carry;
            carry = (word ^ Integer.MIN_VALUE) < (carry ^ Integer.MIN_VALUE) ? 1 : 0;
            carry += ((int) (no2 - word) ^ Integer.MIN_VALUE) > (no2 ^ Integer.MIN_VALUE) ? 1 : 0;
            destMagnitude[i++] = no2 - word;
        }
        return carry;
    }

    /**
     * Zero in one-word form; the methods that use it set both fields themselves.
     */
    private BigNatural() {
    }

    private BigNatural(int n) {
        magnitudeLength = n;
    }

    /**
     * Reads big-endian unsigned bytes. Null or empty input throws NumberFormatException; leading
     * zero bytes are skipped, and all-zero input stays zero.
     */
    BigNatural(final byte[] magnitude) {
        if (magnitude == null || magnitude.length < 1) throw new NumberFormatException();

        int firstNonzero = 0;
        for (; firstNonzero < magnitude.length; firstNonzero++) {
            if (magnitude[firstNonzero] != 0) break;
        }
        if (firstNonzero == magnitude.length) return;
        // Up to four significant bytes go straight into magnitudeLength; a first byte of 0x80 or
        // more gives a negative int, still read as unsigned.
        if (magnitude.length - firstNonzero <= 4) {
            int val = 0;
            while (firstNonzero < magnitude.length) {
                val = (val << Byte.SIZE) |
                        (magnitude[firstNonzero++] & 0xFF);
            }
            magnitudeLength = val;
            return;
        }
        int bytesLen = magnitude.length - firstNonzero;
        int words = (bytesLen + 3) / 4;
        magnitudeLength = words;
        this.magnitude = new int[magnitudeLength];
        int nextInt = 0;
        // Copy leftmost bytes of magnitude to nextInt
        int magBytes = bytesLen % 4;
        // The bytesLen % 4 leading bytes form a partial top word. Example: bytes 01 02 03 04 05
        // give top word 0x01 here and word 0 = 0x02030405 below.
        for (int i = magBytes; i > 0; i--) {
            nextInt = (nextInt << Byte.SIZE) |
                    (magnitude[firstNonzero++] & 0xFF);
        }
        if (0 != (bytesLen % 4)) this.magnitude[--words] = nextInt;
        while (words > 0) {
            // The first byte needs no mask because its sign-extended bits are shifted out by <<
            // 24.
            this.magnitude[--words] = magnitude[firstNonzero++] << 24 |
                            (magnitude[firstNonzero++] & 0xFF) << 16 |
                            (magnitude[firstNonzero++] & 0xFF) << 8 |
                            (magnitude[firstNonzero++] & 0xFF);
        }
    }

    /**
     * Array form with n random words; the top word may be zero.
     */
    BigNatural(final Random random, int n) {
        magnitudeLength = n;
        magnitude = new int[n];
        fillRandom(random);
    }

    void fillRandom(final Random random) {
        int i = 0, len = magnitude.length;
        while (i < len) magnitude[i++] = random.nextInt();
    }

    static BigNatural valueOf(long val) {
        // Values 0 through 8 are shared instances
        if (val >= 0 && val <= 8)
            return smallValues[(int) val];

        // A zero high word keeps the one-word form; otherwise val is read as unsigned 64-bit.
        // Example: 0x100000002L gives words [2, 1].
        int highWord = (int) (val >>> 32);
        BigNatural result = new BigNatural();
        if (0 == highWord) {
            result.magnitudeLength = (int) val;
        } else {
            result.magnitudeLength = 2;
            result.magnitude = new int[2];
            result.magnitude[0] = (int) val;
            result.magnitude[1] = highWord;
        }
        return result;
    }

    static BigNatural valueOf(int val) {
        // A negative int is read as an unsigned word; -1 stands for 0xFFFFFFFF.
        if (val>= 0 && val <= 8) return smallValues[val];
        return new BigNatural( val);
    }

    boolean isZero() {
        return magnitudeLength == 0;
    }

    boolean isOne() {
        return magnitudeLength == 1;
    }

    /**
     * Drops leading zero words, turns an array of at most one word into the one-word form, and
     * swaps 0 through 8 for cached instances. Example: [5, 0] returns the shared 5.
     */
    private BigNatural normalize() {
        if (magnitude == null) {
            if (magnitudeLength >= 0 && magnitudeLength <= 8)
                return smallValues[magnitudeLength];
        } else {
            // Strip leading 0 words
            while (magnitudeLength > 0
                    && magnitude[magnitudeLength - 1] == 0)
                magnitudeLength--;
            // With no words left, magnitude[0] is itself zero, so the value becomes 0.
            if (magnitudeLength <= 1) {
                // Convert to small number
                magnitudeLength = magnitude[0];
                magnitude = null;
                if (magnitudeLength >= 0 && magnitudeLength <= 8)
                    return smallValues[magnitudeLength];
            }
        }
        return this;
    }

    /**
     * Reads magnitude, so this must be a nonzero array form; the result is not normalized.
     * Example: [0, 1] (2^32) gives [0xFFFFFFFF, 0] with length 1.
     */
    BigNatural decrement() {
        BigNatural result = new BigNatural();
        int wordCount = magnitudeLength;
        result.magnitude = new int[wordCount];
        int j = 0;
        // Low zero words borrow and become all ones
        while (j < wordCount && magnitude[j] == 0) result.magnitude[j++] = -1;
        result.magnitude[j] = magnitude[j] - 1;
        j++;
        if (j == wordCount) {
            // The length shrinks only when the borrowed-from top word was 1.
            result.magnitudeLength = (magnitude[wordCount - 1] == 1 ? wordCount - 1 : wordCount);
            return result;
        }
        System.arraycopy(magnitude, j, result.magnitude, j, wordCount - j);
        result.magnitudeLength = wordCount;
        return result;
    }

    /**
     * Both operands are read as word arrays of magnitudeLength words. The zeroed product has x + y
     * words, as multiplyInto needs, and normalize trims it.
     */
    static BigNatural multiply(BigNatural operator, BigNatural operand) {
        int x = operator.magnitudeLength;
        int y = operand.magnitudeLength;
        int[] op, mult;
        if (x < y) {
            op = operand.magnitude;
            mult = operator.magnitude;
            int seed = x;
            x = y;
            y = seed;
        } else {
            op = operator.magnitude;
            mult = operand.magnitude;
        }
        BigNatural product = new BigNatural();
        product.magnitude = new int[x + y];
        multiplyInto(product.magnitude, op, x, mult, y);
        product.magnitudeLength = x + y;
        return product.normalize();
    }

    /**
     * Returns this modulo divisor; the quotient is discarded. In one-word form an array-form
     * divisor returns this, and two one-word values use an unsigned long remainder; an array-form
     * this reads the divisor as a word array.
     */
    private BigNatural divideBy(BigNatural divisor) {
        if(null == magnitude) {
            if(null != divisor.magnitude) {
                return this;
            }
            long remainder = (magnitudeLength & 0xFFFFFFFFL) % (divisor.magnitudeLength & 0xFFFFFFFFL);
            return valueOf((int) remainder);
        }
        int d = divisor.magnitudeLength;
        int n = magnitudeLength;
        // Two spare words: one for the normalizing shift's overflow, one for the top word
        // divideInPlace reads at index n.
        final int[] dividend = new int[n + 2];
        System.arraycopy(magnitude, 0, dividend, 0, n);

        int[] divisorMagnitude = divisor.magnitude;
        int compare = compareMagnitude(dividend, n, divisorMagnitude, d);
        if (compare < 0) return this;
        if (compare == 0) return BigNatural.smallValues[0];
        // The shift sets the divisor's top bit for divideInPlace's digit estimates and scales the
        // remainder by the same factor, undone afterwards; e.g. a top word of 0x00010000 gives 15.
        int shift = leadingZeros(divisorMagnitude[d - 1]);
        if (shift != 0) {
            divisorMagnitude = new int[d];
            shiftLeftInto(divisorMagnitude, 0, divisor.magnitude, d, shift);
            final int rem = shiftLeftInto(dividend, 0, dividend, n, shift);
            dividend[n++] = rem;
        }
        int i = n;
        divideInPlace(dividend, i, divisorMagnitude, d);
        if (shift != 0) {
            shiftRightOrCopy(dividend, dividend, 0, d, shift);
        }
        while (d > 1 && dividend[d - 1] == 0) d--;
        if (1 == d) return valueOf(dividend[0]);

        BigNatural result = new BigNatural();
        result.magnitudeLength = d;
        // Words above d still hold quotient digits; magnitudeLength d hides them.
        result.magnitude = dividend;
        return result;
    }

    /**
     * Horner's rule from the top word, each step reducing remainder * 2^32 + word; the one-word
     * form skips the loop. Example: [1, 1] with 3 gives 1, then 4294967297 % 3 = 2, so false.
     */
    boolean isDivisibleBy(int divisor) {
        long divisor2 = divisor & 0xFFFFFFFFL;
        long remainder = magnitude == null ? (magnitudeLength & 0xFFFFFFFFL) % divisor2 : 0;
        for (int i = magnitude == null ? 0 : magnitudeLength; --i >= 0; )
            remainder = ((remainder << 32) + (magnitude[i] & 0xFFFFFFFFL)) % divisor2;
        return (0L == remainder);
    }

    /**
     * Extended Euclid on word arrays: e2 and m2 hold the remainders, and t1 and t2 the cofactor
     * magnitudes. sign2 tracks their alternating sign, so negatives are never stored. Each round
     * reduces m2 by e2, adds quotient times t1 into t2, then swaps roles. It ends with e2 at 1 or
     * 0.
     */
    BigNatural modInverse(BigNatural m) {
        int eLen = (magnitude == null ? 1 : magnitudeLength);
        int mLen = (m.magnitude == null ? 1 : m.magnitudeLength);
        int[] m2 = new int[mLen + 1];
        int[] e2 = new int[eLen + 1];
        if (magnitude != null) {
            System.arraycopy(magnitude, 0, e2, 0, eLen);
        } else {
            e2[0] = magnitudeLength;
        }
        if (m.magnitude != null) {
            System.arraycopy(m.magnitude, 0, m2, 0, mLen);
        } else {
            m2[0] = m.magnitudeLength;
        }
        // len1 is t2's used length and len2 is t1's.
        int len2 = 1;
        int len1 = 1;
        int[] t2 = new int[mLen + 1];
        int[] t1 = new int[mLen + 1];
        t1[0] = 1;
        boolean sign2 = true;
        while (true) {
            if (eLen == 1 && e2[0] == 0) throw new ArithmeticException("not invertible");
            // With sign2 false the cofactor means a negative, so m minus it is returned. Example:
            // 3 mod 7: 7 = 2*3 + 1 gives t2 = 2; after the swap e2 is 1, giving 7 - 2 = 5, and 15
            // is 1 mod 7.
            if (eLen == 1 && e2[0] == 1) {
                int[] result = t1;
                int resultLen = len2;
                if (!sign2) {
                    resultLen = (m.magnitude == null ? 1 : m.magnitudeLength);
                    if (m.magnitude == null) {
                        t1[0] = m.magnitudeLength - t1[0];
                    } else {
                        subtractArrays(t1, m.magnitude, t1, resultLen);
                    }
                    while (resultLen > 1 && t1[resultLen - 1] == 0) resultLen--;
                }
                if (resultLen == 1) return valueOf(result[0]);
                BigNatural rn = new BigNatural();
                rn.magnitudeLength = resultLen;
                rn.magnitude = new int[resultLen];
                System.arraycopy(result, 0, rn.magnitude, 0, resultLen);
                return rn;
            }
            // divide the remainders and accumulate the quotient into the cofactor
            int newLen;
            if (mLen == 1) {
                long num1 = m2[0] & 0xFFFFFFFFL;
                long num2 = e2[0] & 0xFFFFFFFFL;
                long q1 = num1 / num2;
                m2[0] = (int) (num1 % num2);
                newLen = addScaled(t2, t1, len1, len2, (int) q1);
            } else {
                // Clears the spare top word; divideInPlace then leaves the remainder in m2's low
                // eLen words and quotient digits in words eLen to mLen.
                m2[mLen] = 0;
                divideInPlace(m2, mLen, e2, eLen);
                addMultipleRow(t2, t1, len2, m2, eLen, (mLen - eLen) + 1);
                newLen = len2 + mLen - eLen + 1;
                while (newLen > 1 && t2[newLen - 1] == 0) newLen--;
                // The remainder is below e2, so it needs at most eLen words.
                mLen = eLen;
                while (mLen > 1 && m2[mLen - 1] == 0) mLen--;
            }
            // swap roles for the next round
            sign2 = !sign2;
            // The fresh remainder becomes e2 and old e2 becomes m2; the updated t2 becomes t1, so
            // its length moves to len2.
            int tmpLen = eLen;
            eLen = mLen;
            mLen = tmpLen;
            len1 = len2;
            len2 = newLen;
            int[] tmp = e2;
            e2 = m2;
            m2 = tmp;
            tmp = t2;
            t2 = t1;
            t1 = tmp;
        }
    }

    /**
     * Powers modulo a one-word m with long arithmetic, right-to-left square-and-multiply. Factors
     * stay below m, so each product's high word is below m and divideLongByWord's quotient fits;
     * >>> 32 takes the remainder.
     */
    private BigNatural modPowSmall(BigNatural e, int m) {
        long mLong = m & 0xFFFFFFFFL;
        long z;
        long base = 1L;
        if (magnitude == null) {
            z = (magnitudeLength & 0xFFFFFFFFL) % mLong;
        } else {
            // Horner reduction with the remainder in z's high half; a top word below m becomes
            // that remainder and is skipped.
            long i2 = magnitudeLength - 1;
            z = magnitude[(int) i2];
            if ((z & 0xFFFFFFFFL) >= mLong)
                z = 0;
            else {
                z = z << 32;
                i2--;
            }
            for (; i2 >= 0; i2--)
                z = divideLongByWord((z & 0xFFFFFFFF00000000L) | (magnitude[(int) i2] & 0xFFFFFFFFL), m);
            z >>>= 32;
        }
        // Example: 3^5 mod 7: bit 1 gives prod 3, z 2; bit 0 gives z 4; bit 1 gives 12 mod 7 = 5.
        if (e.magnitude == null) {
            int i = e.magnitudeLength;
            long prod = base;
            while (i != 0) {
                if (0 != (i & 1))
                    prod = divideLongByWord(prod * z, m) >>> 32;
                z = divideLongByWord(z * z, m) >>> 32;
                i >>>= 1;
            }
            return valueOf(prod);
        }

        int[] expMag = e.magnitude;
        int len = e.magnitudeLength;
        while (len > 0 && 0 == expMag[len - 1]) len--;
        for (int i = 0; i < len; i++) {
            int no = expMag[i];
            for (int j = 0; j < 32; j++) {
                if (0 != (no & 1))
                    base = divideLongByWord(base * z, m) >>> 32;
                z = divideLongByWord(z * z, m) >>> 32;
                no >>>= 1;
            }
        }
        return valueOf(base);
    }

    /**
     * Sets resultMag to resultMag times opMag modulo the shifted modulus and returns its length.
     * The product is shifted by nShift before division and the remainder shifted back, recovering
     * the true remainder.
     */
    private int modMultiplyStep(int[] resultMag, int resultLen, int[] opMag, int opLen, int[] tempMag, int[] modMag, int modLen, int nShift) {
        int prodLen = resultLen + opLen;
        // multiplyByWord overwrites rather than adds, so tempMag needs no clearing here.
        if (resultLen == 1)
            tempMag[opLen] = multiplyByWord(tempMag, opMag, opLen, resultMag[0]);
        else if (opLen == 1)
            tempMag[resultLen] = multiplyByWord(tempMag, resultMag, resultLen, opMag[0]);
        else {
            // multiplyInto adds into its target, so the previous product must be cleared.
            for (int i = 0; i < tempMag.length; i++) tempMag[i] = 0;
            multiplyInto(tempMag, opMag, opLen, resultMag, resultLen);
        }
        while (prodLen > 1 && tempMag[prodLen - 1] == 0) prodLen--;

        // Shift the product left by nShift bits, keeping the overflow in temp[prodLen]
        if (nShift != 0)
            tempMag[prodLen] = shiftLeftInto(tempMag, 0, tempMag, prodLen, nShift);
        else
            tempMag[prodLen] = 0;
        prodLen++;
        // now reduce temp, which has prodLen terms
        if (prodLen <= modLen) {
            // mod is not necessary
            shiftRightOrCopy(resultMag, tempMag, 0, prodLen, nShift);
            return (resultMag[prodLen - 1] == 0 ? prodLen - 1 : prodLen);
        }
        // Word prodLen - 1 is the dividend's top; the remainder lands in the low modLen words.
        divideInPlace(tempMag, prodLen - 1, modMag, modLen);
        int remLen = modLen;
        while (remLen > 1 && tempMag[remLen - 1] == 0) remLen--;
        if (nShift == 0) {
            System.arraycopy(tempMag, 0, resultMag, 0, remLen);
        } else {
            shiftRightInto(resultMag, tempMag, 0, remLen, nShift);
            if (remLen > 1 && resultMag[remLen - 1] == 0) remLen--;
        }
        return remLen;
    }

    /**
     * A cleared running flag throws InterruptedException and a zero modulus throws
     * ArithmeticException. Exponent 1 uses divideBy, 0 returns the shared one, and a one-word
     * modulus goes to modPowSmall.
     */
    BigNatural modPow(BigNatural pow, BigNatural m) throws java.lang.InterruptedException {
        if (!running) throw new InterruptedException();
        if (m.isZero()) throw new ArithmeticException("non-positive modulo");
        if (pow.isOne()) return divideBy(m);
        if (pow.isZero()) return BigNatural.smallValues[1];
        int[] powMag = pow.magnitude;
        if (m.magnitude == null) {
            return modPowSmall(pow, m.magnitudeLength);
        }
        // The reduced base fits the mLen-word opMag.
        BigNatural n = divideBy(m);
        int mLen = m.magnitudeLength;
        int nShift = leadingZeros(m.magnitude[mLen - 1]);
        int[] nMag = (nShift == 0 ? m.magnitude : new int[mLen]);
        if (nShift != 0) shiftLeftInto(nMag, 0, m.magnitude, mLen, nShift);
        int resultLen = 1;
        int[] resultMag = new int[mLen];
        resultMag[0] = 1;
        int opLen;
        int[] opMag = new int[mLen];
        if (n.magnitude == null) {
            opLen = 1;
            opMag[0] = n.magnitudeLength;
        } else {
            opLen = n.magnitudeLength;
            System.arraycopy(n.magnitude, 0, opMag, 0, opLen);
        }
        // Two mLen-word factors plus the shift's overflow word.
        int[] tempMag = new int[2 * mLen + 1];
        int expLen = (powMag == null ? 1 : pow.magnitudeLength);
        for (int i = 0; i < expLen - 1; i++) {
            int no = powMag[i];
            if (!running) throw new InterruptedException();
            for (int j = 0; j < 32; j++) {
                if (0 != (no & 1))
                    resultLen = modMultiplyStep(resultMag, resultLen, opMag, opLen, tempMag, nMag, mLen, nShift);
                opLen = modMultiplyStep(opMag, opLen, opMag, opLen, tempMag, nMag, mLen, nShift);
                no >>>= 1;
            }
            // An interrupt during the sleep surfaces as InterruptedException, rethrown unchanged.
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                throw ex;
            }
        }

        if (!running) throw new InterruptedException();
        // The top word is processed until its bits run out, skipping the last unneeded squaring.
        int no = (powMag == null ? pow.magnitudeLength : (int) powMag[expLen - 1]);
        do {
            if (0 != (no & 1))
                resultLen = modMultiplyStep(resultMag, resultLen, opMag, opLen, tempMag, nMag, mLen, nShift);
            no >>>= 1;
            if (no != 0)
                opLen = modMultiplyStep(opMag, opLen, opMag, opLen, tempMag, nMag, mLen, nShift);
        } while (no != 0);
        if (resultLen == 1)
            return valueOf(resultMag[0]);

        BigNatural result = new BigNatural();
        result.magnitudeLength = resultLen;
        result.magnitude = new int[resultLen];
        System.arraycopy(resultMag, 0, result.magnitude, 0, resultLen);
        return result;
    }

    /**
     * Drops the low n bits in place, dividing an array-form value by 2^n. Example: n = 40 on three
     * words keeps words 1 and 2 shifted right 8; a single word left switches to one-word form.
     */
    void shiftLeft(int n) {
        if (n == 0)
            return;
        int nWords = n >> 5;
        int nBits2 = n & 0x1F;
        int nDigits = magnitudeLength - nWords;
        shiftRightOrCopy(magnitude, magnitude, nWords, nDigits, nBits2);
        magnitudeLength = nDigits;
        while (magnitudeLength > 1 && magnitude[magnitudeLength - 1] == 0) magnitudeLength--;
        if (magnitudeLength == 1) {
            magnitudeLength = magnitude[0];
            magnitude = null;
        }
    }

    public int hashCode() {
        if (magnitude == null) return magnitudeLength;
        // Longer arrays hash as the sum of their low and top words.
        return magnitudeLength == 1 ? magnitude[0] : magnitude[0] + magnitude[magnitudeLength - 1];
    }

    int bitLength() {
        return magnitude == null ? bitLength(magnitudeLength) :
       bitLength(magnitude, magnitudeLength);
    }

    // Writes the value big-endian into a fixed 64-byte array
    byte[] toByteArray() {
        // Filled from the end: fifteen words (60 bytes) from an array form, zero once words run
        // out.
        byte[] data = new byte[64];
        int i = data.length;
        int index = 0;
        while (magnitude != null && i > 4) {
            int no = index < magnitudeLength ? magnitude[index++] : 0;
            for (int first = 4; first > 0; first--) {
                data[--i] = (byte) no;
                no >>= 8;
            }
        }
        // The last four bytes take word 15, or the one-word value, which fills the whole array;
        // words past 15 are not written.
        int no = magnitude == null ? magnitudeLength : (index < magnitudeLength ? magnitude[index] : 0);
        while (i > 0) {
            data[--i] = (byte) no;
            no >>>= 8;
        }
        return data;
    }

    int andLowWord(int mask) {
        int word = (magnitude == null ? magnitudeLength : magnitude[0]);
        return mask & word;
    }

    void setLowestBit() {
        // Sets bit 0 in place, changing this object.
        if (null == magnitude) magnitudeLength |= 1;
        else magnitude[0] |= 1;
    }

    int lowestSetBit() {
        return BigNatural.lowestSetBit(magnitude);
    }

    boolean isEqualTo(BigNatural x) {
        // Compares representations: equal values in different forms are unequal.
        if (magnitudeLength != x.magnitudeLength || (magnitude == null) != (x.magnitude == null)) return false;
        if (magnitude == null) return true;
        for (int i = 0; i < magnitudeLength; i++) if (magnitude[i] != x.magnitude[i]) return false;
        return true;
    }

    void setLowBits(int number) {
        // ORs into the value in one-word form, but into the most significant word in array form.
        if (magnitude == null) magnitudeLength |= number;
        else magnitude[magnitudeLength - 1] |= number;
    }
}
