/*
 * Names the stages of a connection's command and key-exchange sequence; the two checks throw
 * DEVICE_BUSY unless the state is exactly STANDBY or CHALLENGE_SENT respectively.
 */
package com.jalnonex.library;

enum DeviceState {
    DISCONNECTED,
    STANDBY,
    COMMAND_RECEIVED,
    CHALLENGE_SENT,
    CHALLENGE_RECEIVED,
    TELEMETRY_COMMAND_RECEIVED,
    PUBLIC_KEY_SENT,
    PUBLIC_KEY_RECEIVED,
    FINGERPRINT_SENT;

    void checkIsAvailableForCommand(){
        if(this != STANDBY)
            throw new JalnonexError(ErrorCode.DEVICE_BUSY);
    }

    void checkIsAvailableForChallenge(){
        if(this != CHALLENGE_SENT)
            throw new JalnonexError(ErrorCode.DEVICE_BUSY);
    }
}
