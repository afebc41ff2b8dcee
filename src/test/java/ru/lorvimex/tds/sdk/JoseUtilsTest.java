/*
 * Round-trips a message through JoseUtils' JWE encryption with a random 256-bit AES key. It checks
 * the key id in the header and the counter byte in the IV, and checks that a wrong key or a broken
 * compact form throws SDKRuntimeException.
 */
package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.evbeno.sdk.spec.SDKRuntimeException;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.util.Base64URL;

import org.junit.Test;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import ru.lorvimex.tds.sdk.crypto.JoseUtils;

public class JoseUtilsTest {

    static SecretKey key() {
        // 32 random bytes make a fresh 256-bit AES key on each call, so two calls give different
        // keys.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return new SecretKeySpec(bytes, "AES");
    }

    @Test
    public void encryptedMessageDecryptsWithTheSameKeyOnly() throws Exception {
        SecretKey key = key();
        String jwe = JoseUtils.encryptJwe("{\"messageType\":\"CReq\"}", "acs-1", key, (byte) 7);

        assertEquals("{\"messageType\":\"CReq\"}", JoseUtils.decryptJwe(jwe, key));
        JWEObject parsed = JWEObject.parse(jwe);
        assertEquals("acs-1", parsed.getHeader().getKeyID());
        // the message counter makes the IV
        assertEquals(7, parsed.getIV().decode()[15]);
        assertThrows(SDKRuntimeException.class, () -> JoseUtils.decryptJwe(jwe, key()));
        // Replacing the dots breaks the compact serialization, and the failure is expected as
        // SDKRuntimeException rather than a JOSE parse error.
        assertThrows(SDKRuntimeException.class, () -> JoseUtils.decryptJwe(jwe.replace('.', ','), key));
    }
}
