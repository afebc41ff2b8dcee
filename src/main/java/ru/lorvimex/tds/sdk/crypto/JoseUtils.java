/*
 * Wraps the nimbus JOSE operations the SDK needs. It verifies a signed JWS against its x5c chain
 * anchored at a given root certificate, encrypts and decrypts compact JWEs with a shared content
 * key, and encrypts a JWT claims set to a server key with RSA-OAEP-256 or with ECDH-derived direct
 * encryption. The ECDH path chains generateEphemeralKeyPair, deriveEcdhSecret and a
 * DirectEncrypter, so the recipient must rerun the same derivation with its private key, the epk
 * header and the same partyVInfo. A static initializer installs the bundled BouncyCastle provider
 * once, when the class loads. Parse and crypto errors are rethrown as SDKRuntimeException, most of
 * them after a log entry.
 */
package ru.lorvimex.tds.sdk.crypto;

import com.evbeno.sdk.spec.SDKRuntimeException;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton;
import com.nimbusds.jose.crypto.impl.ConcatKDF;
import com.nimbusds.jose.crypto.impl.ECDH;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.X509CertUtils;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWTClaimsSet;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

import ru.lorvimex.tds.sdk.transaction.ContentEncrypter;
import ru.lorvimex.tds.sdk.log.LogLevel;
import ru.lorvimex.tds.sdk.log.Logger;

public class JoseUtils {

    static {
        // Заменяем зарегистрированный провайдер BC на подключаемую библиотеку BouncyCastle.
        Security.removeProvider("BC");
        // Removing first matters because Security.addProvider does nothing when a provider named
        // BC is already installed; the bundled provider is then appended at the end of the
        // provider list.
        Security.addProvider(BouncyCastleProviderSingleton.getInstance());
    }

    /**
     * Parses the compact JWS, rebuilds its x5c chain, checks each certificate's dates, verifies
     * each link and then the last certificate against rootCert, checks the signature with the
     * first certificate's key and returns the payload text. The chain is read leaf first: with
     * three certificates, entry 0 is verified by entry 1's key, entry 1 by entry 2's, and entry 2
     * by rootCert's.
     */
    public static String verifyJwsPayload(final String responseJwsCompact, final X509Certificate rootCert)
            throws SDKRuntimeException {
        JWSObject jwsObject;

        try {
            jwsObject = JWSObject.parse(responseJwsCompact);
        } catch (ParseException e) {
            Logger.log(LogLevel.ERROR, "JWS parse error", e);
            throw new SDKRuntimeException("JWS parsing failed");
        }

        // A header without x5c, or with an empty list, cannot be tied to rootCert, so it is
        // rejected before any certificate work.
        List<Base64> x5cList = jwsObject.getHeader().getX509CertChain();
        if (x5cList == null || x5cList.isEmpty()) {
            Logger.log(LogLevel.ERROR, "ACS certificate chain missing");
            throw new SDKRuntimeException("ACS certificate chain missing");
        }
        X509Certificate[] chain = new X509Certificate[x5cList.size()];
        for (int i = 0; i < chain.length; i++) {
            // Each entry is standard Base64 DER. X509CertUtils.parse returns null on bad input
            // instead of throwing, hence the null check.
            chain[i] = X509CertUtils.parse(x5cList.get(i).decode());
            if (chain[i] == null) {
                Logger.log(LogLevel.ERROR, "ACS certificate parse error");
                throw new SDKRuntimeException("ACS certificate parse error");
            }
        }
        // The last entry is the one that rootCert must sign directly; in a one-element chain it is
        // also the signing certificate.
        X509Certificate cert = chain[chain.length - 1];

        // checkValidity compares against the current device clock, so a wrong clock can reject a
        // chain that is otherwise valid.
        try {
            for (X509Certificate chainCert : chain) {
                chainCert.checkValidity();
            }
        } catch (CertificateExpiredException e) {
            Logger.log(LogLevel.ERROR, "ACS certificate expired", e);
            throw new SDKRuntimeException("ACS certificate expired");
        } catch (CertificateNotYetValidException e) {
            Logger.log(LogLevel.ERROR, "ACS certificate not yet valid", e);
            throw new SDKRuntimeException("ACS certificate not yet valid");
        }

        try {
            // Runs chain.length - 1 times, so for a single certificate no link is checked here and
            // only the rootCert check below applies.
            for (int i = 0; i < chain.length - 1; i++) {
                chain[i].verify(chain[i + 1].getPublicKey());
            }
            // Any failure here, a signature mismatch or an unusable key alike, is folded into one
            // verification error by the broad catch.
            cert.verify(rootCert.getPublicKey());
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "ACS certificate verification failed", e);
            throw new SDKRuntimeException("ACS certificate verification failed");
        }

        JWSVerifier verifier;
        try {
            JWSAlgorithm jwsAlgorithm = jwsObject.getHeader().getAlgorithm();
            x5cList = jwsObject.getHeader().getX509CertChain();
            // PS256 and RS256 share RSASSAVerifier, which takes the padding from the header
            // algorithm. The key always comes from x5c entry 0, the leaf validated above.
            if (jwsAlgorithm.equals(JWSAlgorithm.PS256) || jwsAlgorithm.equals(JWSAlgorithm.RS256)) {
                X509Certificate x5cCert = X509CertUtils.parse(x5cList.get(0).decode());
                verifier = new RSASSAVerifier((RSAPublicKey) x5cCert.getPublicKey());
            } else if (jwsAlgorithm.equals(JWSAlgorithm.ES256)) {
                X509Certificate x5cCert = X509CertUtils.parse(x5cList.get(0).decode());
                verifier = new ECDSAVerifier((ECPublicKey) x5cCert.getPublicKey());
            } else {
                Logger.log(LogLevel.ERROR, "Unsupported algorithm: " + jwsAlgorithm);
                throw new SDKRuntimeException("Unsupported algorithm");
            }
            // Pins the verifier to the BouncyCastle instance installed in the static block, not to
            // whatever provider the JCA would pick.
            verifier.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());
            // verify returns false on a signature mismatch rather than throwing, so false is
            // turned into an exception here.
            if (!jwsObject.verify(verifier)) {
                Logger.log(LogLevel.ERROR, "JWS validation failed");
                throw new SDKRuntimeException("JWS validation failed");
            }
        } catch (JOSEException e) {
            Logger.log(LogLevel.ERROR, "JWS validation error", e);
            throw new SDKRuntimeException("JWS validation error");
        }

        // Reached only after every certificate and signature check above has passed.
        return jwsObject.getPayload().toString();
    }

    /**
     * Builds a compact JWE with direct key use (alg dir) and A128CBC-HS256, tagged with keyId;
     * the payload is taken as given.
     */
    public static String encryptJwe(final String payload, final String keyId,
                                    final SecretKey cek, final byte counter) {
        try {
            JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256)
                    .keyID(keyId)
                    .build();
            JWEObject jweObject = new JWEObject(header, new Payload(payload));
            // A128CBC-HS256 takes a 256-bit key (128 bits for HMAC, 128 for AES), so the first 32
            // bytes of the CEK go to ContentEncrypter together with the counter.
            jweObject.encrypt(new ContentEncrypter(Arrays.copyOfRange(cek.getEncoded(), 0, 32), counter));
            return jweObject.serialize();
        } catch (JOSEException e) {
            Logger.log(LogLevel.ERROR, "Error on parse JWE object", e);
            throw new SDKRuntimeException("Error on parse JWE object");
        }
    }

    /**
     * Parses a compact JWE and decrypts it directly with cek, with no counter involved.
     * DirectDecrypter needs a key length that matches the header's enc, for example 32 bytes for
     * A128CBC-HS256. A parse or decrypt failure becomes SDKRuntimeException.
     */
    public static String decryptJwe(final String token, final SecretKey cek) {
        try {
            JWEObject jweObject = JWEObject.parse(token);
            jweObject.decrypt(new DirectDecrypter(cek));

            return jweObject.getPayload().toString();
        } catch (ParseException | JOSEException e) {
            Logger.log(LogLevel.ERROR, "Error on parse JWE object", e);
            throw new SDKRuntimeException("Error on parse JWE object");
        }
    }

    /**
     * Parses claims as a JWT claims set first, so text that is not a JSON object fails before any
     * encryption. RSAEncrypter then wraps a random per-call content key with RSA-OAEP-256 for
     * publicKey. Every exception is rethrown with its cause kept.
     */
    public static String encryptClaimsRsa(
            final String claims, final RSAPublicKey publicKey) throws SDKRuntimeException {

        try {
            JWTClaimsSet jwtClaimsSet = JWTClaimsSet.parse(claims);
            EncryptedJWT encryptedJWT = new EncryptedJWT(new JWEHeader(
                    JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128CBC_HS256), jwtClaimsSet);
            encryptedJWT.encrypt(new RSAEncrypter(publicKey));
            return encryptedJWT.serialize();
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "Unable to encrypt data", e);
            throw new SDKRuntimeException("Unable to encrypt data", e);
        }
    }

    /**
     * A fresh ephemeral P-256 key pair is made per call, and the derived secret is the content key
     * itself (alg dir). The ephemeral public key goes in the epk header so the holder of the
     * matching private key can derive the same secret using the same partyVInfo.
     */
    public static String encryptClaimsEcdh(final String claims, final ECPublicKey publicKey, final String partyVInfo)
            throws SDKRuntimeException {
        try {
            // validate the claims
            JWTClaimsSet.parse(claims);

            //generate ECDH secret
            KeyPair ephemeralKeyPair = generateEphemeralKeyPair();
            // The recipient's static public key and the new ephemeral private key yield the shared
            // secret. The recipient gets the same value from its own private key and the epk
            // header.
            SecretKey secret = deriveEcdhSecret(publicKey,
                    (ECPrivateKey) ephemeralKeyPair.getPrivate(),
                    partyVInfo);

            //build JWK for creating ephemeral public-key
            JWK jwk = new ECKey.Builder(Curve.P_256, (ECPublicKey) ephemeralKeyPair.getPublic()).build();

            // Build JWE object
            JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256)
                    .ephemeralPublicKey(ECKey.parse(jwk.toJSONString()))
                    .build();

            // Encrypts the original claims text, not the parsed set, so the parse above serves
            // only as a check and the JSON is sent exactly as given.
            JWEObject jweObject = new JWEObject(header, new Payload(claims));

            //encrypt with ECDH secret
            jweObject.encrypt(new DirectEncrypter(secret));

            return jweObject.serialize();

        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "Unable to encrypt data", e);
            throw new SDKRuntimeException("Unable to encrypt data", e);
        }
    }

    /**
     * Each call yields a new P-256 pair from a fresh SecureRandom. Any provider or parameter
     * failure is wrapped in SDKRuntimeException.
     */
    public static KeyPair generateEphemeralKeyPair() throws SDKRuntimeException {

        ECGenParameterSpec spec = new ECGenParameterSpec(Curve.P_256.getStdName());

        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC");
            keyGen.initialize(spec, new SecureRandom());
            return keyGen.generateKeyPair();
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "Unable to generate ephemeral key pair", e);
            throw new SDKRuntimeException("Unable to generate ephemeral key pair", e);
        }
    }

    /**
     * Includes the private key, so the returned JWK holds secret material. A key pair that is not
     * EC fails the casts, and that failure is wrapped in SDKRuntimeException.
     */
    public static JWK toJwk(final KeyPair keyPair) throws SDKRuntimeException {
        try {
            return new ECKey.Builder(Curve.P_256, (ECPublicKey) keyPair.getPublic())
                    .privateKey((ECPrivateKey) keyPair.getPrivate())
                    .build();
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "Unable to convert key pair to JWK", e);
            throw new SDKRuntimeException("Unable to convert key pair to JWK", e);
        }
    }

    /**
     * Concat KDF with SHA-256 over the raw ECDH secret, producing 256 bits to match A128CBC-HS256.
     * No algorithm ID or PartyUInfo is mixed in; PartyVInfo is the Base64URL form of partyVInfo, so
     * both sides must use the same value.
     */
    public static SecretKey deriveEcdhSecret(final ECPublicKey publicKey,
                                             final ECPrivateKey privateKey,
                                             final String partyVInfo) {
        try {
            // Derive the shared secret
            final SecretKey secret = ECDH.deriveSharedSecret(publicKey, privateKey, null);

            // Derive CEK using Concat KDF
            final ConcatKDF concatKDF = new ConcatKDF("SHA-256");
            // keydatalen of 256 bits is 32 bytes, exactly one SHA-256 output, so one hash round
            // gives the whole key. SuppPubInfo carries the same 256 as a 32-bit big-endian
            // integer, and SuppPrivInfo is empty.
            return concatKDF.deriveKey(
                    secret,
                    256,
                    ConcatKDF.encodeStringData(null),
                    ConcatKDF.encodeDataWithLength((byte[]) null),
                    ConcatKDF.encodeDataWithLength(Base64URL.encode(partyVInfo)),
                    ConcatKDF.encodeIntData(256),
                    ConcatKDF.encodeNoData()
            );
        } catch (Exception e) {
            // Unlike the other helpers, this path does not log before rethrowing. The cause is
            // kept.
            throw new SDKRuntimeException("Unable to generate ECDH secret", e);
        }
    }
}
