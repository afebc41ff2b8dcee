package ru.lorvimex.tds.sdk.transaction;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.crypto.impl.AAD;
import com.nimbusds.jose.crypto.impl.AESCBC;
import com.nimbusds.jose.crypto.impl.AuthenticatedCipherText;
import com.nimbusds.jose.crypto.impl.DirectCryptoProvider;
import com.nimbusds.jose.util.Base64URL;

import javax.crypto.spec.SecretKeySpec;

/**
 * JWE encrypter for alg dir and A128CBC-HS256 with the key as given. The IV is made from the
 * message counter, so each message of a session gets its own IV.
 */
public class ContentEncrypter extends DirectCryptoProvider implements JWEEncrypter {

    public final byte counter;

    public ContentEncrypter(byte[] key, byte counter) throws JOSEException {
        super(new SecretKeySpec(key, "AES"));
        this.counter = counter;
    }

    @Override
    public JWECryptoParts encrypt(JWEHeader header, byte[] clearText) throws JOSEException {
        byte[] iv = new byte[16];
        iv[15] = counter;
        AuthenticatedCipherText cipherText = AESCBC.encryptAuthenticated(getKey(), iv, clearText, AAD.compute(header),
                getJCAContext().getContentEncryptionProvider(), getJCAContext().getMACProvider());
        return new JWECryptoParts(header, null, Base64URL.encode(iv),
                Base64URL.encode(cipherText.getCipherText()), Base64URL.encode(cipherText.getAuthenticationTag()));
    }
}
