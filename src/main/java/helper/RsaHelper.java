/*
 * Loads the gateway's public key from Base64 text and encrypts a string with it as one RSA block;
 * loadPublicKey is static, so only encryption needs an instance.
 */
package helper;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts card data for the gateway with its RSA public key (RSA/ECB/PKCS1Padding, UTF-8 text).
 */
public class RsaHelper {

    /**
     * keyText is the Base64 text of an X.509 encoded public key.
     */
    public static PublicKey loadPublicKey(String keyText) throws GeneralSecurityException {
        byte[] encoded = Base64.decode(keyText, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    public byte[] RSAEncrypt(String plain, PublicKey key) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 padding leaves the key size in bytes minus 11 for the text: a 2048-bit key takes
        // at most 245 UTF-8 bytes, and longer input makes doFinal throw.
        return cipher.doFinal(plain.getBytes("UTF-8"));
    }
}
