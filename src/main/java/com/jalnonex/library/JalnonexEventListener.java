package com.jalnonex.library;

/**
 * <p>
 * This class defines the events that inform the developer about
 * different events triggered by the SDK such as errors or
 * command feedback
 * </p>
 */
public interface JalnonexEventListener {

    /**
     * Gets called when an error ocurred
     *
     * @param error Error received from the SDK
     */
    void onErrorReceived(ErrorCode error);

    void onDeviceStatusReceived(byte[] statusBuffer);

    void onDeviceConnected();

    void onDeviceDisconnected();

    void onBatteryLevelReceived(int batteryLevel);

    void onKeyExchanged(MasterKey masterKey);

    void onAdvertisementReceived(byte[] buffer);

    void onTelemetryData(byte[] telemetryData);

    void onSoftwareVersionReceived(String softwareVersion);
}
