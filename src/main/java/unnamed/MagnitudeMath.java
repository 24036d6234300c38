/*
 * Unsigned multi-word arithmetic on int arrays stored least significant word first, each word read
 * as 32 unsigned bits. The methods work in place on arrays the caller sizes, take explicit lengths
 * and offsets, and return carries, borrows, shifted-out bits or new lengths. knuthDivideRow builds
 * its quotient digits from divideUnsigned and multiplySubtractRow.
 */
package unnamed;

public class MagnitudeMath {

    /**
     * Scans down from word len-1. XOR with 0x80000000 makes a signed compare follow unsigned
     * order: 0xFFFFFFFF becomes 0x7FFFFFFF, which beats 1 once 1 becomes 0x80000001.
     */
    private static int compareUnsignedPrefix(int mag1[], int mag2[], int len) {
        for (int i = --len; i >= 0; i--) {
            if (mag1[i] != mag2[i])
            {
                int m1 = mag1[i]^0x80000000;
                int m2 = mag2[i]^0x80000000;
                return m1>m2 ? 1 : -1;
            }
        }
        return 0;
    }


    /**
     * The longer length counts as larger, so lengths must exclude high zero words for the result
     * to match numeric order.
     */
    public static int compareSized(int mag1[], int len1, int[] mag2, int len2) {
        return (len1 > len2 ? 1 : (len1 < len2 ? -1 : compareUnsignedPrefix(mag1, mag2, len1)));
    }


    /**
     * Each step fits in a long because (2^32-1)^2 + (2^32-1) < 2^64. The returned int is the carry
     * out of the top word.
     */
    public static int multiplyWordInto(int[] destination, int[] multiplicand, int length, int multiplier) {
        long m = multiplier&0xffffffffL;
        long highWord = 0;
        for (int i=0; i<length; i++) {
            long parcel = highWord + (multiplicand[i] & 0xffffffffL) * m;
            destination[i] = (int)parcel;
            highWord = parcel >>> 32;
        }
        return (int)highWord;
    }


    /**
     * Row x adds into destination from index x and then stores, rather than adds, its carry at
     * x+first_len. destination therefore needs first_len+second_len zeroed words to receive the
     * full product.
     */
    public static void multiplyAccumulate(int destination[], int first_multiplicand[], int first_len, int second_multiplicand[], int second_len)
    {
        int acc = 0;
        for (int x=0;x<second_len;x++,acc++) {
            long factor = second_multiplicand[x]&0xffffffffL;
            long highWord = 0;
            for (int y=0,z=acc;y<first_len;y++,z++) {
                long parcel = highWord + factor*(first_multiplicand[y]&0xffffffffL) + (destination[z]&0xffffffffL);
                destination[z] = (int)parcel;
                highWord = parcel >>> 32;
            }
            destination[x+first_len] = (int)highWord;
        }
    }

    /**
     * Ripples the carry past multiplicandLen and returns the larger of the last touched index and
     * destLen as the new used length.
     */
    public static int multiplyAddWord(int[] destination, int[] multiplicand, int destLen, int multiplicandLen, int w) {
        long carry = 0;
        long factor = w & 0xffffffffL;
        int i;
        for (i = 0; i < multiplicandLen; i++)
        {
            long parcel = carry + factor*(multiplicand[i]&0xffffffffL) + (destination[i]&0xffffffffL);
            destination[i] = (int)parcel;
            carry = parcel >>> 32;
        }
        while (carry != 0) {
            long parcel = carry + (destination[i]&0xffffffffL);
            destination[i] = (int)parcel;
            carry = parcel >>> 32;
            i++;
        }
        return i > destLen ? i : destLen;
    }

    /**
     * Reads multiplier words from multiplicandAt on. Each row's top carry is added into existing
     * data, and any overflow ripples upward through 0xFFFFFFFF words.
     */
    public static void multiplyAccumulateAt(int[] destination, int[] multiplicand, int multiplicandLen, int[] multiplier, int multiplicandAt, int multiplierLen) {
        int acc = 0;
        for (int x=0; x<multiplierLen; x++,acc++) {
            long factor = multiplier[multiplicandAt + x]&0xffffffffL;
            long highWord = 0;

            for (int y=0,z=acc;y<multiplicandLen;y++,z++) {
                long parcel = highWord + factor*(multiplicand[y]&0xffffffffL) + (destination[z]&0xffffffffL);
                destination[z] = (int)parcel;
                highWord = parcel >>> 32;
            }

            long lastWord = highWord + (destination[x+multiplicandLen]&0xffffffffL);
            destination[x+multiplicandLen] = (int)lastWord;
            if ((lastWord >>> 32) > 0) {
                int i = acc+multiplicandLen+1;
                while (destination[i]==0xffffffff) {
                    destination[i] = 0;
                    i++;
                }
                destination[i]++;
            }
        }
    }

    /**
     * Halving binary search: for i = 1, shifts of 16, 8, 4, 2 and 1 all leave zero, giving 31.
     */
    public static int numberOfLeadingZeros(int i) {
        if (i == 0)
            return 32;
        int n = 0;
        for (int shift = 16; shift > 0; shift >>= 1) {
            int upper = i >>> shift;
            if (upper == 0)
                n += shift;
            else
                i = upper;
        }
        return n;
    }

    /**
     * Writes source shifted left into result[offset..offset+count-1] and returns the bits pushed
     * out of the top word. shift must lie between 1 and 31, because Java masks shift distances to
     * five bits.
     */
    public static int shiftLeftInto(int[] result, int offset, int[] source, int count, int shift) {
        int complement = 32 - shift;
        int current = source[--count];
        int prev = current;
        int head = current >>> complement;
        offset++;
        while (--count >= 0) {
            current = source[count];
            result[offset+count] = (prev << shift) | (current >>> complement);
            prev = current;
        }
        result[offset+count] = prev << shift;
        return head;
    }

    /**
     * Writes result[0..length-1] and returns the bits dropped from the bottom word, aligned to the
     * top.
     */
    public static int shiftRightInto(int[] result, int[] source, int offset, int length, int shift) {
        int complement = 32 - shift;
        int l = 0;
        int current = source[offset];
        int prev = current;
        int tail = current << complement;
        for (l = 1; l < length; l++) {
            current = source[l+offset];
            result[l-1] = (prev >>> shift) | (current << complement);
            prev = current;
        }
        result[l-1] = prev >>> shift;
        return tail;
    }

    public static void copyShifted(int[] result, int[] source, int offset, int length, int shift) {
        // Zero is copied directly because a complement of 32 would act as a shift of 0.
        if (shift > 0)
            shiftRightInto(result, source, offset, length, shift);
        else {
            for (int l = 0; l < length; l++)
                result[l] = source[l+offset];
        }
    }

    /**
     * Returns the remainder in the high 32 bits and the quotient in the low 32, so the quotient
     * must fit in 32 bits; 10/3 returns (1<<32)+3. A negative l is divided as its unsigned value,
     * halved first and then given its last bit back.
     */
    public static long divideUnsigned(long l, int v) {
        long v0 = v &0xffffffffL;
        if (l >= 0) {
            long q = l/v0;
            return ((l%v0) << 32) + q;
        }
        long half = l>>>1;
        long q = half/v0;
        long r = half%v0;
        long dividend = (r << 1) | (l & 1);
        long quotient = (q << 1) + dividend/v0;
        return ((dividend%v0) << 32) + quotient;
    }

    /**
     * For k from at down to i, estimates a digit from front's top two words over rear's top word,
     * subtracts digit*rear, then adds rear back while the result borrowed. front[i..at] ends up
     * holding the digits and front[0..i-1] the remainder.
     */
    public static void knuthDivideRow(int[] front, int at, int[] rear, int i) {
        int k = at;
        do {
            long product;
            int sub;
            int x;
            // Equal top words would give an estimate wider than 32 bits, so the maximum digit
            // 0xFFFFFFFF is used instead.
            if (front[k] == rear[i-1])
                x = -1;
            else {
                product = ((long)front[k] << 32) + (front[k-1]&0xffffffffL);
                x = (int)divideUnsigned(product, rear[i-1]);
            }

            if (x != 0) {

                sub = multiplySubtractRow(front, k-i, rear, i, x);
                product = (front[k]&0xffffffffL) - (sub&0xffffffffL);
                while (product != 0) {
                    x--;
                    long overflow = 0;
                    for (int j = 0; j < i; j++) {
                        overflow  += (front[k-i+j]&0xffffffffL) + (rear[j]&0xffffffffL);
                        front[k-i+j] = (int)overflow;
                        overflow >>>= 32;
                    }
                    product = overflow - 1;
                }
            }
            front[k] = x;
        } while (--k >= i);
    }

    /**
     * Subtracts digit*multiplier from buffer[length..] and returns the high word for the caller to
     * compare with the word above. alen must be at least 1.
     */
    public static int multiplySubtractRow(int[] buffer, int length, int[] multiplier, int alen, int digit) {
        int diff;
        long digitVal = digit & 0xffffffffL;
        int x = 0;
        int y = 0;
        do {
            long product = (multiplier[y]&0xffffffffL) * digitVal;
            int next = (int)product;
            int lo = next + x;
            int hi = (int)(product >> 32) + (((lo^0x80000000) < (x^0x80000000))?1:0);

            diff = buffer[length+y];
            lo = diff - lo;
            hi += ((lo^0x80000000) > (diff^0x80000000))?1:0;
            buffer[length+y] = lo;
            x = hi;
            y++;
        } while (y < alen);
        return x;
    }


    public static int bitLengthOfInt(int i) {
        return 32 - numberOfLeadingZeros(i);
    }

    /**
     * length must be at least 1. Two words with a top word of 1 give 32 + 1 = 33.
     */
    public static int bitLengthOfArray(int[] source, int length) {
        int bitLen = 32*(length-1);
        bitLen += bitLengthOfInt(source[length-1]);
        return bitLen;
    }

    /**
     * array must hold a nonzero word, otherwise the scan runs past its end.
     */
    public static int lowestSetBitIndex(int array[]) {
        int offset = 0;
        while (array[offset] == 0)
            offset++;
        return  32*offset + trailingZeroBits(array[offset]);
    }

    /**
     * 24 (binary 11000) keeps its low nibble, then sheds two bits and then one, giving 3.
     */
    public static int trailingZeroBits(int i) {
        int n = 0;
        while ((i & 0xF) == 0) {
            n += 4;
            i >>= 4;
        }
        if ((i & 0x3) == 0) {
            n += 2;
            i >>= 2;
        }
        if ((i & 0x1) == 0)
            n++;
        return n;
    }

    /**
     * Returns the final borrow, 0 or 1. u wraps to 0 when lesser[i] is 0xFFFFFFFF and the borrow
     * is 1, which the first compare counts as a borrow.
     */
    public static int subtractArrays(int[] destination, int[] greater, int[] lesser, int len)
    {
        int subtrahend = 0;
        for (int i = 0; i < len; ++i)
        {
            int m = greater[i];
            int u = lesser[i] + subtrahend;
            int overflow = ((u^0x80000000)<(subtrahend^0x80000000))?1:0;
            int diff = m - u;
            subtrahend = overflow + ((diff^0x80000000)>(m^0x80000000)?1:0);
            destination[i] = diff;
        }
        return subtrahend;
    }
}
