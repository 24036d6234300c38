/*
 * Checks the device signer against the standard Java crypto API. One test verifies a signature
 * made from stored key bytes; the other checks that clearState interrupts key generation.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.junit.Test;

/** The device key: its X-Digital-Sign header is an MD5withRSA signature that the uploaded public key verifies. */
public class SignerTest {
    @Test
    public void storedKeySignsWhatItsPublicBlobVerifies() throws Exception {
        Signer signer = new Signer(null, RsaKeyPair.generate(512).toBytes());
        byte[] body = "<request><client terminal=\"7\"/>Привет</request>".getBytes("UTF-8");

        // The public blob is Base64 of an X.509 key encoding, which KeyFactory can read directly.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(signer.getPublicKeyBlob())));
        Signature check = Signature.getInstance("MD5withRSA");
        check.initVerify(key);
        check.update(body);
        // sign returns Base64 text, so it is decoded before the check.
        assertTrue(check.verify(Base64.getDecoder().decode(signer.sign(body))));
    }

    @Test
    public void clearStateStopsKeyGeneration() {
        Signer.clearState();
        try {
            RsaKeyPair.generate(512);
            fail("generation went on after clearState");
        } catch (InterruptedException expected) {
        } finally {
            // Puts BigNumber.running back to true so later tests can generate keys.
            BigNumber.running = true;
        }
    }
}
