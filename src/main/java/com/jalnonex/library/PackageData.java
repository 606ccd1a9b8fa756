/*
 * Holds the byte positions and sizes used to split device packages, with the package type read
 * from byte TYPE_FIELD.
 */
package com.jalnonex.library;

/**
 * Constant values needed to parse and process data received by the device.
 */
final class PackageData {
  static final int TYPE_FIELD = 1;

  static final int CHALLENGE_PACKAGE_TYPE = 2;
  static final int CHALLENGE_OFFSET = 2;
  static final int CHALLENGE_LENGTH_IN_BYTES = 16;

  static final int STATUS_PACKAGE_TYPE = 3;
  static final int STATUS_PAYLOAD_LENGTH_IN_BYTES = 10;
  /**
   * The signature offset equals the payload length, so the 8-byte signature sits directly after
   * the 10-byte payload, at bytes 10..17.
   */
  static final int STATUS_SIGNATURE_OFFSET = 10;
  static final int STATUS_SIGNATURE_LENGTH_IN_BYTES = 8;
  static final int STATUS_PACKAGE_STATUS_DATA_OFFSET = 2;
  static final int STATUS_PACKAGE_STATUS_DATA_LENGTH = 4;

  static final int TELEMETRY_PACKAGE_TYPE = 4;
  static final int TELEMETRY_DATA_OFFSET = 10;
  static final int TELEMETRY_DATA_LENGTH_IN_BYTES = 224;
  /**
   * Each telemetry offset is the previous offset plus its length: 10 + 224 = 234 for the IV, then
   * 234 + 16 = 250 for the signature, which ends at byte 257.
   */
  static final int TELEMETRY_IV_OFFSET = 234;
  static final int TELEMETRY_IV_LENGTH_IN_BYTES = 16;
  static final int TELEMETRY_SIGNATURE_OFFSET = 250;
  static final int TELEMETRY_SIGNATURE_LENGTH_IN_BYTES = 8;

  static final int EXCHANGE_ERROR_PACKAGE_TYPE = 7;
  static final byte EXCHANGE_ERROR_TYPE_FIELD = 0;

}
