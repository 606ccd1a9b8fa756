package com.jalnonex.library;

/**
 * Parses the error data received during key exchange into a
 * {@link JalnonexError}.
 */
final class ExchangeErrorParser {
  /**
   * Parse an exchange error value into a {@link JalnonexError} that represents
   * the same error.
   *
   * @param value The exchange error value to parse.
   * @return The corresponding {@link JalnonexError}.
   */
  public static JalnonexError parse(byte value) {
    // The byte is widened to int before comparing, and it is signed, so values above 127 come out
    // negative and match nothing. Each code is distinct, so the order of the checks does not
    // matter.
    if (value == ExchangeError.COMPUTE.toCode())
      return new JalnonexError(ErrorCode.EXCHANGE_COMPUTE);
    if (value == ExchangeError.ECC_KEY.toCode())
      return new JalnonexError(ErrorCode.EXCHANGE_ECC_KEY);
    if (value == ExchangeError.PACKAGE_LENGTH.toCode())
      return new JalnonexError(ErrorCode.EXCHANGE_PACKAGE_LENGTH);
    if (value == ExchangeError.ECC_SHARED_SECRET.toCode())
      return new JalnonexError(ErrorCode.EXCHANGE_ECC_SHARED_SECRET);
    if (value == ExchangeError.INTERNAL.toCode())
      return new JalnonexError(ErrorCode.EXCHANGE_INTERNAL);
    if (value == ExchangeError.FINGERPRINT_LENGTH.toCode())
      return new JalnonexError(ErrorCode.EXCHANGE_FINGERPRINT_LENGTH);
    if (value == ExchangeError.FINGERPRINT_PKG.toCode())
      return new JalnonexError(ErrorCode.EXCHANGE_FINGERPRINT_PKG);
    if (value == ExchangeError.FINGERPRINT_CALCULATION.toCode())
      return new JalnonexError(ErrorCode.EXCHANGE_FINGERPRINT_CALCULATION);
    if (value == ExchangeError.FINGERPRINT.toCode())
      return new JalnonexError(ErrorCode.EXCHANGE_FINGERPRINT);
    if (value == ExchangeError.SIGN_CALC.toCode())
      return new JalnonexError(ErrorCode.EXCHANGE_SIGN_CALC);
    if (value == ExchangeError.VERIFY_KEY.toCode())
      return new JalnonexError(ErrorCode.EXCHANGE_VERIFY_KEY);
    // The method always returns a JalnonexError and never throws or returns null. Throwing the
    // result is left to the caller.
    return new JalnonexError(ErrorCode.UNKNOWN);
  }
}
