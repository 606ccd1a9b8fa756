/*
 * Defines the fixed set of failures the library reports. Each constant pairs a number from toCode
 * with a readable message from toString. ErrorParser produces NO_COMMAND through REJECTED_EXTEND
 * from status packages, and ExchangeErrorParser produces the EXCHANGE_ constants or UNKNOWN from
 * key exchange. The other constants cover scanning, Bluetooth, GATT and signing failures raised
 * elsewhere. Callers wrap a constant in a JalnonexError or pass it to
 * InternalEventListener.onConnectionError or onErrorReceived.
 */
package com.jalnonex.library;

/**
 * This enum represents all the possible errors that
 * may occur during the normal instruction and data exchange between the
 * phone and the device.
 */
public enum ErrorCode {
  /**
   * Codes run from 0 here to 51 at CONNECTION_FAIL without gaps, so each toCode result equals the
   * constant's ordinal(). Every number is written by hand, so inserting or reordering constants
   * anywhere but the end breaks that match and renumbers nothing.
   */
  NO_ERROR {
    public int toCode() {
      return 0;
    }

    // toString is overridden in every constant, so name(), not toString(), gives the identifier
    // text, and Enum.valueOf accepts only names, never these messages.
    public String toString() {
      return "No error.";
    }
  },
  /**
   * ErrorParser first rejects values outside 0..8, then throws NO_COMMAND through REJECTED_EXTEND
   * (1..8) when a status payload's error field equals the matching StatusError code. It returns
   * without throwing when nothing matches.
   */
  NO_COMMAND {
    public int toCode() {
      return 1;
    }

    public String toString() {
      return "Error: No command.";
    }
  },
  INVALID_TOKEN {
    public int toCode() {
      return 2;
    }

    public String toString() {
      return "Error: Invalid token.";
    }
  },
  BAN_ERROR {
    public int toCode() {
      return 3;
    }

    public String toString() {
      return "Error: Token is banned, token UID is invalid / blacklisted.";
    }
  },
  CHALLENGE_ERROR {
    public int toCode() {
      return 4;
    }

    public String toString() {
      return "Error: Challenge error.";
    }
  },
  DECRYPTION_ERROR {
    public int toCode() {
      return 5;
    }

    public String toString() {
      return "Error: Decryption error.";
    }
  },
  RESPONSE_ERROR {
    public int toCode() {
      return 6;
    }

    public String toString() {
      return "Error: Invalid response.";
    }
  },
  RESPONSE_TIMEOUT {
    public int toCode() {
      return 7;
    }

    public String toString() {
      return "Error: Challenge response timeout.";
    }
  },
  REJECTED_EXTEND {
    public int toCode() {
      return 8;
    }

    public String toString() {
      return "Error: Rejected extend.";
    }
  },
  /**
   * Neither parser in this library maps a device value to codes 9 through 25, 27 through 37, 50 or
   * 51. Those are raised by the connection and signing code.
   */
  BLUETOOTH_UNAVAILABLE {
    public int toCode() {
      return 9;
    }

    public String toString() {
      return "Error: Bluetooth unavailable.";
    }
  },
  LOCATION_PERMISSION_NOT_GRANTED {
    public int toCode() {
      return 10;
    }

    public String toString() {
      return "Error: Location permission not granted.";
    }
  },
  SCAN_FAILED_DEVICE_NOT_FOUND {
    public int toCode() {
      return 11;
    }

    public String toString() {
      return "Error: Device not found. Please make sure that your location is turned on.";
    }
  },
  SCAN_FAILED_ALREADY_STARTED {
    public int toCode() {
      return 12;
    }

    public String toString() {
      return "Error: Scan failed. BLE scan with the same settings is already started.";
    }
  },
  SCAN_FAILED_APPLICATION_REGISTRATION_FAILED {
    public int toCode() {
      return 13;
    }

    public String toString() {
      return "Error: Scan failed. App cannot be registered.";
    }
  },
  SCAN_FAILED_INTERNAL_ERROR {
    public int toCode() {
      return 14;
    }

    public String toString() {
      return "Error: Scan failed. Internal error.";
    }
  },
  SCAN_FAILED_FEATURE_UNSUPPORTED {
    public int toCode() {
      return 15;
    }

    public String toString() {
      return "Error: Scan failed. Feature not supported.";
    }
  },
  DEVICE_DISCONNECTED {
    public int toCode() {
      return 16;
    }

    public String toString() {
      return "Error: Device disconnected.";
    }
  },
  DEVICE_NOT_CONNECTED {
    public int toCode() {
      return 17;
    }

    public String toString() {
      return "Error: Device not connected.";
    }
  },
  BATTERY_CHARACTERISTIC_NOT_FOUND {
    public int toCode() {
      return 18;
    }

    public String toString() {
      return "Error: Battery characteristic not found.";
    }
  },
  GENERIC_COMMUNICATION_CHARACTERISTIC_NOT_FOUND {
    public int toCode() {
      return 19;
    }

    public String toString() {
      return "Error: Generic communication characteristic not found.";
    }
  },
  ENABLE_NOTIFICATION_ERROR {
    public int toCode() {
      return 20;
    }

    public String toString() {
      return "Error: Enable characteristic notifications error.";
    }
  },
  GATT_OPERATION_ERROR {
    public int toCode() {
      return 21;
    }

    public String toString() {
      return "Error: GATT operation error.";
    }
  },
  SOFTWARE_READ_ERROR {
    public int toCode() {
      return 22;
    }

    public String toString() {
      return "Error: Battery read error.";
    }
  },
  WRITE_CHARACTERISTIC_ERROR {
    public int toCode() {
      return 23;
    }

    public String toString() {
      return "Error: Failed to write characteristic.";
    }
  },
  DEVICE_BUSY {
    public int toCode() {
      return 24;
    }

    public String toString() {
      return "Error: Barrier busy.";
    }
  },
  INVALID_GUEST_KEY {
    public int toCode() {
      return 25;
    }

    public String toString() {
      return "Error: Invalid Guest Key.";
    }
  },
  /**
   * ErrorParser throws this when the 4-byte big-endian field at offset 6 of a status payload falls
   * outside 0..8, for example 9 or -1.
   */
  INVALID_ERROR_VALUE {
    public int toCode() {
      return 26;
    }

    public String toString() {
      return "Error: Invalid error value.";
    }
  },
  RTCC_NOT_SET {
    public int toCode() {
      return 27;
    }

    public String toString() {
      return "Error: RTCC bit not set.";
    }
  },
  BARRIER_NOT_INITIALIZED {
    public int toCode() {
      return 28;
    }

    public String toString() {
      return "Error: Barrier not initialized.";
    }
  },
  SIGN_CHALLENGE_ERROR {
    public int toCode() {
      return 29;
    }

    public String toString() {
      return "Error: Sign challenge error.";
    }
  },
  SIGN_STATUS_ERROR {
    public int toCode() {
      return 30;
    }

    public String toString() {
      return "Error: Status check failed.";
    }
  },
  BARRIER_JAMMED {
    public int toCode() {
      return 31;
    }

    public String toString() {
      return "Error: Barrier jammed.";
    }
  },
  NO_CRYPTO_ALGORITHM {
    public int toCode() {
      return 32;
    }

    public String toString() {
      return "Error: Barrier jammed.";
    }
  },
  INVALID_PUBLIC_KEY_LENGTH {
    public int toCode() {
      return 33;
    }

    public String toString() {
      return "Error: Invalid public key length.";
    }
  },
  INVALID_MASTER_KEY_SIGNATURE_LENGTH {
    public int toCode() {
      return 34;
    }

    public String toString() {
      return "Error: Invalid public key length.";
    }
  },
  INVALID_TELEMETRY_LENGTH {
    public int toCode() {
      return 35;
    }

    public String toString() {
      return "Error: Invalid telemetry length.";
    }
  },
  KEY_NOT_SET {
    public int toCode() {
      return 36;
    }

    public String toString() {
      return "Error: key not set.";
    }
  },
  STATUS_UNSIGNED {
    public int toCode() {
      return 37;
    }

    public String toString() {
      return "Error: Unsigned token.";
    }
  },
  /**
   * EXCHANGE_PACKAGE_LENGTH through EXCHANGE_VERIFY_KEY (38..48) match ExchangeError codes 1..11
   * one to one and in the same order, so ExchangeErrorParser's mapping amounts to adding 37. For
   * example, device value 4 (COMPUTE) becomes EXCHANGE_COMPUTE, code 41.
   */
  EXCHANGE_PACKAGE_LENGTH {
    public int toCode() {
      return 38;
    }

    public String toString() {
      return "Sent public key is too short/long";
    }
  },
  EXCHANGE_ECC_KEY {
    public int toCode() {
      return 39;
    }

    public String toString() {
      return "Error: Failed key generation";
    }
  },
  EXCHANGE_ECC_SHARED_SECRET {
    public int toCode() {
      return 40;
    }

    public String toString() {
      return "Error: Master key computation failed.";
    }
  },
  EXCHANGE_COMPUTE {
    public int toCode() {
      return 41;
    }

    public String toString() {
      return "Error: Key storage failed.";
    }
  },
  EXCHANGE_INTERNAL {
    public int toCode() {
      return 42;
    }

    public String toString() {
      return "Error: Internal Exchange error.";
    }
  },
  EXCHANGE_FINGERPRINT_LENGTH {
    public int toCode() {
      return 43;
    }

    public String toString() {
      return "Error: Fingerprint length";
    }
  },
  EXCHANGE_FINGERPRINT_PKG {
    public int toCode() {
      return 44;
    }

    public String toString() {
      return "Error: Fingerprint package.";
    }
  },
  EXCHANGE_FINGERPRINT_CALCULATION {
    public int toCode() {
      return 45;
    }

    public String toString() {
      return "Error: Exchange fingerprint calculation.";
    }
  },
  EXCHANGE_FINGERPRINT {
    public int toCode() {
      return 46;
    }

    public String toString() {
      return "Error: Fingerprint not valid.";
    }
  },
  EXCHANGE_SIGN_CALC {
    public int toCode() {
      return 47;
    }

    public String toString() {
      return "Error: Error during signature calculation.";
    }
  },
  EXCHANGE_VERIFY_KEY {
    public int toCode() {
      return 48;
    }

    public String toString() {
      return "Error: Key verification error.";
    }
  },
  /**
   * ExchangeErrorParser returns this for any exchange byte it does not recognise, such as 0 or 12.
   */
  UNKNOWN {
    public int toCode() {
      return 49;
    }

    public String toString() {
      return "Error: Unkown error.";
    }
  },
  /**
   * Because LOCATION_SERVICE_OFF and CONNECTION_FAIL follow UNKNOWN, UNKNOWN is not the highest
   * code. Their messages, like EXCHANGE_PACKAGE_LENGTH's, lack the "Error:" prefix the others
   * carry.
   */
  LOCATION_SERVICE_OFF {
    public int toCode() {
      return 50;
    }

    public String toString() {
      return "Location service turned off.";
    }
  },
  CONNECTION_FAIL {
    public int toCode() {
      return 51;
    }

    public String toString() {
      return "Connection failed.";
    }
  };

  private static ErrorCode[] cachedValues = null;

  /**
   * Each constant overrides this with its own literal, and no two literals are equal, so a code
   * identifies exactly one constant.
   */
  public abstract int toCode();

  /**
   * @return A user-friendly description of the error.
   */
  public abstract String toString();
}
