/*
 * Generates, stores and uses a 512-bit RSA key for raw private-key exponentiation. generate draws
 * random candidates, screens them with isProbablePrime (trial division by a small-prime table
 * followed by Miller-Rabin rounds), and builds the key from the modulus and the inverse of
 * publicExponent modulo (p-1)(q-1). Despite the names, primeP holds the modulus and primeQ the
 * private exponent. toBytes and fromBytes store the two as 64-byte halves, and sign raises a
 * message to primeQ modulo primeP.
 */
package unnamed;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

public final class RsaKeyPair {
    /**
     * Length of primeP in whole bytes, keyBits / 8, which is 64 for a 512-bit modulus.
     */
    final int keyBytes;
    BigNumber primeP;
    BigNumber primeQ;
    private int keyBits;

    private static final int smallPrimeCount;
    /**
     * Filled on demand by initSmallPrimes and set back to null once generate finds a key, so each
     * generate call rebuilds it.
     */
    private static BigNumber[] smallPrimes;

    private static byte[] publicExponentBytes = new byte[] {0, 1, 0, 1};
    private static BigNumber publicExponent = new BigNumber(publicExponentBytes);
    private static byte[] encodedHeader = new byte[] {
        48, 92, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0,
        3, 75, 0, 48, 72, 2, 65, 0};
    static final byte[] publicKeyHeader = encodedHeader;
    private static final BigNumber two;

    private static void initSmallPrimes() {
        if (smallPrimes != null) {
            return;
        }
        smallPrimes = new BigNumber[smallPrimeCount];
        smallPrimes[0] = two;
        for (int i = 0; i < smallPrimeCount; i++) {
            smallPrimes[i] = BigNumber.fromInt(BigNumber.SMALL_PRIMES[i]);
        }
    }

    static {
        two = BigNumber.fromInt(2);
        smallPrimeCount = 54;
    }

    /**
     * Returns false as soon as a check proves bignum composite. n - 1 is written as 2^s times an
     * odd d: bignum5 ends up as d and factorTwos as s, and the low three bits of n - 1 decide how
     * s is found.
     */
    private static boolean isProbablePrime(BigNumber bignum) throws InterruptedException {
        for (int i = 1; i < smallPrimeCount; i++) {
            if (bignum.isDivisibleBy(BigNumber.SMALL_PRIMES[i])) {
                return false;
            }
        }
        BigNumber bignum2 = bignum;
        BigNumber bignum3 = bignum.decrement();
        BigNumber bignum4 = bignum2.decrement();
        BigNumber bignum5 = bignum4;
        int i = 1;
        int factorTwos = (bignum4.digits != null ? bignum5.digits[0] : bignum5.length) & 7;
        // Three or more trailing zeros: bignum5 becomes (n-1)/4, and 2 raised to it mod n must be
        // 1 or n - 1, else n is composite; a result of 1 starts the witness loop at index 0.
        if (factorTwos == 0) {
            bignum5.shiftRightInPlace(2);
            BigNumber bignum6 = two.modPow(bignum5, bignum2);
            if (bignum6.isOne()) {
                i = 0;
            } else if (!bignum6.valueEquals(bignum3)) {
                return false;
            }

            // strip the remaining trailing zero bits of n - 1
            int[] digits = bignum5.digits;
            int i1 = 0;
            while (true) {
                // Counts the word's trailing zero bits in steps of four, two and one; a word
                // ending in binary 1000 gives j1 = 3, and adding the 2 bits already removed gives
                // s.
                if (digits[i1] != 0) {
                    int j1 = i1 * 32;
                    int factor = digits[i1];
                    for (; (factor & 15) == 0; factor >>= 4) {
                        j1 += 4;
                    }

                    if ((factor & 3) == 0) {
                        factor >>= 2;
                        j1 += 2;
                    }

                    if ((factor & 1) == 0) {
                        j1++;
                    }
                    bignum5.shiftRightInPlace(j1);
                    factorTwos = j1 + 2;
                    break;
                }
                i1++;
            }
        } else {
            // One or two trailing zeros: 2 to the (n-1)/2 mod n must be 1 when the low bits are
            // 110 and n - 1 otherwise. For n = 13, n - 1 is binary 1100, giving 4; 2^6 mod 13 = 12
            // = n - 1 passes, and one more shift leaves d = 3 with s = 2.
            bignum5.shiftRightInPlace(1);
            BigNumber bignum8 = two.modPow(bignum5, bignum2);
            if (factorTwos == 6) {
                if (!bignum8.isOne()) {
                    return false;
                }
                factorTwos = 1;
            } else {
                if (!bignum8.valueEquals(bignum3)) {
                    return false;
                }
                if (factorTwos != 4) {
                    factorTwos = 1;
                } else {
                    factorTwos = 2;
                    bignum5.shiftRightInPlace(1);
                }
            }
        }

        // Miller-Rabin rounds with the first small primes as witnesses
        for (int k = i; k < 13; k++) {
            // Each witness raised to d passes at 1 or n - 1; otherwise it is squared up to s - 1
            // times, and reaching 1 first or never reaching n - 1 proves n composite.
            BigNumber bignum9 = smallPrimes[k].modPow(bignum5, bignum2);
            if (bignum9.isOne() || bignum9.valueEquals(bignum3)) {
                continue;
            }
            int i2;
            for (i2 = 0; i2 < factorTwos - 1 && !(bignum9 = bignum9.modPow(two, bignum2)).valueEquals(bignum3); i2++) {
                if (bignum9.isOne()) {
                    return false;
                }
            }
            if (i2 == factorTwos - 1) {
                return false;
            }
        }

        return true;
    }

    /**
     * keyBits comes from the first argument, which generate passes as the modulus.
     */
    private RsaKeyPair(BigNumber primeP, BigNumber primeQ) {
        this.primeP = primeP;
        this.primeQ = primeQ;
        keyBits = this.primeP.bitLength();
        keyBytes = keyBits / 8;
    }

    /**
     * Needs at least 128 bytes; bs[0..63] become primeP and bs[64..127] primeQ, each behind a zero
     * byte in slice[0].
     */
    public static RsaKeyPair fromBytes(byte[] bs, int offset, int length) throws IOException {
        if (bs.length < 128) {
            throw new IOException("Bad key size!!!");
        }
        byte[] slice = new byte[65];
        System.arraycopy(bs, 0, slice, 1, 64);
        BigNumber p = new BigNumber(slice);
        System.arraycopy(bs, 64, slice, 1, 64);
        BigNumber q = new BigNumber(slice);
        return new RsaKeyPair(p, q);
    }

    /** The inverse of fromBytes: the 64-byte modulus, then the 64-byte private exponent. */
    public byte[] toBytes() {
        byte[] bs = new byte[128];
        System.arraycopy(primeP.toByteArray(), 0, bs, 0, 64);
        System.arraycopy(primeQ.toByteArray(), 0, bs, 64, 64);
        return bs;
    }

    /**
     * Returns the modulus, since primeP holds n.
     */
    public byte[] getModulusBytes() {
        return primeP.toByteArray();
    }

    /** Raw RSA with the private key: the padded message to the power d, mod n, as 64 bytes. */
    public byte[] sign(byte[] message) throws InterruptedException {
        byte[] positive = new byte[message.length + 1];
        System.arraycopy(message, 0, positive, 1, message.length);
        return new BigNumber(positive).modPow(primeQ, primeP).toByteArray();
    }

    /**
     * p is redrawn until it passes the bit settings, is not divisible by 65537 and passes
     * isProbablePrime. q is then redrawn until n = p·q is exactly 512 bits and q passes the same
     * checks; the length test runs before the costlier primality test.
     */
    static RsaKeyPair generate(int keySize) throws InterruptedException {
        Random random = new SecureRandom();
        initSmallPrimes();
        BigNumber p = new BigNumber(random, 8);
        while (true) {
            p.setLowBit();
            p.setHighBit(Integer.MIN_VALUE);
            if (!p.isDivisibleBy(65537) && isProbablePrime(p)) {
                break;
            } 
            p.randomize(random);
            Signer.pause();
        }

        BigNumber q = new BigNumber(random, 8);
        while (true) {
            q.setLowBit();
            q.setHighBit(Integer.MIN_VALUE);
            BigNumber n = BigNumber.multiply(p, q);
            if (n.bitLength() == 512 && isProbablePrime(q) && !q.isDivisibleBy(65537)) {
                // Drops the table once a key is found; the next generate call rebuilds it through
                // initSmallPrimes.
                smallPrimes = null;
                System.gc();
                BigNumber phi = BigNumber.multiply(p.decrement(), q.decrement());
                BigNumber privateExponent = publicExponent.modInverse(phi);
                // Passed as (modulus, private exponent), so primeP is n and primeQ is d.
                return new RsaKeyPair(n, privateExponent);
            }
            q.randomize(random);
            Signer.pause();
        }
    }

}
