package com.jalnonex.library;

/**
 * This class encapsulates an operation token and all its related information
 * required to communicate with the Jalnonex device and prove the rights of the
 * user to execute the command that is embedded within it.
 */
public class OperationToken {
  private final byte[] token;
  private final byte[] statusKey;
  private final byte[] challengeKey;

  /**
   * The constructor of the OperationToken object.
   *
   * @param token An opaque byte array encapsulating the operation token.
   * @param statusKey The key to use to check the status of the operation.
   * @param challengeKey The key used for challenges from the device during
   *                     communication.
   */
  public OperationToken(byte[] token, byte[] statusKey, byte[] challengeKey) {
    // The token and both keys are kept as the caller's own arrays, without copying. The getters
    // hand back those same arrays, so modifying one afterwards alters this token.
    this.token = token;
    this.statusKey = statusKey;
    this.challengeKey = challengeKey;
  }

  /**
   * @return The challenge key of this operation.
   */
  public byte[] getChallengeKey() {
    return challengeKey;
  }

  /**
   * @return The operation token.
   */
  public byte[] getToken() {
    return token;
  }

  /**
   * @return The status key of this operation.
   */
  public byte[] getStatusKey() {
    return statusKey;
  }
}
