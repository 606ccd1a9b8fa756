/*
 * Callback set through which device events reach the bridge module, each keyed by the caller's
 * integer id; the module implements it, and the per-device listeners built in create forward into
 * these methods.
 */
package com.zenvofen;

import com.jalnonex.library.ErrorCode;
import com.jalnonex.library.MasterKey;

public interface JalnonexDevicesListener {
    void onDevicesConnected(Integer id);
    void onDevicesDisconnected(Integer id);
    void onDevicesErrorReceived(Integer id, ErrorCode error);
    void onDevicesStatusReceived(Integer id, byte[] state);
    void onDevicesBatteryLevelReceived(Integer id, int level);
    void onDevicesMasterKeyExchanged(Integer id, MasterKey master);
    void onDevicesAdvertisementReceived(Integer id, byte[] data);
    void onDevicesTelemetryReceived(Integer id, byte[] data);
    void onDevicesSoftwareVersionReceived(Integer id, String softwareVersion);
}
