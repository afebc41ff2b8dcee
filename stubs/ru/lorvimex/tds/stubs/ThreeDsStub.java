/*
 * Stand-in (stubs/): the directory server, the 3DS server and the issuer's ACS that the SDK talks
 * to, played by one small HTTP server on 127.0.0.1 for the tests and the example. Not a real 3-D
 * Secure server: it answers by a script chosen per transaction, and every CRes is built from the
 * CReq it answers.
 */
package ru.lorvimex.tds.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;
import javax.imageio.ImageIO;

public final class ThreeDsStub implements Closeable {

    public static final String DIRECTORY_SERVER_ID = "F000000001";
    /** The right answer of each script, as the SDK sends it. */
    public static final Map<String, String> ANSWERS = Map.of(
            "text", "1234", "single", "mobile", "multi", "mobile,email", "html", "otp=1234", "oob", "true");

    public final ObjectMapper mapper = new ObjectMapper();
    public final StubKeys keys;
    public final HttpServer server;
    public final String url;
    /** The transactions by acsTransID, with all they received. */
    public final Map<String, StubTransaction> transactions = new ConcurrentHashMap<>();

    public static final class StubTransaction {
        public final JsonNode request;
        public final String acsTransID = UUID.randomUUID().toString();
        public final String threeDSServerTransID = UUID.randomUUID().toString();
        public String deviceData;
        public SecretKey sessionKey;
        public final List<JsonNode> creqs = new CopyOnWriteArrayList<>();
        public final List<JsonNode> errors = new CopyOnWriteArrayList<>();
        public int sdkCounter;
        public int acsCounter;
        public int screens;

        StubTransaction(JsonNode request) {
            this.request = request;
        }
    }

    /**
     * @param dsKeyType "RSA" or "EC": the kind of the directory server's device-data key
     */
    public ThreeDsStub(String dsKeyType) throws Exception {
        keys = new StubKeys(dsKeyType);
        // Listens on plain HTTP at a free loopback port, so the URL changes on each run; real
        // directory servers, 3DS servers and ACSs are reached only over TLS.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/3ds/authenticate", exchange -> handle(exchange, this::authenticate));
        server.createContext("/acs", exchange -> handle(exchange, this::acs));
        server.createContext("/img/", exchange -> handle(exchange, this::image));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    interface Handler {
        void handle(HttpExchange exchange, String body) throws Exception;
    }

    void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.handle(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The 3DS server and directory server: takes the values of the SDK's authentication request
     * (and the script fields: script, steps, override, acsErrorAt, delayMillis, acsURL, signer) and
     * returns the challenge parameters.
     */
    void authenticate(HttpExchange exchange, String body) throws Exception {
        JsonNode request = mapper.readTree(body);
        StubTransaction transaction = new StubTransaction(request);
        transaction.deviceData = keys.decryptDeviceData(request.path("deviceData").asText(), DIRECTORY_SERVER_ID);

        ECKey sdkKey = ECKey.parse(request.path("sdkEphemPubKey").asText());
        KeyPair acsEphemeral = StubKeys.generate("EC");
        transaction.sessionKey = StubKeys.deriveKey(sdkKey.toECPublicKey(), (ECPrivateKey) acsEphemeral.getPrivate(),
                request.path("sdkReferenceNumber").asText());
        transactions.put(transaction.acsTransID, transaction);

        ObjectNode content = mapper.createObjectNode();
        content.put("acsTransID", transaction.acsTransID);
        // The same reference number is sent for every transaction, where a real ACS sends the one
        // it was assigned.
        content.put("acsRefNumber", "STUB-ACS-REF");
        content.put("acsURL", request.path("acsURL").asText(url + "/acs"));
        content.set("acsEphemPubKey", mapper.readTree(new ECKey.Builder(Curve.P_256, (ECPublicKey) acsEphemeral.getPublic()).build().toJSONString()));
        content.set("sdkEphemPubKey", mapper.readTree(sdkKey.toJSONString()));

        // "signer": "self" signs with a certificate that the directory server's CA did not issue
        KeyPair signer = keys.acsKeys;
        X509Certificate certificate = keys.acsCertificate;
        if ("self".equals(request.path("signer").asText())) {
            signer = StubKeys.generate("RSA");
            certificate = StubKeys.certificate("CN=Stub ACS", signer.getPublic(), "CN=Stub ACS", signer.getPrivate());
        }
        JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.PS256)
                .x509CertChain(Collections.singletonList(Base64.encode(certificate.getEncoded()))).build(),
                new Payload(mapper.writeValueAsString(content)));
        RSASSASigner rsaSigner = new RSASSASigner(signer.getPrivate());
        rsaSigner.getJCAContext().setProvider(StubKeys.BC);
        jws.sign(rsaSigner);

        ObjectNode answer = mapper.createObjectNode();
        answer.put("threeDSServerTransID", transaction.threeDSServerTransID);
        answer.put("acsTransID", transaction.acsTransID);
        answer.put("acsRefNumber", "STUB-ACS-REF");
        answer.put("acsSignedContent", jws.serialize());
        reply(exchange, 200, "application/json", mapper.writeValueAsBytes(answer));
    }

    /**
     * The ACS: error messages from the SDK come as JSON and are recorded; a CReq comes as JWE
     * under the session key, is checked and answered by the transaction's script.
     */
    void acs(HttpExchange exchange, String body) throws Exception {
        if (body.startsWith("{")) {
            JsonNode error = mapper.readTree(body);
            StubTransaction transaction = transactions.get(error.path("acsTransID").asText());
            if (transaction != null) {
                transaction.errors.add(error);
            }
            reply(exchange, 200, "application/json", new byte[0]);
            return;
        }
        JWEObject jwe = JWEObject.parse(body);
        StubTransaction transaction = transactions.get(String.valueOf(jwe.getHeader().getKeyID()));
        if (transaction == null) {
            replyError(exchange, null, "301", "Transaction ID not recognized", "kid");
            return;
        }
        jwe.decrypt(new DirectDecrypter(transaction.sessionKey));
        JsonNode creq = mapper.readTree(jwe.getPayload().toString());
        transaction.creqs.add(creq);

        String counter = String.format("%03d", transaction.sdkCounter++);
        if (!"CReq".equals(creq.path("messageType").asText())) {
            replyError(exchange, transaction, "101", "Message received invalid", "messageType");
        } else if (!transaction.acsTransID.equals(creq.path("acsTransID").asText())
                || !transaction.threeDSServerTransID.equals(creq.path("threeDSServerTransID").asText())
                || !transaction.request.path("sdkTransID").asText().equals(creq.path("sdkTransID").asText())) {
            replyError(exchange, transaction, "301", "Transaction ID not recognized", "CReq ids");
        } else if (!counter.equals(creq.path("sdkCounterStoA").asText())) {
            replyError(exchange, transaction, "302", "Data decryption failure", "sdkCounterStoA");
        } else if (transaction.request.path("acsErrorAt").asInt(-1) == transaction.creqs.size() - 1) {
            replyError(exchange, transaction, "305", "Transaction data not valid", "Card is blocked");
        } else {
            // Each CRes is held back by the script's delayMillis, which is 0 when the field is
            // absent.
            Thread.sleep(transaction.request.path("delayMillis").asLong(0));
            ObjectNode cres = respond(transaction, creq);
            // The script can rewrite any CRes, which a real ACS would not do. respond has already
            // advanced acsCounter, so the key is this CRes's zero-based number: under "0" the
            // first CRes is changed. A null value removes that field, and any other value replaces
            // it.
            JsonNode override = transaction.request.path("override").path(String.valueOf(transaction.acsCounter - 1));
            override.fields().forEachRemaining(field -> {
                if (field.getValue().isNull()) {
                    cres.remove(field.getKey());
                } else {
                    cres.set(field.getKey(), field.getValue());
                }
            });
            JWEObject answer = new JWEObject(new JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256),
                    new Payload(mapper.writeValueAsString(cres)));
            answer.encrypt(new DirectEncrypter(transaction.sessionKey));
            reply(exchange, 200, "application/jose; charset=UTF-8", answer.serialize().getBytes(StandardCharsets.UTF_8));
        }
    }

    void replyError(HttpExchange exchange, StubTransaction transaction, String code, String description, String detail) throws IOException {
        ObjectNode error = mapper.createObjectNode();
        if (transaction != null) {
            error.put("threeDSServerTransID", transaction.threeDSServerTransID);
            error.put("acsTransID", transaction.acsTransID);
            error.put("sdkTransID", transaction.request.path("sdkTransID").asText());
        }
        error.put("messageType", "Erro");
        error.put("messageVersion", "2.1.0");
        error.put("errorCode", code);
        error.put("errorComponent", "A");
        error.put("errorDescription", description);
        error.put("errorDetail", detail);
        reply(exchange, 200, "application/json", mapper.writeValueAsBytes(error));
    }

    /**
     * The next CRes of the script: the first screen, a new screen on resend or while steps remain,
     * else the result of the cardholder's answer (transStatus Y for the script's answer).
     */
    ObjectNode respond(StubTransaction transaction, JsonNode creq) {
        ObjectNode cres = mapper.createObjectNode();
        cres.put("threeDSServerTransID", creq.path("threeDSServerTransID").asText());
        cres.put("acsTransID", creq.path("acsTransID").asText());
        cres.put("sdkTransID", creq.path("sdkTransID").asText());
        cres.put("messageType", "CRes");
        cres.put("messageVersion", creq.path("messageVersion").asText());
        cres.put("acsCounterAtoS", String.format("%03d", transaction.acsCounter++));

        String script = transaction.request.path("script").asText("text");
        boolean resend = "Y".equals(creq.path("resendChallenge").asText());
        if (creq.has("challengeCancel") || transaction.screens >= transaction.request.path("steps").asInt(1) && !resend) {
            String answer = creq.has("oobContinue") ? creq.path("oobContinue").asText()
                    : creq.path("challengeDataEntry").asText(creq.path("challengeHTMLDataEntry").asText());
            cres.put("challengeCompletionInd", "Y");
            cres.put("transStatus", !creq.has("challengeCancel") && ANSWERS.get(script).equals(answer) ? "Y" : "N");
            return cres;
        }
        transaction.screens++;
        cres.put("challengeCompletionInd", "N");
        cres.put("challengeInfoHeader", "Purchase confirmation");
        cres.put("challengeInfoText", (resend ? "A new code was sent" : "Step " + transaction.screens) + " for the purchase of 100.00 RUB");
        cres.put("challengeInfoTextIndicator", "Y");
        cres.put("challengeInfoLabel", "Confirm the purchase");
        cres.put("submitAuthenticationLabel", "Submit");
        cres.put("whyInfoLabel", "Why this step?");
        cres.put("whyInfoText", "Your bank checks that it is you who pays.");
        cres.put("expandInfoLabel", "Need help?");
        cres.put("expandInfoText", "Call the number on the back of your card.");
        cres.set("issuerImage", imageUrls("issuer"));
        cres.set("psImage", imageUrls("ps"));
        switch (script) {
            case "text":
                cres.put("acsUiType", "01");
                cres.put("challengeInfoLabel", "Code from SMS");
                cres.put("resendInformationLabel", "Send a new code");
                break;
            case "single":
            case "multi":
                cres.put("acsUiType", "single".equals(script) ? "02" : "03");
                ArrayNode options = cres.putArray("challengeSelectInfo");
                options.addObject().put("mobile", "SMS to **** 1234");
                options.addObject().put("email", "E-mail to a***@mail.ru");
                options.addObject().put("push", "Push to the bank app");
                break;
            case "oob":
                cres.put("acsUiType", "04");
                cres.put("oobContinueLabel", "Continue");
                cres.put("challengeAddInfo", "Confirmed in the bank app? Press Continue.");
                break;
            default:
                cres.put("acsUiType", "05");
                String html = "<html><body><form action=\"HTTPS://EMV3DS/challenge\" method=\"get\">"
                        + "<input name=\"otp\"/><input type=\"submit\" value=\"Submit\"/></form></body></html>";
                cres.put("acsHTML", java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(html.getBytes(StandardCharsets.UTF_8)));
                cres.put("acsHTMLRefresh", java.util.Base64.getUrlEncoder().withoutPadding()
                        .encodeToString("<html><body>Still waiting for your answer</body></html>".getBytes(StandardCharsets.UTF_8)));
        }
        return cres;
    }

    ObjectNode imageUrls(String name) {
        ObjectNode urls = mapper.createObjectNode();
        for (String density : new String[]{"medium", "high", "extraHigh"}) {
            urls.put(density, url + "/img/" + name + "-" + density + ".png");
        }
        return urls;
    }

    /**
     * A small placeholder PNG: blue for the issuer, orange for the payment system.
     */
    void image(HttpExchange exchange, String body) throws IOException {
        BufferedImage image = new BufferedImage(48, 24, BufferedImage.TYPE_INT_RGB);
        Color color = exchange.getRequestURI().getPath().contains("issuer") ? new Color(0x1F4E79) : new Color(0xEF8200);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        reply(exchange, 200, "image/png", png.toByteArray());
    }

    /**
     * The transaction that the SDK transaction of this id is in, once it has been authenticated.
     */
    public StubTransaction transaction(String sdkTransID) {
        for (StubTransaction transaction : transactions.values()) {
            if (sdkTransID.equals(transaction.request.path("sdkTransID").asText())) {
                return transaction;
            }
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
