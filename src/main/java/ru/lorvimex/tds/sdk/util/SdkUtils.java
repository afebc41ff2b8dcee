/*
 * Collects static helpers for sampled bitmap decoding, exception-tolerant system-service lookup,
 * comma joining and challenge response validation. validateCresMessage drives the reflective
 * checks. It first runs checkRequiredFields, where FieldMarker String fields must be non-empty,
 * then checkFieldLengths, where Range String fields must fit their bounds. Each
 * ValidationException becomes an SdkException with a matching error code, and then individual
 * response fields are compared with the values the caller expects. Reflection looks only at fields
 * declared directly on the object's class, not inherited ones.
 */
package ru.lorvimex.tds.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

import ru.lorvimex.tds.sdk.event.ErrorCode;
import ru.lorvimex.tds.sdk.event.SdkException;
import ru.lorvimex.tds.sdk.message.ChallengeResponse;
import ru.lorvimex.tds.sdk.model.MessageType;
import ru.lorvimex.tds.sdk.log.LogLevel;
import ru.lorvimex.tds.sdk.log.Logger;
import ru.lorvimex.tds.sdk.validation.FieldMarker;
import ru.lorvimex.tds.sdk.validation.Range;
import ru.lorvimex.tds.sdk.validation.ValidationException;

/**
 * Utility methods for bitmaps, system services and message validation
 */
public class SdkUtils {
    /**
     * Decodes the file twice: first with inJustDecodeBounds to read only its dimensions, then with
     * a power-of-two inSampleSize chosen so the result stays at least maxWidth by maxHeight.
     * Example: a 4000x3000 image with bounds 1000x1000 gives halves of 2000x1500. At sample 1 both
     * halves reach the bounds, so the sample becomes 2. At sample 2 the height half is 750, the
     * loop stops, and the image decodes at about 2000x1500.
     */
    public static Bitmap decodeScaledBitmap(String localPath, int maxWidth, int maxHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localPath, options);
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Images already within both bounds are decoded at full size with a sample of 1.
        if (height > maxHeight || width > maxWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while (((halfHeight / inSampleSize) >= maxHeight) && ((halfWidth / inSampleSize) >= maxWidth)) {
                inSampleSize *= 2;
            }
        }
        // Decode bitmap with inSampleSize set
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(localPath, options);
    }

    /**
     * Safely gets system service handle, returns null on failure
     */
    @SuppressWarnings("unchecked")
    public static <T> T getSystemServiceSafe(Context context, String serviceName) {
        // Any exception thrown by getSystemService is swallowed and reported as null, so callers
        // must handle a null service.
        try {
            return (T) context.getSystemService(serviceName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Joins specified list of strings using "," as delimiter string. return null if the list is empty or null
     */
    public static String joinList(List<String> list) {
        // Null and empty lists both give null rather than an empty string. A single element is
        // returned unchanged, and ["a","b","c"] gives "a,b,c" with no spaces.
        if (list == null || list.isEmpty()) return null;
        StringBuilder sb = new StringBuilder(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            sb.append(",").append(list.get(i));
        }
        return sb.toString();
    }


    /**
     * Validate Cres message
     *
     * @throws SdkException
     */
    @SuppressWarnings("PMD.NPathComplexity")
    public static void validateCresMessage(
        ChallengeResponse cres,
        String threeDSSVersion,
        String sdkTransId,
        String acsTransId,
        String threeDSServerTransID,
        byte currentCounterAtoS)
        throws SdkException {
        // The checks run in a fixed order and the first failure is thrown. A response missing a
        // required field therefore reports REQUIRED_DATA_MISSING even if other fields are also too
        // long.
        try {
            SdkUtils.checkRequiredFields(cres);
        } catch (ValidationException e) {
            throw new SdkException(
                ErrorCode.REQUIRED_DATA_MISSING,
                "Required message element is missing",
                e.fieldInError
            );
        }

        try {
            SdkUtils.checkFieldLengths(cres);
        } catch (ValidationException e) {
            throw new SdkException(
                ErrorCode.DATA_FORMAT_INVALID,
                "Data element not in the required format",
                e.fieldInError
            );
        }

        // These explicit checks also reject whitespace-only values, which checkRequiredFields lets
        // through because it tests only for null or empty.
        if (cres.messageType == null || cres.messageType.trim().isEmpty()) {
            throw new SdkException(
                ErrorCode.REQUIRED_DATA_MISSING,
                "Required message element is missing",
                "messageType"
            );
        }
        if (!MessageType.CRES.strValue.equals(cres.messageType)) {
            throw new SdkException(
                ErrorCode.RECEIVED_MESSAGE_INVALID,
                "Wrong message type",
                cres.messageType
            );
        }

        if (cres.messageVersion == null ||
            cres.messageVersion.trim().isEmpty()) {
            throw new SdkException(
                ErrorCode.REQUIRED_DATA_MISSING,
                "Required message element is missing",
                "messageVersion"
            );
        }
        // The expected values passed by the caller must be non-null, since equals is called on
        // them; the comparison is exact and case-sensitive.
        if (!threeDSSVersion.equals(cres.messageVersion)) {
            throw new SdkException(
                ErrorCode.DATA_FORMAT_INVALID,
                "Message version does not match the value set by 3DS server",
                cres.messageVersion
            );
        }

        if (cres.sdkTransID == null || cres.sdkTransID.trim().isEmpty()) {
            throw new SdkException(
                ErrorCode.REQUIRED_DATA_MISSING,
                "Required message element is missing",
                "sdkTransId"
            );
        }
        // On a transaction id mismatch, the third SdkException argument is a description rather
        // than the field name.
        if (!sdkTransId.equals(cres.sdkTransID)) {
            throw new SdkException(
                ErrorCode.TRANSACTION_ID_NOT_RECOGNIZED,
                "Transaction id not valid",
                "Transaction id is not recognized"
            );
        }

        if (cres.acsTransID == null || cres.acsTransID.trim().isEmpty()) {
            throw new SdkException(
                ErrorCode.REQUIRED_DATA_MISSING,
                "Required message element is missing",
                "acsTransId"
            );
        }
        if (!acsTransId.equals(cres.acsTransID)) {
            throw new SdkException(
                ErrorCode.TRANSACTION_ID_NOT_RECOGNIZED,
                "Transaction id not valid",
                "ACS transaction id is not recognized"
            );
        }

        if (cres.threeDSServerTransID == null || cres.threeDSServerTransID.trim().isEmpty()) {
            throw new SdkException(
                ErrorCode.REQUIRED_DATA_MISSING,
                "Required message element is missing",
                "threeDSServerTransID"
            );
        }
        if (!threeDSServerTransID.equals(cres.threeDSServerTransID)) {
            throw new SdkException(
                ErrorCode.TRANSACTION_ID_NOT_RECOGNIZED,
                "Transaction id not valid",
                "DS transaction id is not recognized"
            );
        }

        byte counterValue;
        if (cres.acsCounterAtoS == null || cres.acsCounterAtoS.trim().isEmpty()) {
            throw new SdkException(
                ErrorCode.REQUIRED_DATA_MISSING,
                "Required message element is missing",
                "acsCounterAtoS"
            );
        } else {
            try {
                // The counter is parsed as a signed decimal byte without trimming. "5" matches a
                // current counter of 5, while "128" or " 5" throw NumberFormatException and are
                // reported as DATA_FORMAT_INVALID.
                counterValue = Byte.parseByte(cres.acsCounterAtoS);
            } catch (NumberFormatException nfex) {
                throw new SdkException(
                    ErrorCode.DATA_FORMAT_INVALID,
                    "Data element not in required format",
                    "cResCounterAtoS"
                );
            }
            // A parsed counter that differs from currentCounterAtoS, for example 4 when 5 is
            // expected, is reported with DATA_DECRYPTION_FAILURE, and both values appear in the
            // message.
            if (counterValue != currentCounterAtoS) {
                throw new SdkException(
                    ErrorCode.DATA_DECRYPTION_FAILURE,
                    "Wrong element value. Expected " + currentCounterAtoS + " found " + counterValue,
                    "cResCounterAtoS"
                );
            }
        }
    }

    /**
     * Checks presence of the required fields. Use {@link FieldMarker} annotation to mark the field "required"
     * The method throws {@link ValidationException}, if a required field is missing or is null or is empty string.
     *
     * @throws ValidationException
     */
    public static void checkRequiredFields(Object object) throws ValidationException {
        // Only fields declared on the object's own class are visited. Arrays, primitives, and
        // fields typed as Collection or a supertype of it are skipped before their annotations are
        // read.
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.getType().isArray() || field.getType().isAssignableFrom(Collection.class) || field.getType().isPrimitive()) continue;
            Annotation[] annotations = field.getDeclaredAnnotations();
            for (Annotation annotation : annotations) {
                try {
                    // A FieldMarker field counts as missing when its String value is null or
                    // empty. A field whose value cannot be read is ignored and so treated as
                    // present.
                    if (annotation instanceof FieldMarker && field.getType().isAssignableFrom(String.class)) {
                        String value = (String) field.get(object);
                        if (value == null || value.isEmpty()) {
                            throw new ValidationException("Required field is missing", field.getName());
                        }
                    }
                } catch (IllegalArgumentException | IllegalAccessException ignored) {
                }
            }
        }
    }

    /**
     * Checks length of the specified fields
     * Use {@link Range} annotation to mark the field
     *
     * @throws ValidationException
     */
    public static void checkFieldLengths(Object object) throws ValidationException {
        // Each Range annotation on a String-assignable field is checked against the value's
        // length, inclusive at both ends. With min 1 and max 36, lengths 1 through 36 pass and an
        // empty string throws.
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            for (Annotation annotation : field.getDeclaredAnnotations()) {
                if (annotation instanceof Range) {
                    Range rangeAnn = (Range) annotation;
                    int min = rangeAnn.min();
                    int max = rangeAnn.max();
                    if (field.getType().isAssignableFrom(String.class)) {
                        // setAccessible lets private fields be read. If reading still fails, the
                        // error is logged and the value is treated as null.
                        field.setAccessible(true);
                        String value = null;
                        try {
                            value = (String) field.get(object);
                        } catch (IllegalArgumentException | IllegalAccessException ex) {
                            Logger.log(LogLevel.ERROR, ex);
                        }
                        // Null values are skipped, so an absent value passes here and presence is
                        // left to checkRequiredFields.
                        if (value != null && (min > value.length() || max < value.length())) {
                            throw new ValidationException(
                                String.format("Field's value length is out of bounds [min: %d, max: %d]", min, max),
                                field.getName()
                            );
                        }
                    }
                }
            }
        }
    }
}
