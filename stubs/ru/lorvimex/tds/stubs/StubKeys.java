/*
 * Stand-in (stubs/): the keys and certificates of the directory server and the ACS that the
 * stand-in servers play. Made fresh at start; not a real PKI.
 */
package ru.lorvimex.tds.stubs;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.impl.ConcatKDF;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds a three-certificate chain in the constructor: an RSA CA key self-signs its own
 * certificate and signs the ACS and directory-server certificates with SHA256withRSA, each
 * certificate valid from one minute before creation for one day, with the creation time in
 * milliseconds as its serial number. decryptDeviceData then decrypts with RSA or with ECDH,
 * depending on the kind of the directory server's private key.
 */
public final class StubKeys {

    public static final Provider BC = new BouncyCastleProvider();

    public final KeyPair caKeys;
    public final X509Certificate caCertificate;
    public final KeyPair acsKeys;
    public final X509Certificate acsCertificate;
    public final KeyPair dsKeys;
    public final X509Certificate dsCertificate;

    /**
     * @param dsKeyType "RSA" or "EC": the kind of the directory server's device-data key
     */
    public StubKeys(String dsKeyType) throws Exception {
        caKeys = generate("RSA");
        caCertificate = certificate("CN=Stub DS CA", caKeys.getPublic(), "CN=Stub DS CA", caKeys.getPrivate());
        acsKeys = generate("RSA");
        acsCertificate = certificate("CN=Stub ACS", acsKeys.getPublic(), "CN=Stub DS CA", caKeys.getPrivate());
        dsKeys = generate(dsKeyType);
        dsCertificate = certificate("CN=Stub DS", dsKeys.getPublic(), "CN=Stub DS CA", caKeys.getPrivate());
    }

    public static KeyPair generate(String type) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(type);
        if ("EC".equals(type)) {
            generator.initialize(new ECGenParameterSpec("secp256r1"));
        } else {
            generator.initialize(2048);
        }
        return generator.generateKeyPair();
    }

    public static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now),
                new Date(now - 60_000L), new Date(now + 86_400_000L), new X500Name(subject), key);
        return new JcaX509CertificateConverter().setProvider(BC)
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(issuerKey)));
    }

    /**
     * The directory server's side of the device data: RSA-OAEP-256, or ECDH with the sender's
     * ephemeral key and the directory server id as PartyVInfo.
     */
    public String decryptDeviceData(String jwe, String directoryServerId) throws Exception {
        JWEObject object = JWEObject.parse(jwe);
        if (dsKeys.getPrivate() instanceof ECPrivateKey) {
            ECPublicKey sender = object.getHeader().getEphemeralPublicKey().toECKey().toECPublicKey();
            object.decrypt(new DirectDecrypter(deriveKey(sender, (ECPrivateKey) dsKeys.getPrivate(), directoryServerId)));
        } else {
            object.decrypt(new RSADecrypter(dsKeys.getPrivate()));
        }
        return object.getPayload().toString();
    }

    /**
     * ECDH, then Concat KDF (SHA-256, 256 bits) with partyVInfo as the only party info.
     */
    public static SecretKey deriveKey(ECPublicKey publicKey, ECPrivateKey privateKey, String partyVInfo) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        SecretKey shared = new SecretKeySpec(agreement.generateSecret(), "AES");
        return new ConcatKDF("SHA-256").deriveKey(shared, 256,
                ConcatKDF.encodeStringData(null),
                ConcatKDF.encodeDataWithLength((byte[]) null),
                ConcatKDF.encodeDataWithLength(partyVInfo.getBytes(StandardCharsets.UTF_8)),
                ConcatKDF.encodeIntData(256),
                ConcatKDF.encodeNoData());
    }
}
