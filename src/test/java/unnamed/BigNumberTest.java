/*
 * Builds the same numbers as BigInteger and as BigNumber, converting back and forth, and checks
 * that product, modular power, inverse, decrement and divisibility agree.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Random;

import org.junit.Test;

/** The RSA math that signs requests, checked against java.math.BigInteger on 512-bit numbers (its byte form is 64 bytes). */
public class BigNumberTest {
    private static BigNumber of(BigInteger v) {
        byte[] b = v.toByteArray();
        // Every array handed to BigNumber starts with a zero byte. toByteArray adds one only when
        // the top bit is set, so it is added here otherwise.
        if (b[0] != 0) {
            byte[] t = new byte[b.length + 1];
            System.arraycopy(b, 0, t, 1, b.length);
            b = t;
        }
        return new BigNumber(b);
    }

    private static BigInteger big(BigNumber v) {
        return new BigInteger(1, v.toByteArray());
    }

    @Test
    public void productPowerAndInverseMatchBigInteger() throws Exception {
        // A fixed seed gives the same primes every run. The 500-bit message stays below n, which
        // has 511 or 512 bits.
        Random r = new Random(7);
        BigInteger p = BigInteger.probablePrime(256, r);
        BigInteger q = BigInteger.probablePrime(256, r);
        BigInteger n = p.multiply(q);
        BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
        BigInteger e = BigInteger.valueOf(65537);
        BigInteger m = new BigInteger(500, r);

        assertEquals(n, big(BigNumber.multiply(of(p), of(q))));
        assertEquals(m.modPow(e, n), big(of(m).modPow(of(e), of(n))));
        assertEquals(e.modInverse(phi), big(of(e).modInverse(of(phi))));
        assertEquals(n.subtract(BigInteger.ONE), big(of(n).decrement()));
        assertTrue(of(n.multiply(e)).isDivisibleBy(65537));
        // 65537 is prime and neither 256-bit prime equals it, so n cannot be a multiple of it.
        assertTrue(!of(n).isDivisibleBy(65537));
    }
}
