// Stand-in for the native library "VelsaRenEncry" behind com.velsaren.encrylib.EncrylibInterface (closed
// outside code): under Robolectric, the Android host here, this shadow of its one native method encrypts for
// real and reversibly, AES (ECB, PKCS#5 padding) keyed by the MD5 of the key. Registered in
// src/test/resources/robolectric.properties.
package standin;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.velsaren.encrylib.EncrylibInterface")
public class ShadowEncrylibInterface {

    @Implementation
    protected byte[] Id2DataEncryInn(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key), "AES"));
        return cipher.doFinal(data);
    }
}
