/*
 * Carries one transaction's messages to the ACS by HTTP POST through post. post opens connections
 * via SdkStorage, so cookies set by earlier answers are sent back and new ones are saved. exchange
 * encrypts a CReq, posts it and turns the answer into a ChallengeResponse, or throws
 * ErrorResponseException, SdkException or ConnectionException. send posts without parsing the
 * answer. sendError posts an error message and swallows any failure.
 */
package ru.lorvimex.tds.sdk.network;

import com.evbeno.sdk.spec.SDKRuntimeException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

import ru.lorvimex.tds.sdk.crypto.JoseUtils;
import ru.lorvimex.tds.sdk.event.ConnectionException;
import ru.lorvimex.tds.sdk.event.ErrorCode;
import ru.lorvimex.tds.sdk.event.ErrorResponseException;
import ru.lorvimex.tds.sdk.event.SdkException;
import ru.lorvimex.tds.sdk.log.LogLevel;
import ru.lorvimex.tds.sdk.log.Logger;
import ru.lorvimex.tds.sdk.message.ChallengeRequest;
import ru.lorvimex.tds.sdk.message.ChallengeResponse;
import ru.lorvimex.tds.sdk.message.ErrorMessage2;
import ru.lorvimex.tds.sdk.model.MessageType;

/**
 * Posts the messages of one transaction to the ACS. CReqs go as JWE encrypted with the session key
 * and the message counter; error messages go as plain JSON.
 */
public class MessageSender {

    public final SdkStorage storage;
    public final ObjectMapper objectMapper;
    /**
     * Read timeout of each POST in milliseconds. It is not final, so it can be changed before a
     * call; when it runs out, post reports TRANSACTION_TIMED_OUT.
     */
    public int readTimeoutMillis = 10000;

    public MessageSender(SdkStorage storage, ObjectMapper objectMapper) {
        this.storage = storage;
        this.objectMapper = objectMapper;
    }

    /**
     * Sends the CReq and reads the CRes. An error message from the ACS, plain or encrypted, becomes
     * ErrorResponseException.
     */
    public ChallengeResponse exchange(String acsUrl, ChallengeRequest request, SecretKey sessionKey)
            throws ConnectionException, ErrorResponseException, SdkException {
        String body = post(acsUrl, encrypt(request, sessionKey), "application/jose; charset=UTF-8");
        String json;
        // A body starting with "{" is taken as plain JSON, e.g. an unencrypted error message;
        // anything else is decrypted as JWE. post trims the body, so leading whitespace does not
        // hide the brace.
        if (body.startsWith("{")) {
            json = body;
        } else {
            try {
                json = JoseUtils.decryptJwe(body, sessionKey);
            } catch (SDKRuntimeException e) {
                // Only an SDKRuntimeException from decryption becomes 302, with its message as the
                // detail.
                throw new SdkException(ErrorCode.DATA_DECRYPTION_FAILURE, "Data decryption failure", e.getMessage());
            }
        }
        try {
            JsonNode message = objectMapper.readTree(json);
            // messageType is checked before binding, so an error message is not forced into
            // ChallengeResponse. A message without messageType is bound as a CRes.
            if (MessageType.ERRO.strValue.equals(message.path("messageType").asText())) {
                ErrorMessage2 error = objectMapper.treeToValue(message, ErrorMessage2.class);
                // ErrorResponseException is not a JsonProcessingException, so it passes the catch
                // below unchanged.
                throw new ErrorResponseException(error.errorCode, error.errorDescription, error.errorDetail);
            }
            return objectMapper.treeToValue(message, ChallengeResponse.class);
        } catch (JsonProcessingException e) {
            // Covers both unparseable JSON from readTree and binding failures in treeToValue.
            // getOriginalMessage gives Jackson's message without location details.
            throw new SdkException(ErrorCode.RECEIVED_MESSAGE_INVALID, "Message is not a valid CRes", e.getOriginalMessage());
        }
    }

    /**
     * Sends the CReq without reading an answer, as for the cancel message.
     */
    public void send(String acsUrl, ChallengeRequest request, SecretKey sessionKey) throws ConnectionException, SdkException {
        // post still reads the answer and saves its cookies; only the body is dropped.
        post(acsUrl, encrypt(request, sessionKey), "application/jose; charset=UTF-8");
    }

    /**
     * Failures are only logged: the flow that sends an error ends anyway.
     */
    public void sendError(String acsUrl, ErrorMessage2 errorMessage) {
        try {
            // A serialization failure lands in the same catch-all as a failed POST.
            post(acsUrl, objectMapper.writeValueAsString(errorMessage), "application/json; charset=UTF-8");
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "Error sending error message to ACS", e);
        }
    }

    public final String encrypt(ChallengeRequest request, SecretKey sessionKey) throws SdkException {
        try {
            String json = objectMapper.writeValueAsString(request);
            // The counter is parsed as a decimal and narrowed to a byte, e.g. "005" gives 5, while
            // "200" wraps to -56. A non-numeric counter throws NumberFormatException, which the
            // catch below does not take.
            return JoseUtils.encryptJwe(json, request.acsTransID, sessionKey, (byte) Integer.parseInt(request.sdkCounterStoA));
        } catch (JsonProcessingException e) {
            throw new SdkException(ErrorCode.PERMANENT_SYSTEM_FAILURE, "Unable to write CReq", e.getOriginalMessage());
        }
    }

    public final String post(String url, String body, String contentType) throws ConnectionException {
        try {
            // open adds the cookie headers stored from earlier answers in this transaction. The
            // connect timeout is fixed at 10 s; only the read timeout comes from the field.
            HttpURLConnection connection = storage.open(url);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws IOException for an error status, which becomes
            // SYSTEM_CONNECTION_FAILURE below. In that case the error body is never read and its
            // cookies are not saved.
            try (InputStream in = connection.getInputStream()) {
                storage.saveCookies(connection);
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                copy(in, answer);
                // Decoded as UTF-8 and trimmed, which lets exchange test the first character.
                return answer.toString(StandardCharsets.UTF_8.name()).trim();
            }
        } catch (SocketTimeoutException e) {
            throw new ConnectionException(ErrorCode.TRANSACTION_TIMED_OUT, "ACS server connection timeout", e);
        } catch (IOException e) {
            throw new ConnectionException(ErrorCode.SYSTEM_CONNECTION_FAILURE, "ACS server connection failed: " + e.getMessage(), e);
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1, and leaves both streams open for the caller to
     * close.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
    }
}
