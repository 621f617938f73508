// Stand-in for the closed native library VelsaRenEncry behind com.velsaren.encrylib.EncrylibInterface
// (its package must be instrumented; Robolectric then skips System.loadLibrary): a Robolectric shadow of
// its one native, which encrypts ID-card data with a key. The stand-in's own cipher: AES/ECB/PKCS5Padding
// under the MD5 digest of the key.
package standin;

import com.velsaren.encrylib.EncrylibInterface;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EncrylibInterface.class)
public class EncryLibrary {

    @Implementation
    protected byte[] Id2DataEncryInn(byte[] bufDIDSKey, byte[] bufData) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(bufDIDSKey), "AES"));
        return aes.doFinal(bufData);
    }
}
