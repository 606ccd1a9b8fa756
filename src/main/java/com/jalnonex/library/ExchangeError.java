/*
 * Lists the key-exchange failure values a device reports, numbered 1 to 11 in declaration order.
 * ExchangeErrorParser compares a received byte with each toCode and maps a match to its EXCHANGE_
 * ErrorCode. Any other byte, including 0, becomes UNKNOWN.
 */
package com.jalnonex.library;

/**
 * This enum represents all the error values returned by the device during
 * key exchange.
 */
public enum ExchangeError {
  PACKAGE_LENGTH {
    public int toCode() {
      return 1;
    }
  },
  ECC_KEY {
    public int toCode() {
      return 2;
    }
  },
  ECC_SHARED_SECRET {
    public int toCode() {
      return 3;
    }
  },
  COMPUTE {
    public int toCode() {
      return 4;
    }
  },
  INTERNAL {
    public int toCode() {
      return 5;
    }
  },
  FINGERPRINT_LENGTH {
    public int toCode() {
      return 6;
    }
  },
  FINGERPRINT_PKG {
    public int toCode() {
      return 7;
    }
  },
  FINGERPRINT_CALCULATION {
    public int toCode() {
      return 8;
    }
  },
  FINGERPRINT {
    public int toCode() {
      return 9;
    }
  },
  SIGN_CALC {
    public int toCode() {
      return 10;
    }
  },
  VERIFY_KEY {
    public int toCode() {
      return 11;
    }
  };

  public abstract int toCode();
}
