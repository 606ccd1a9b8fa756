package com.jalnonex.library;

import java.nio.ByteBuffer;

/**
 * Parser used to parse error codes in the received status packages.
 * Throws an exception if an error code is defined.
 */
final class ErrorParser {
  /**
   * The error field is accepted only within 0 to 8 inclusive. Anything else is rejected before the
   * individual checks run.
   */
  private final int MIN_ERROR_VALUE = 0;
  private final int MAX_ERROR_VALUE = 8;
  private final int ERROR_OFFSET = 6;
  private final int ERROR_LENGTH_IN_BYTES = 4;

  /**
   * Parses the status package payload for the error field.
   *
   * If an error value is found the corresponding
   * {@link JalnonexError} is thrown.
   *
   * @param payload The status package payload to parse.
   *
   * @throws JalnonexError Thrown when an error code is found.
   */
  void parse(byte[] payload) throws JalnonexError{
    // This reads 4 big-endian bytes at offsets 6 to 9, so the payload must hold at least 10 bytes;
    // a shorter one makes wrap throw IndexOutOfBoundsException. For example, bytes 00 00 00 02
    // give 2.
    int errorValue = ByteBuffer.wrap(payload, ERROR_OFFSET, ERROR_LENGTH_IN_BYTES).getInt();

    if (errorValue < MIN_ERROR_VALUE || errorValue > MAX_ERROR_VALUE) {
      throw new JalnonexError(ErrorCode.INVALID_ERROR_VALUE);
    }

    // A value within range that matches none of the checks below returns normally without
    // throwing.
    if (errorValue == StatusError.NO_COMMAND.toCode()) {
      throw new JalnonexError(ErrorCode.NO_COMMAND);
    }

    if (errorValue == StatusError.INVALID_TOKEN.toCode()) {
      throw new JalnonexError(ErrorCode.INVALID_TOKEN);
    }

    if (errorValue == StatusError.BAN_ERROR.toCode()) {
      throw new JalnonexError(ErrorCode.BAN_ERROR);
    }

    if (errorValue == StatusError.CHALLENGE_ERROR.toCode()) {
      throw new JalnonexError(ErrorCode.CHALLENGE_ERROR);
    }

    if (errorValue == StatusError.DECRYPTION_ERROR.toCode()) {
      throw new JalnonexError(ErrorCode.DECRYPTION_ERROR);
    }

    if (errorValue == StatusError.RESPONSE_ERROR.toCode()) {
      throw new JalnonexError(ErrorCode.RESPONSE_ERROR);
    }

    if (errorValue == StatusError.RESPONSE_TIMEOUT.toCode()) {
      throw new JalnonexError(ErrorCode.RESPONSE_TIMEOUT);
    }

    if (errorValue == StatusError.REJECTED_EXTEND.toCode()) {
      throw new JalnonexError(ErrorCode.REJECTED_EXTEND);
    }
  }
}
