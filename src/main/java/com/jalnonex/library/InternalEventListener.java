package com.jalnonex.library;

/**
 * This listener is only used internally in the library to relay data
 * received from the device.
 */
interface InternalEventListener {
  /**
   * Is called when the BLE Advertisement of the device is received.
   *
   * @param rawAdvertisement The raw advertisement data.
   */
  void onAdvertisementReceived(byte[] rawAdvertisement);

  /**
   * Is called when the firmware version of the device is received.
   *
   * @param version The firmware version.
   */
  void onSoftwareVersionReceived(String version);

  /**
   * Is called when the current battery level of the device is received.
   *
   * @param batteryLevel The current battery level.
   */
  void onBatteryLevelReceived(int batteryLevel);

  /**
   * Is called when a connection error occurs.
   *
   * @param errorCode The error code indicating the cause of the error.
   */
  void onConnectionError(ErrorCode errorCode);

  /**
   * Is called when the device disconnects without application intervention.
   */
  void onDeviceDisconnected();

  /**
   * Is called when the device disconnects as a result of disconnect being
   * called on the connection.
   */
  void onManuallyDisconnected();

  /**
   * Is called when a device is properly connected.
   */
  void onDeviceConnected();

  /**
   * Is called when a command was successfully sent.
   */
  void onCommandSent();

  /**
   * Is called when a key exchange was completed and the key
   * was sent back from the device.
   *
   * @param masterKey The exchanged master key.
   */
  void onKeyExchanged(MasterKey masterKey);

  /**
   * Is called when the challenge received from the device was successfully signed.
   *
   * @param signature The challenge signature.
   */
  void onChallengeSigned(byte[] signature);

  /**
   * Is called when the device has finished processing the last command.
   */
  void onCommandFinished();

  /**
   * Is called when a status was sent from the device.
   *
   * @param status The message status indicating the device status.
   */
  void onStatusChecked(byte[] status);

  /**
   * Is called when a signed status is received.
   *
   * @param statusData The actual packet data of the status.
   * @param signature  The signature of the status.
   */
  void onCheckStatus(byte[] statusData, byte[] signature);

  /**
   * Is called when a signed telemetry package is received.
   *
   * @param telemetryData The actual packet data of the telemetry.
   * @param signature     The signature of the telemetry.
   */
  void onTelemetryData(byte[] telemetryData, byte[] signature);

  /**
   * Is called when an error code was sent back from the device.
   *
   * @param errorCode The code indicating which error occurred.
   */
  void onErrorReceived(ErrorCode errorCode);

  /**
   * Is called when a challenge is received from the device.
   *
   * @param challenge The challenge received from the device.
   */
  void onSignChallenge(byte[] challenge);


  /**
   * Is called when the bluetooth adapter is disabled.
   */
  void onBluetoothDisabled();
}
