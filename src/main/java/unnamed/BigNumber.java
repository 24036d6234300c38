/*
 * Implements unsigned arbitrary-precision integers held either packed as one 32-bit value in
 * length (digits null) or as little-endian 32-bit words in digits, with the values 0..8 shared
 * from a cache. Static helpers work on raw word arrays: single-word and schoolbook multiplication,
 * bit shifts, unsigned 64-by-32 division, word-wise long division and subtraction. modPow reduces
 * the base with divide and normalizes the modulus so its top bit is set. It then runs
 * right-to-left square-and-multiply through montgomeryStep, or hands a one-word modulus to
 * modPowSmall. modInverse runs an extended Euclidean loop on the same helpers, and the shared
 * running flag lets another thread stop modPow.
 */
package unnamed;

import java.util.Random;

final class BigNumber {

    // Holds the value itself when digits is null, otherwise the number of used words in digits.
    transient int length;
    /**
     * Little-endian words read as unsigned, so digits[0] is least significant; the array can be
     * longer than length (divide returns its scratch array), so only the first length words count.
     */
    transient int[] digits;

    /**
     * The 54 primes below 256, in increasing order.
     */
    static final int[] SMALL_PRIMES = {
        2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71,
        73, 79, 83, 89, 97, 101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151,
        157, 163, 167, 173, 179, 181, 191, 193, 197, 199, 211, 223, 227, 229, 233,
        239, 241, 251
    };
    /**
     * Checked by modPow before, during and after the exponent loop; volatile so a false written by
     * another thread is seen there.
     */
    static volatile boolean running = true;
    // Shared instances for the values 0..8.
    private static final BigNumber[] CACHE = new BigNumber[9];

    static {
        int i;
        // Counts down from 8 to 0, filling every slot so fromInt, fromLong and multiply can return
        // these shared instances.
        for (i = 9; --i >= 0; ) {
            CACHE[i] = new BigNumber(i);
        }
    }

    /**
     * Writes src[0..srcIdx) times one unsigned word into dst and returns the final carry word,
     * which the caller stores above the product.
     */
    private static int multiplyWord(int[] dst, int[] src, int srcIdx, int multiplier) {
        long carry = 0;
        long mul = 0xFFFFFFFFL & multiplier;
        for (int i = 0; i < srcIdx; i++) {
            // Cannot overflow 64 bits: (2^32-1)^2 + (2^32-1) < 2^64, and >>> treats the long as
            // unsigned.
            carry += mul * (src[i] & 0xFFFFFFFFL);
            dst[i] = (int) carry;
            carry >>>= 32;
        }
        return (int) carry;
    }

    /**
     * Schoolbook product; dst must start zeroed over srcLen + mulLen words because each row adds
     * into it.
     */
    private static void multiplyRowsInto(int[] dst, int[] src, int srcLen, int[] multiplier, int mulLen) {
        for (int i = 0; i < mulLen; i++) {
            long carry = 0;
            long mul = 0xFFFFFFFFL & multiplier[i];
            for (int j = 0; j < srcLen; j++) {
                // The sum is at most (2^32-1)^2 + 2(2^32-1) = 2^64-1, so it fits as an unsigned
                // long even when the signed value turns negative.
                carry += mul * (0xFFFFFFFFL & src[j]) + (0xFFFFFFFFL & dst[i + j]);
                dst[i + j] = (int) carry;
                carry >>>= 32;
            }
            // Stored, not added: earlier rows reached index i + srcLen - 1 at most, so this slot
            // is still zero.
            dst[i + srcLen] = (int) carry;
        }
    }

    /**
     * Adds src times one word into dst in place and returns dst's new used length; dst must have
     * room for the carry ripple past srcLen.
     */
    private static int multiplyAddWord(int[] dst, int[] src, int dstLen, int srcLen, int multiplier) {
        long mul = 0xFFFFFFFFL & multiplier;
        long carry = 0;
        int i;
        for (i = 0; i < srcLen; i++) {
            carry += mul * (src[i] & 0xFFFFFFFFL) + (dst[i] & 0xFFFFFFFFL);
            dst[i] = (int) carry;
            carry >>>= 32;
        }

        // Carries ripple upward through dst until they die out; i then points one past the highest
        // word touched.
        while (carry != 0) {
            carry += dst[i] & 0xFFFFFFFFL;
            dst[i] = (int) carry;
            carry >>>= 32;
            i += 1;
        }
        // The result can only grow, so it is the larger of the touched length and the old length.
        return i > dstLen ? i : dstLen;
    }

    /**
     * Adds src times the words multiplier[idx2 .. idx2 + mulLen) into dst; modInverse uses it with
     * the quotient words that knuthEstimateDivide leaves in the upper part of v.
     */
    private static void multiplySubRows(int[] dst, int[] src, int srcIdx,
                                        int[] multiplier, int idx2, int mulLen) {
        long carry;
        long mul;
        int i;
        for (i = 0; i < mulLen; i++) {
            carry = 0;
            mul = 0xFFFFFFFFL & multiplier[idx2 + i];
            for (int j = 0; j < srcIdx; j++) {
                carry += mul * (0xFFFFFFFFL & src[j]) + (0xFFFFFFFFL & dst[i + j]);
                dst[i + j] = (int) carry;
                carry >>>= 32;
            }
            // Unlike multiplyRowsInto, the slot above each row may already hold data, so it is
            // added and any carry is rippled upward.
            carry += 0xFFFFFFFFL & dst[i + srcIdx];
            dst[i + srcIdx] = (int) carry;
            carry >>>= 32;
            if (carry > 0) {
                int j;
                // Words equal to 0xFFFFFFFF overflow to zero and pass the carry on; dst must have
                // a word above them to absorb it.
                for (j = i + srcIdx + 1; dst[j] == -1; j++) {
                    dst[j] = 0;
                }
                dst[j] += 1;
            }
        }
    }

    /**
     * Binary search over halves: for val = 1 the shifts 16, 8, 4, 2 each see zero and the shift by
     * 1 also does, giving 16+8+4+2+1 = 31.
     */
    private static int leadingZeros(int val) {
        int sh = 16;
        int numZeros;
        int x;
        if (val == 0) {
            return 32;
        }

        for (numZeros = 0; true; sh = sh >> 1) {
            x = val >>> sh;
            if (x == 0) {
                numZeros += sh;
            } else {
                val = x;
            }
            if (sh > 1) {
                continue;
            } else {
                break;
            }
        }
        return numZeros;
    }

    /**
     * Shifts srcIdx words left by count bits, returning the bits pushed out of the top word. count
     * must be 1..31, because Java masks a shift of 32 to 0. Writing from the top down makes it
     * valid with dst == src.
     */
    private static int shiftLeftBits(int[] dst, int dstIdx, int[] src, int srcIdx, int count) {
        int comp = 32 - count;
        int idx = srcIdx - 1;
        int byeBits = src[idx];
        int bits = byeBits >>> comp;
        while (--idx >= 0) {
            int nextbits = src[idx];
            dst[1 + idx] = (byeBits << count) | (nextbits >>> comp);
            byeBits = nextbits;
        }

        // The lowest word has no lower neighbour, so zeros fill its vacated bits.
        dst[1 + idx] = byeBits << count;
        return bits;
    }

    /**
     * Shifts len words starting at srcInts[srcIdx] right by count (1..31) bits into res[0..len)
     * and returns the dropped low bits in the top of an int. Writing upward from index 0 lets res
     * alias srcInts.
     */
    private static int shiftRightBits(int[] res, int[] srcInts, int srcIdx, int len, int count) {
        int comp = 32 - count;

        int idx = 1;
        int byeBits = srcInts[srcIdx];
        int bits = byeBits << comp;
        while (idx < len) {
            int nextbits = srcInts[srcIdx + idx];
            res[idx - 1] = (byeBits >>> count) | (nextbits << comp);
            byeBits = nextbits;
            idx += 1;
        }
        res[idx - 1] = byeBits >>> count;
        return bits;
    }

    /**
     * A zero count needs a plain copy, since shiftRightBits would shift a neighbour left by 32,
     * which Java treats as 0, and OR in the whole word.
     */
    private static void shiftRightInto(int[] dst, int[] src, int offset, int len, int count) {
        if (count > 0) {
            shiftRightBits(dst, src, offset, len, count);
        } else {
            for (int i = 0; i < len; i++) {
                dst[i] = src[i + offset];
            }
        }
    }

    // Unsigned division; returns the remainder in the high word and the quotient in the low word.
    private static long divRemLong(long d, int q) {
        // Below 2^63 the signed operators already give the unsigned answer.
        if (d >= 0) {
            long r = d / (q & 0xFFFFFFFFL);
            return ((d % (q & 0xFFFFFFFFL)) << 32) + r;
        } else {
            // d is at least 2^63 unsigned, so its upper 63 bits are divided first. The halved
            // quotient and remainder are then doubled, the dropped low bit is restored, and the
            // remainder is reduced once more.
            long qh = (d >>> 1) / (q & 0xFFFFFFFFL);
            long rh = (d >>> 1) % (q & 0xFFFFFFFFL);
            qh = qh << 1;
            rh = (rh << 1) | (d & 1);
            qh = qh + rh / (q & 0xFFFFFFFFL);
            rh = rh % (q & 0xFFFFFFFFL);
            return (rh << 32) + qh;
        }
    }

    // Long division of rrs by rhs; quotient words are stored from index len upwards, the remainder stays below.
    private static void knuthEstimateDivide(int[] rrs, int k, int[] rhs, int len) {
        // One quotient word per position, from k down to len; each step leaves the partial
        // remainder below rhs.
        do {
            int div;
            // When the top words match, the 64-by-32 quotient would not fit in 32 bits, so the
            // largest word, 0xFFFFFFFF, is tried instead.
            if (rrs[k] == rhs[len - 1]) {
                div = -1;
            } else {
                // The estimate uses the two top remainder words against the top divisor word, and
                // may come out too large but not too small.
                long rem = ((long) rrs[k] << 32) + (rrs[k - 1] & 0xFFFFFFFFL);
                div = (int) divRemLong(rem, rhs[len - 1]);
            }

            if (div != 0) {
                long mul = div & 0xFFFFFFFFL;
                int borrow = 0;
                int i = 0;
                do {
                    long prod = (rhs[i] & 0xFFFFFFFFL) * mul;
                    int sub = (int) prod + borrow;
                    // XOR with 0x80000000 turns a signed compare into an unsigned one; a sum
                    // smaller than an addend means it wrapped, which carries 1 into the high
                    // product word.
                    borrow = ((sub ^ 0x80000000) < (borrow ^ 0x80000000) ? 1 : 0) + (int) (prod >> 32);
                    int x = rrs[k - len + i];
                    int diff = x - sub;
                    if ((diff ^ 0x80000000) > (x ^ 0x80000000)) {
                        borrow++;
                    }
                    rrs[k - len + i] = diff;
                } while (++i < len);
                long carry;
                // rrs[k] minus the final borrow is nonzero when the estimate was too large. Each
                // pass lowers div by one and adds rhs back, stopping once the add-back carries out
                // of the top word, which cancels the excess.
                for (long rem = (rrs[k] & 0xFFFFFFFFL) - (borrow & 0xFFFFFFFFL); rem != 0; rem = carry - 1) {
                    div--;
                    carry = 0;
                    for (int j = 0; j < len; j++) {
                        carry += ((rrs[k - len + j] & 0xFFFFFFFFL) + (rhs[j] & 0xFFFFFFFFL));
                        rrs[k - len + j] = (int) carry;
                        carry >>>= 32;
                    }
                }
            }
            // The quotient word replaces the remainder's top word, so the quotient ends up in
            // rrs[len..k] and the remainder in rrs[0..len).
            rrs[k] = div;
        } while (--k >= len);
    }

    /**
     * res = rrs - srcInts over len words, returning the final borrow. Each srcInts word is read
     * before res[i] is written, so res may be srcInts, as in modInverse.
     */
    private static int subtractArrays(int[] res, int[] rrs, int[] srcInts, int len) {
        int borrow = 0;
        for (int i = 0; i < len; i++) {
            int sub = srcInts[i];
            sub = (sub + borrow);
            int carry = (sub ^ 0x80000000) < (borrow ^ 0x80000000) ? 1 : 0;
            int x = rrs[i];
            int y = sub;
            int diff = x - y;
            borrow = carry + ((diff ^ 0x80000000) > (x ^ 0x80000000) ? 1 : 0);
            res[i] = diff;
        }
        return borrow;
    }

    private BigNumber() {
    }

    private BigNumber(int v) {
        length = v;
    }

    /**
     * Reads big-endian unsigned bytes. Leading zero bytes are skipped, and an all-zero array keeps
     * the zero packed form (length 0, digits null).
     */
    BigNumber(byte[] dest) {
        if (dest == null || dest.length <= 0) {
            throw new NumberFormatException();
        }
        int idx = 0;
        while (idx < dest.length && dest[idx] == 0) {
            idx++;
        }
        if (idx == dest.length) {
            return;
        }
        // Up to four significant bytes fit the packed form; four bytes with the top bit set become
        // a negative int that is still read as unsigned.
        if (dest.length - idx <= 4) {
            long storeVal = 0;
            while (idx < dest.length) {
                storeVal <<= 8;
                storeVal |= dest[idx] & 0xFF;
                idx++;
            }
            length = (int) storeVal;
        } else {
            // The word count rounds up. With 5 significant bytes, len is 2: the first byte alone
            // goes into digits[1] and the next four into digits[0].
            int count = dest.length - idx;
            int len = count / 4 + (0 == count % 4 ? 0 : 1);
            length = len;
            digits = new int[length];
            int storeVal = 0;
            for (int offs = 0; offs < count % 4; offs++) {
                storeVal <<= 8;
                storeVal |= dest[idx] & 0xFF;
                idx++;
            }

            if (0 != count % 4) {
                len--;
                digits[len] = storeVal;
            }

            // Each later group of four bytes makes one full word, most significant byte first,
            // filling words downward.
            while (len > 0) {
                len--;
                int c = dest[idx] << 24;
                int c2 = (dest[idx + 1] & 0xFF) << 16;
                idx += 2;
                c |= c2;
                c2 = (dest[idx] & 0xFF) << 8;
                idx++;
                c |= c2;
                c |= dest[idx] & 0xFF;
                idx++;
                digits[len] = c;
            }
        }
    }

    /**
     * bitlen is used as a word count: that many words are allocated and all of them are filled
     * with random ints.
     */
    BigNumber(Random r, int bitlen) {
        length = bitlen;
        digits = new int[length];
        randomize(r);
    }

    final void randomize(Random source) {
        for (int size = digits.length, i = 0; i < size; i++) {
            digits[i] = source.nextInt();
        }
    }

    /**
     * Values 0..8 come from the cache, values below 2^32 are packed, and larger ones become two
     * words, low word first; negative longs take the two-word path too.
     */
    private static BigNumber fromLong(long v) {
        if (v >= 0 && v <= 8) {
            return CACHE[(int) v];
        }
        int h32 = (int) (v >>> 32);
        BigNumber b = new BigNumber();
        if (h32 == 0) {
            b.length = (int) v;
        } else {
            b.length = 2;
            b.digits = new int[2];
            b.digits[0] = (int) v;
            b.digits[1] = h32;
        }
        return b;
    }

    /**
     * A negative int is an unsigned value of at least 2^31, so it is packed in a new instance
     * rather than cached.
     */
    static BigNumber fromInt(int v) {
        if (v < 0 || v > 8) {
            return new BigNumber(v);
        } else {
            return CACHE[v];
        }
    }

    private boolean isZero() {
        if (length == 0) {
            return true;
        } else {
            return false;
        }
    }

    final boolean isOne() {
        if (length == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs the array form. Borrowing turns trailing zero words into 0xFFFFFFFF; if the top word
     * was 1 and the borrow reaches it, the used length shrinks by one. The result stays in array
     * form.
     */
    final BigNumber decrement() {
        BigNumber bg = new BigNumber();
        bg.digits = new int[length];
        int x = 0;
        while (x < length && digits[x] == 0) {
            bg.digits[x++] = -1;
        }
        bg.digits[x] = digits[x] - 1;
        x += 1;
        if (x == length) {
            bg.length = digits[x - 1] == 1 ? length - 1 : length;
        } else {
            System.arraycopy(digits, x, bg.digits, x, length - x);
            bg.length = length;
        }
        return bg;
    }

    /**
     * Both operands must be in array form, since the lengths are used as word counts. The longer
     * one becomes the row source, so the outer loop runs over the shorter one.
     */
    static BigNumber multiply(BigNumber v1, BigNumber v2) {
        int v1len = v1.length;
        int v2len = v2.length;
        int[] val1 = v1.digits;
        int[] val2 = v2.digits;
        if (v1len < v2len) {
            int[] t1;
            int e1;

            e1 = v1len;
            v1len = v2len;
            v2len = e1;

            t1 = val1;
            val1 = val2;
            val2 = t1;
        }

        BigNumber nVal = new BigNumber();
        nVal.digits = new int[v1len + v2len];
        multiplyRowsInto(nVal.digits, val1, v1len, val2, v2len);
        nVal.length = v1len + v2len;

        BigNumber r = nVal;
        if (nVal.digits == null) {
            if (r.length < 0 || r.length > 8) {
                return r;
            } else {
                return CACHE[r.length];
            }
        }

        // The product of an a-word and a b-word number can use one word fewer than a + b, so zero
        // top words are trimmed.
        while (r.length > 0 && r.digits[r.length - 1] == 0) {
            r.length--;
        }

        // A one-word result goes to packed form, and 0..8 to the shared cache; a top-bit word
        // reads as negative and stays uncached.
        if (r.length <= 1) {
            r.length = r.digits[0];
            r.digits = null;
            if (r.length >= 0 && r.length <= 8) {
                r = CACHE[r.length];
            }
        }
        return r;
    }

    /**
     * Returns this modulo other, not the quotient. If this is in array form, other must be too.
     */
    private BigNumber divide(BigNumber other) {
        if (this.digits == null) {
            if (other.digits != null) {
                return this;
            }
            // Both packed: an unsigned 32-bit remainder. A packed this against an array other is
            // already smaller and is returned as is.
            return BigNumber.fromInt((int) ((long) (this.length & 0xFFFFFFFFL) % (long) (other.length & 0xFFFFFFFFL)));
        }

        int oLen = other.length;
        int tempLen = this.length;
        int[] temp = new int[tempLen + 2];
        System.arraycopy(this.digits, 0, temp, 0, tempLen);
        int[] sub1 = other.digits;
        int[] scratch = temp;
        int cp;
        // Longer wins. At equal length the words are compared unsigned from the top, so an equal
        // value gives remainder 0 and a smaller one is returned unchanged.
        if (tempLen > oLen) {
            cp = 1;
        } else if (tempLen < oLen) {
            cp = -1;
        } else {
            cp = 0;
            for (int i = tempLen - 1; i >= 0; i--) {
                int a = scratch[i];
                int b = sub1[i];
                if (a != b) {
                    cp = (a ^ 0x80000000) > (b ^ 0x80000000) ? 1 : -1;
                    break;
                }
            }
        }

        if (cp < 0) {
            return this;
        }
        if (cp == 0) {
            return CACHE[0];
        }
        int shift;
        // Shifts divisor and dividend left until the divisor's top bit is set, as
        // knuthEstimateDivide's estimate needs; the dividend's overflow bits go into the spare
        // word.
        if ((shift = leadingZeros(sub1[oLen - 1])) != 0) {
            sub1 = new int[oLen];
            shiftLeftBits(sub1, 0, other.digits, oLen, shift);
            int store = shiftLeftBits(temp, 0, temp, tempLen, shift);
            temp[tempLen] = store;
        }
        // Points k at the extra top word so the first quotient step has a zero high word above the
        // dividend.
        tempLen += 1;
        knuthEstimateDivide(temp, tempLen, sub1, oLen);
        // The remainder sits in temp[0..oLen) scaled by 2^shift, so it is shifted back down.
        if (shift != 0) {
            shiftRightInto(temp, temp, 0, oLen, shift);
        }

        // The quotient words above oLen are left in temp but lie outside ret's length.
        int tlen = oLen;
        while (tlen > 1 && temp[tlen - 1] == 0) {
            tlen--;
        }
        if (1 == tlen) {
            return BigNumber.fromInt(temp[0]);
        }
        BigNumber ret = new BigNumber();
        ret.length = tlen;
        ret.digits = temp;
        return ret;
    }

    /**
     * Folds the words from the top down, keeping s1 = (s1 * 2^32 + word) mod v; s1 < 2^32 so the
     * shift fits. For words {1, 1} and v = 3: s1 = 1, then (2^32 + 1) mod 3 = 2, so false. v = 0
     * throws ArithmeticException.
     */
    final boolean isDivisibleBy(int v) {
        long v2 = v & 0xFFFFFFFFL;
        long s1 = digits == null ? (length & 0xFFFFFFFFL) % v2 : 0;
        for (int idx = digits == null ? 0 : length; --idx >= 0; ) {
            long t1 = s1 << 32;
            t1 += digits[idx] & 0xFFFFFFFFL;
            s1 = t1 % v2;
        }
        if (0 == s1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Extended Euclid: v and z hold the remainder pair, starting with mod and this, and ov and yp
     * the cofactor magnitudes, starting with 0 and 1. For this = 3, mod = 7: 7 mod 3 = 1 with
     * quotient 2 makes ov = 2, the swap brings z = 1 and yp = 2, and aum = 0 gives 7 - 2 = 5,
     * since 3 * 5 = 15 ≡ 1.
     */
    final BigNumber modInverse(BigNumber mod) {
        int numLen = digits == null ? 1 : length;
        int modLen = mod.digits == null ? 1 : mod.length;
        int prod;

        int[] v = new int[modLen + 1];
        int[] z = new int[numLen + 1];

        if (digits != null) {
            System.arraycopy(digits, 0, z, 0, numLen);
        } else {
            z[0] = length;
        }
        if (mod.digits != null) {
            System.arraycopy(mod.digits, 0, v, 0, modLen);
        } else {
            v[0] = mod.length;
        }

        int ypLen = 1;
        int ovLen = 1;
        int[] ov = new int[modLen + 1];
        int[] yp = new int[modLen + 1];
        yp[0] = 1;
        // The cofactor's sign alternates each step, so the loop tracks magnitudes and this parity
        // flag.
        int aum = 1;

        while (true) {
            if (numLen == 1 && z[0] == 0) {
                throw new ArithmeticException("not invertible");
            }
            // z is now 1, so yp times this is congruent to ±1; with aum 0 the sign is negative and
            // mod - yp gives the positive inverse.
            if (numLen == 1 && z[0] == 1) {
                int[] res = yp;
                int resLen = ypLen;
                if (aum == 0) {
                    resLen = mod.digits == null ? 1 : mod.length;
                    if (mod.digits == null) {
                        res[0] = mod.length - res[0];
                    } else {
                        subtractArrays(res, mod.digits, res, resLen);
                    }
                    while (resLen > 1 && res[resLen - 1] == 0) {
                        resLen--;
                    }
                }
                if (resLen == 1) {
                    return BigNumber.fromInt(res[0]);
                }
                BigNumber ret = new BigNumber();
                ret.digits = new int[resLen];
                ret.length = resLen;
                System.arraycopy(res, 0, ret.digits, 0, resLen);
                return ret;
            }

            // A one-word modulus divides directly with 64-bit longs, and the quotient word is
            // multiplied into ov.
            if (modLen == 1) {
                long uu = v[0] & 0xFFFFFFFFL;
                long z0 = z[0] & 0xFFFFFFFFL;
                v[0] = (int) (uu % z0);
                long k = (uu / z0);
                prod = multiplyAddWord(ov, yp, ovLen, ypLen, (int) k);
            } else {
                // Clears the extra top word that knuthEstimateDivide takes as its starting high
                // word; the quotient lands in v[numLen..modLen] and the remainder below.
                v[modLen] = 0;
                knuthEstimateDivide(v, modLen, z, numLen);
                // Adds yp times every quotient word into ov; the length bound covers yp's words
                // plus the quotient's words.
                multiplySubRows(ov, yp, ypLen, v, numLen, modLen - numLen + 1);
                prod = ypLen + modLen - numLen + 1;
                while (prod > 1 && ov[prod - 1] == 0) {
                    prod--;
                }

                // The remainder is shorter than the divisor, so its length starts at numLen and is
                // trimmed.
                modLen = numLen;
                while (modLen > 1 && v[modLen - 1] == 0) {
                    modLen--;
                }
            }

            // Swaps roles so the old divisor becomes the new dividend and the updated cofactor
            // becomes yp, then flips the sign parity.
            aum = (aum == 0) ? 1 : 0;
            int tLen = modLen;
            modLen = numLen;
            numLen = tLen;
            ovLen = ypLen;
            ypLen = prod;
            int[] t = v;
            v = z;
            z = t;
            int[] t2 = ov;
            ov = yp;
            yp = t2;
        }
    }

    /**
     * modulus is one unsigned word. Keeping every value below it keeps each product below 2^64.
     */
    private BigNumber modPowSmall(BigNumber exp, int modulus) {
        long m = 0xFFFFFFFFL & modulus;
        long t1;

        if (digits == null) {
            t1 = (long) (length & 0xFFFFFFFFL) % m;
        } else {
            int i = length - 1;
            long x;
            // A top word already below m is the starting remainder, which saves one division. Each
            // later step divides (rem << 32 | word), and the quotient fits because rem < m.
            if ((digits[i] & 0xFFFFFFFFL) < m) {
                x = (long) digits[i];
                i -= 1;
                x = x << 32;
            } else {
                x = 0;
            }
            for (; i >= 0; i--) {
                long t = x & 0xFFFFFFFF00000000L;
                t = t | ((long) digits[i] & 0xFFFFFFFFL);
                x = divRemLong(t, modulus);
            }
            t1 = (x >>> 32);
        }

        // y and t1 are below 2^32, so y * t1 can exceed 2^63 and go negative; divRemLong treats
        // that as unsigned.
        long y = 1;
        int z;
        if (exp.digits == null) {
            z = exp.length;
            while (z != 0) {
                if (0 != (z & 1)) {
                    y = divRemLong(y * t1, modulus) >>> 32;
                }
                t1 = divRemLong(t1 * t1, modulus) >>> 32;
                z = z >>> 1;
            }
        } else {
            int[] zd = exp.digits;
            z = exp.length;
            while (z > 0 && 0 == zd[z - 1]) {
                z--;
            }

            // All 32 bits of each word are used, including zero bits above the top one; those only
            // add squarings and leave y unchanged.
            for (int i = 0; i < z; i++) {
                int w = zd[i];
                for (int bitNdx = 0; bitNdx < 32; bitNdx++) {
                    if (0 != (w & 1)) {
                        y = divRemLong(y * t1, modulus) >>> 32;
                    }
                    t1 = divRemLong(t1 * t1, modulus) >>> 32;
                    w = w >>> 1;
                }
            }
        }
        return fromLong(y);
    }

    // Multiplies rra by r2, reduces the product by the normalized modulus a1 and stores it back in rra.
    private static int montgomeryStep(int[] rra, int rrLen, int[] r2, int bLen,
                                      int[] temp, int[] a1, int aLen, int n2) {
        int tempLen = rrLen + bLen;
        if (rrLen == 1) {
            temp[bLen] = multiplyWord(temp, r2, bLen, rra[0]);
        } else if (bLen == 1) {
            temp[rrLen] = multiplyWord(temp, rra, rrLen, r2[0]);
        } else {
            // multiplyRowsInto adds into temp, so leftovers from the previous call must be
            // cleared; the one-word branches overwrite instead.
            for (int i = 0; i < temp.length; i++) {
                temp[i] = 0;
            }
            multiplyRowsInto(temp, r2, bLen, rra, rrLen);
        }
        while (tempLen > 1 && temp[tempLen - 1] == 0) {
            tempLen--;
        }

        // Brings the product to the same scale as the normalized modulus, with the overflow word
        // stored just above it.
        if (n2 != 0) {
            temp[tempLen] = shiftLeftBits(temp, 0, temp, tempLen, n2);
        } else {
            temp[tempLen] = 0;
        }

        // A product of at most aLen - 1 words stays below the modulus, whose top word is nonzero,
        // so it is copied back unreduced and unscaled.
        if (++tempLen <= aLen) {
            if (n2 == 0) {
                System.arraycopy(temp, 0, rra, 0, tempLen);
            } else {
                shiftRightBits(rra, temp, 0, tempLen, n2);
            }
            if (rra[tempLen - 1] == 0) {
                return tempLen - 1;
            } else {
                return tempLen;
            }
        } else {
            // Divides from the overflow word down; the remainder left in temp[0..aLen) is trimmed
            // and shifted back by n2.
            knuthEstimateDivide(temp, tempLen - 1, a1, aLen);
            int resLen;
            for (resLen = aLen; resLen > 1 && temp[resLen - 1] == 0; resLen--) {
            }
            if (n2 == 0) {
                System.arraycopy(temp, 0, rra, 0, resLen);
            } else {
                shiftRightBits(rra, temp, 0, resLen, n2);
                if (resLen > 1 && rra[resLen - 1] == 0) {
                    resLen -= 1;
                }
            }
            return resLen;
        }
    }

    /**
     * Right-to-left square-and-multiply: a1 collects the result and rra holds successive squares
     * of the reduced base. Throws InterruptedException when running is false, and an exponent of 1
     * or 0 is handled before any reduction.
     */
    final BigNumber modPow(BigNumber exp, BigNumber mod) throws java.lang.InterruptedException {
        if (!running) {
            throw new java.lang.InterruptedException();
        }
        if (mod.isZero()) {
            throw new ArithmeticException("non-positive modulo");
        }
        if (exp.isOne()) {
            return this.divide(mod);
        }
        if (exp.isZero()) {
            return BigNumber.CACHE[1];
        }
        BigNumber r = this;
        if (mod.digits == null) {
            return r.modPowSmall(exp, mod.length);
        }

        int[] n1;
        int n2;

        r = r.divide(mod);
        // The modulus is normalized once here, and every montgomeryStep relies on the same shift
        // n2.
        if ((n2 = BigNumber.leadingZeros(mod.digits[mod.length - 1])) == 0) {
            n1 = mod.digits;
        } else {
            n1 = new int[mod.length];
            shiftLeftBits(n1, 0, mod.digits, mod.length, n2);
        }
        int aLen = 1;
        int[] a1 = new int[mod.length];
        a1[0] = 1;
        int[] rra = new int[mod.length];
        int rrLen;
        if (r.digits == null) {
            rrLen = 1;
            rra[0] = r.length;
        } else {
            rrLen = r.length;
            System.arraycopy(r.digits, 0, rra, 0, rrLen);
        }
        // Scratch for a product of up to 2 * mod.length words plus the overflow word from the left
        // shift.
        int[] r2 = new int[(mod.length << 1) + 1];
        int[] expDigits = exp.digits;
        int expLen = (expDigits == null ? 1 : exp.length) - 1;
        // Every word below the top one contributes exactly 32 bits.
        for (int i = 0; i < expLen; i += 1) {
            int expWord = expDigits[i];
            if (!running) {
                throw new java.lang.InterruptedException();
            }
            for (int bitNdx = 0; bitNdx < 32; bitNdx++) {
                if (0 != (expWord & 1)) {
                    aLen = BigNumber.montgomeryStep(a1, aLen, rra, rrLen, r2, n1, mod.length, n2);
                }
                rrLen = BigNumber.montgomeryStep(rra, rrLen, rra, rrLen, r2, n1, mod.length, n2);
                expWord = expWord >>> 1;
            }
            // A 1 ms sleep per exponent word; if the thread is interrupted, the
            // InterruptedException goes to the caller.
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                throw ex;
            }
        }
        if (!running) {
            throw new java.lang.InterruptedException();
        }
        // The top word is processed only until its bits run out, and the last squaring is skipped.
        // For exponent 5 (binary 101): a = r, square to r^2, square to r^4, then a = r^5, and no
        // squaring follows.
        int expWord = expDigits == null ? exp.length : expDigits[expLen];
        do {
            if (0 != (expWord & 1)) {
                aLen = BigNumber.montgomeryStep(a1, aLen, rra, rrLen, r2, n1, mod.length, n2);
            }
            expWord = expWord >>> 1;
            if (expWord != 0) {
                rrLen = BigNumber.montgomeryStep(rra, rrLen, rra, rrLen, r2, n1, mod.length, n2);
            }
        } while (expWord != 0);
        if (aLen == 1) {
            return BigNumber.fromInt(a1[0]);
        }

        BigNumber ret = new BigNumber();
        ret.length = aLen;
        ret.digits = new int[aLen];
        System.arraycopy(a1, 0, ret.digits, 0, aLen);
        return ret;
    }

    /**
     * Needs the array form. shift >> 5 whole words are dropped and shift & 31 bits shifted; 37
     * gives one word and 5 bits. Vacated words are zeroed and a one-word result is packed.
     */
    final void shiftRightInPlace(int shift) {
        if (shift == 0) {
            return;
        }
        int offset = shift >> 5;
        shift = shift & 31;
        int tlen = length - offset;
        shiftRightInto(digits, digits, offset, tlen, shift);
        for (int i = tlen; i < length; i++) {
            digits[i] = 0;
        }
        length = tlen;
        while (length > 1 && digits[length - 1] == 0) {
            length--;
        }
        if (length == 1) {
            length = digits[0];
            digits = null;
        }
    }

    /**
     * Packed: the value itself; one word: that word; otherwise the sum of the lowest and highest
     * words.
     */
    public final int hashCode() {
        if (digits == null) {
            return length;
        }
        if (length == 1) {
            return digits[0];
        }
        return digits[0] + digits[length - 1];
    }

    /**
     * Packed 0 gives 0. In array form the top word's bits are added to 32 per lower word, so two
     * words with top word 1 give 33.
     */
    final int bitLength() {
        if (digits == null) {
            return 32 - leadingZeros(length);
        }
        int[] val = digits;
        int len = length;
        return 32 - leadingZeros(val[len - 1]) + (len - 1) * 32;
    }

    /**
     * Returns word i of either form, and 0 past the used length.
     */
    private int wordAt(int i) {
        if (digits == null) {
            return i == 0 ? length : 0;
        }
        return i < length ? digits[i] : 0;
    }

    /**
     * Always returns 64 big-endian bytes. Fifteen words fill bytes 63..4 four at a time, and the
     * sixteenth fills bytes 3..0, so words above index 15 are not written.
     */
    final byte[] toByteArray() {
        byte[] nval = new byte[64];
        int skip = 0;
        int nidx = nval.length;
        while (nidx > 4) {
            int x = wordAt(skip);
            skip++;
            for (int i = 4; i > 0; i--) {
                nidx -= 1;
                nval[nidx] = (byte) x;
                x = x >> 8;
            }
        }
        int x = wordAt(skip);
        while (nidx > 0) {
            nidx -= 1;
            nval[nidx] = (byte) x;
            x = x >> 8;
        }
        return nval;
    }

    /**
     * Mutates in place; on an instance from the shared cache this would change the value every
     * holder sees.
     */
    final void setLowBit() {
        if (digits == null) {
            length |= 1;
            return;
        }
        digits[0] |= 1;
    }

    /**
     * Compares the form, the length, then each word, so the same value held packed and as an array
     * compares unequal.
     */
    final boolean valueEquals(BigNumber other) {
        if (length != other.length || (digits == null) != (other.digits == null)) {
            return false;
        } else if (digits != null) {
            for (int i = 0; i < length; i++) {
                if (digits[i] != other.digits[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sets bit 31 of the top word, or of the packed value, in place.
     */
    final void setHighBit(int high) {
        if (digits == null) {
            length |= -2147483648;
        } else {
            digits[length - 1] |= -2147483648;
        }
    }
}
