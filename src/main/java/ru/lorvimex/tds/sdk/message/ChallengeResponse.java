/*
 * The fields Jackson binds when MessageSender.exchange maps a decrypted answer with treeToValue.
 * Range gives the lengths as minimum and maximum characters. The 36-character transaction ids fit
 * the hyphenated UUID form, e.g. 5f0c43a8-2d7e-4b8e-9a57-0c3c2b8d1e6f.
 */
package ru.lorvimex.tds.sdk.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.lorvimex.tds.sdk.model.ChallengeSelectOption;
import ru.lorvimex.tds.sdk.validation.FieldMarker;
import ru.lorvimex.tds.sdk.validation.Range;

/**
 * Challenge response (CRes) from the ACS. FieldMarker marks the elements every CRes carries, and
 * Range the lengths the protocol allows.
 */
public class ChallengeResponse {
    @FieldMarker
    @Range(min = 36, max = 36)
    public String threeDSServerTransID;
    @FieldMarker
    @Range(min = 36, max = 36)
    public String acsTransID;
    @FieldMarker
    @Range(min = 36, max = 36)
    public String sdkTransID;
    @FieldMarker
    @Range(min = 3, max = 3)
    public String acsCounterAtoS;
    @FieldMarker
    @Range(min = 4, max = 4)
    public String messageType;
    /**
     * Five to eight characters lets "2.1.0" (five) through.
     */
    @FieldMarker
    @Range(min = 5, max = 8)
    public String messageVersion;
    @FieldMarker
    @Range(min = 1, max = 1)
    public String challengeCompletionInd;
    /**
     * Carries no FieldMarker, so a CRes may come without it. TransactionStatus holds the Y and N
     * values.
     */
    @Range(min = 1, max = 1)
    public String transStatus;
    @Range(min = 2, max = 2)
    public String acsUiType;
    @Range(max = 45)
    public String challengeInfoHeader;
    @Range(max = 45)
    public String challengeInfoLabel;
    @Range(max = 350)
    public String challengeInfoText;
    @Range(min = 1, max = 1)
    public String challengeInfoTextIndicator;
    @Range(max = 45)
    public String submitAuthenticationLabel;
    @Range(max = 45)
    public String resendInformationLabel;
    @Range(max = 45)
    public String oobContinueLabel;
    @Range(max = 256)
    public String challengeAddInfo;
    @Range(max = 45)
    public String whyInfoLabel;
    @Range(max = 256)
    public String whyInfoText;
    @Range(max = 45)
    public String expandInfoLabel;
    @Range(max = 256)
    public String expandInfoText;
    /**
     * acsHTML and acsHTMLRefresh allow up to 100000 characters, far more than any text element.
     */
    @Range(max = 100000)
    public String acsHTML;
    @Range(max = 100000)
    public String acsHTMLRefresh;
    /**
     * Each element is filled by ChallengeSelectOption's any-setter, one name and value pair per
     * option object.
     */
    public ArrayList<ChallengeSelectOption> challengeSelectInfo;
    public Map<String, String> issuerImage;
    public Map<String, String> psImage;
    public List<MessageExtension> messageExtension;
}
