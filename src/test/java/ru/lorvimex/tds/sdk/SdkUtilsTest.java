/*
 * Tests SdkUtils.validateCresMessage against a CRes that matches the expected version, the three
 * transaction ids and counter 1. cres() builds the passing message. assertRejected changes one
 * field and expects an SdkException whose code and detail match, and it fails if the message is
 * accepted. The cases show which check gives which ErrorCode and detail.
 */
package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.function.Consumer;

import ru.lorvimex.tds.sdk.event.ErrorCode;
import ru.lorvimex.tds.sdk.event.SdkException;
import ru.lorvimex.tds.sdk.message.ChallengeResponse;
import ru.lorvimex.tds.sdk.util.SdkUtils;

public class SdkUtilsTest {

    static final String SDK_ID = "8c9c6d8f-6f1c-4e43-9b6a-3f0d2f7d1e01";
    static final String ACS_ID = "1b7a1a42-5a9d-4c1d-8a9e-6c0c7a8e2f02";
    static final String SERVER_ID = "d2c4f0e7-3b5a-4f6e-9d8c-7a1b2c3d4e03";

    /**
     * Every field agrees with the arguments given to validateCresMessage, so any rejection in
     * assertRejected comes from the one changed field.
     */
    static ChallengeResponse cres() {
        ChallengeResponse cres = new ChallengeResponse();
        cres.messageType = "CRes";
        cres.messageVersion = "2.1.0";
        cres.sdkTransID = SDK_ID;
        cres.acsTransID = ACS_ID;
        cres.threeDSServerTransID = SERVER_ID;
        cres.acsCounterAtoS = "001";
        cres.challengeCompletionInd = "N";
        return cres;
    }

    static void assertRejected(ErrorCode code, String detail, Consumer<ChallengeResponse> change) {
        ChallengeResponse cres = cres();
        change.accept(cres);
        try {
            // The last argument is the expected counter, 1, which the string "001" matches.
            SdkUtils.validateCresMessage(cres, "2.1.0", SDK_ID, ACS_ID, SERVER_ID, (byte) 1);
            fail("accepted " + detail);
        } catch (SdkException e) {
            // detail also serves as the assertion message, so a failure names the case.
            assertEquals(detail, code, e.code);
            assertEquals(detail, e.detail);
        }
    }

    @Test
    public void validCresPasses() throws Exception {
        SdkUtils.validateCresMessage(cres(), "2.1.0", SDK_ID, ACS_ID, SERVER_ID, (byte) 1);
    }

    @Test
    public void eachKindOfFailureGivesItsCode() {
        assertRejected(ErrorCode.REQUIRED_DATA_MISSING, "acsTransID", c -> c.acsTransID = null);
        assertRejected(ErrorCode.REQUIRED_DATA_MISSING, "challengeCompletionInd", c -> c.challengeCompletionInd = "");
        // A 46-character header is rejected as badly formatted.
        assertRejected(ErrorCode.DATA_FORMAT_INVALID, "challengeInfoHeader", c -> c.challengeInfoHeader = new String(new char[46]));
        // The counter's detail depends on the fault. "1" is reported under acsCounterAtoS, while
        // "x01" below is reported as cResCounterAtoS, and both are format errors.
        assertRejected(ErrorCode.DATA_FORMAT_INVALID, "acsCounterAtoS", c -> c.acsCounterAtoS = "1");
        assertRejected(ErrorCode.RECEIVED_MESSAGE_INVALID, "CReq", c -> c.messageType = "CReq");
        assertRejected(ErrorCode.DATA_FORMAT_INVALID, "2.2.0", c -> c.messageVersion = "2.2.0");
        // Putting another id in place of each id gives TRANSACTION_ID_NOT_RECOGNIZED, with a
        // detail that names which id failed.
        assertRejected(ErrorCode.TRANSACTION_ID_NOT_RECOGNIZED, "Transaction id is not recognized", c -> c.sdkTransID = ACS_ID);
        assertRejected(ErrorCode.TRANSACTION_ID_NOT_RECOGNIZED, "ACS transaction id is not recognized", c -> c.acsTransID = SDK_ID);
        assertRejected(ErrorCode.TRANSACTION_ID_NOT_RECOGNIZED, "DS transaction id is not recognized", c -> c.threeDSServerTransID = SDK_ID);
        assertRejected(ErrorCode.DATA_FORMAT_INVALID, "cResCounterAtoS", c -> c.acsCounterAtoS = "x01");
        // "002" is well formed but is not the expected counter 1, and this mismatch is reported as
        // DATA_DECRYPTION_FAILURE.
        assertRejected(ErrorCode.DATA_DECRYPTION_FAILURE, "cResCounterAtoS", c -> c.acsCounterAtoS = "002");
    }
}
