package com.jalnonex.library;

/**
 * This class encapsulates a master key negotiated with a device.
 */
public class MasterKey {
  private final byte[] key;
  private final byte[] signature;
  private final byte[] publicKey;

  /**
   * The arrays are stored as given, without copying. The getters return the same arrays, so any
   * change made by a caller is seen here too.
   */
  public MasterKey(byte[] key, byte[] signature, byte[] publicKey) {
    this.key = key;
    this.signature = signature;
    this.publicKey = publicKey;
  }

  /**
   * @return The signature of the key.
   */
  public byte[] getSignature() {
    return signature;
  }

  /**
   * @return The master key.
   */
  public byte[] getKey() {
    return key;
  }

  /**
   * @return The public key.
   */
  public byte[] getPublicKey() {
    return publicKey;
  }
}
