/*
 * Turns the JavaScript operation token map into an OperationToken. All three string fields must be
 * present, or a RuntimeException is thrown before anything is decoded. Each field is then
 * Base64-decoded to raw bytes.
 */
package com.zenvofen;

import android.util.Base64;

import com.facebook.react.bridge.ReadableMap;
import com.jalnonex.library.OperationToken;

public class OperationTokenMapper {
    private static final String TOKEN_FIELD = "token";
    private static final String CHALLENGE_KEY_FIELD = "challengeKey";
    private static final String STATUS_KEY_FIELD = "statusKey";


    public static OperationToken map(ReadableMap data) throws RuntimeException {
        String tokenValue = "";
        String statusKeyValue = "";
        String challengeKeyValue = "";
        if (data.hasKey(TOKEN_FIELD) && data.hasKey(CHALLENGE_KEY_FIELD) && data.hasKey(STATUS_KEY_FIELD)) {
            tokenValue = data.getString(TOKEN_FIELD);
            statusKeyValue = data.getString(STATUS_KEY_FIELD);
            challengeKeyValue = data.getString(CHALLENGE_KEY_FIELD);
        } else {
            throw new RuntimeException("malformed data");
        }
        // For example, a token of "AQI=" decodes to the two bytes 1 and 2; text that is not valid
        // Base64 throws IllegalArgumentException, which runCommand also catches.
        byte[] token = Base64.decode(tokenValue, Base64.DEFAULT);
        byte[] challengeKey = Base64.decode(challengeKeyValue, Base64.DEFAULT);
        byte[] statusKey = Base64.decode(statusKeyValue, Base64.DEFAULT);
        // The constructor takes the status key before the challenge key, the reverse of the order
        // in which the fields are decoded.
        return new OperationToken(token, statusKey, challengeKey);
    }
}
