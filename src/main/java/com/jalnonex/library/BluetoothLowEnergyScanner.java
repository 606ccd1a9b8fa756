/*
 * Finds a nearby BLE device whose advertised name matches and which carries manufacturer data
 * under JALNONEX_MANUFACTURER_ID, then reports it through OnScanListener. start runs the
 * permission and location checks, which throw JalnonexError synchronously, then rebuilds the
 * filter and starts a low-latency scan. Later outcomes arrive through the listener: the first
 * matching result, a mapped scan failure, or a not-found error when the timer fires. Each of these
 * ends in stopScanIfStarted, which cancels the timer and sets scanIsStopped so later results are
 * dropped.
 */
package com.jalnonex.library;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for scanning BLE devices by name and Jalnonex manufacturer data.
 */
final class BluetoothLowEnergyScanner {
    interface OnScanListener {
        void onDeviceFound(ScanResult result);
        void onScanFailed(JalnonexError e);
    }

    public static final int JALNONEX_MANUFACTURER_ID = 0x0626;
    /**
     * Timeout in milliseconds: 15000 ms after startScan the handler stops the scan and reports
     * SCAN_FAILED_DEVICE_NOT_FOUND.
     */
    private static final int SCAN_PERIOD = 15000;

    private OnScanListener scanListener;

    private BluetoothLeScanner lowEnergyScanner = null;
    private Handler scanHandler = null;

    private ScanSettings scanSettings = null;
    private List<ScanFilter> scanFilters = null;
    /**
     * Cleared when a scan starts and set by every stop; results arriving while it is true are
     * ignored.
     */
    private boolean scanIsStopped = false;

    /**
     * Must run on a thread with a Looper, because the Handler created here binds to the current
     * thread, and the timeout later runs there.
     */
    BluetoothLowEnergyScanner(OnScanListener listener, BluetoothAdapter adapter){
        scanListener = listener;
        initializeLowEnergyScanner(adapter);
        initializeScanSettings();
    }

    /**
     * Takes the scanner only while none is held and the adapter is enabled, so calling this again
     * after Bluetooth turns on fills in a scanner that was missing at construction.
     */
    void initializeLowEnergyScanner(BluetoothAdapter bluetoothAdapter){
        if(lowEnergyScanner == null && bluetoothAdapter.isEnabled()){
            lowEnergyScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    private void initializeScanSettings(){
        scanHandler = new Handler();
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();
        scanFilters = new ArrayList<>();
    }

    /**
     * The checks run first, so a missing permission or disabled location throws before the filter
     * or scan state changes.
     */
    void start(String deviceName) {
        checkLocationPermission();
        checkLocationServiceState();
        prepareScanFilter(deviceName);
        startScanAndSetupStopHandler();
    }

    private void checkLocationServiceState(){
        if(!isLocationEnabled(ContextProvider.getAppContext())){
            throw new JalnonexError(ErrorCode.LOCATION_SERVICE_OFF);
        }
    }
    public static boolean isLocationEnabled(Context context)
    {
        // API 28 and later ask LocationManager directly; older releases read the LOCATION_MODE
        // secure setting, treating a missing value as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isLocationEnabled();
        } else {
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            return (mode != Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    private void checkLocationPermission(){
        // Throws only when both coarse and fine location are denied; either one granted is enough.
        if(ContextCompat.checkSelfPermission(ContextProvider.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ContextProvider.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new JalnonexError(ErrorCode.LOCATION_PERMISSION_NOT_GRANTED);
        }
    }

    private void prepareScanFilter(String deviceName) {
        // Cleared first so repeated starts keep a single filter for the latest name instead of
        // adding one per call.
        scanFilters.clear();
        scanFilters.add(new ScanFilter.Builder()
                .setDeviceName(deviceName)
                .setManufacturerData(JALNONEX_MANUFACTURER_ID, new byte[]{}).build());
    }

    private void startScanAndSetupStopHandler() {
        scanIsStopped = false;
        // With no scanner this returns after resetting the flag, so neither a result nor the
        // timeout callback is delivered.
        if(lowEnergyScanner == null){
            return;
        }
        lowEnergyScanner.startScan(scanFilters, scanSettings, lowEnergyScanCallback);
        // Report a failure if no device is found within the scan period
        scanHandler.postDelayed(() -> {
            stopScanIfStarted();
            scanListener.onScanFailed(new JalnonexError(ErrorCode.SCAN_FAILED_DEVICE_NOT_FOUND));
        }, SCAN_PERIOD);
    }

    /**
     * Handles being called from any outcome path and more than once: stopScan errors are only
     * logged, and the finally block always removes every pending handler message, including the
     * timeout, and marks the scan stopped.
     */
    void stopScanIfStarted() {
        try {
            if (lowEnergyScanner != null) {
                lowEnergyScanner.stopScan(lowEnergyScanCallback);
            }
        }
        catch (IllegalStateException e) {
            Log.d(ContextProvider.getTag(), e.toString());
        }
        finally {
            scanHandler.removeCallbacksAndMessages(null);
            scanIsStopped = true;
        }
    }

    private ScanCallback lowEnergyScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Reports only the first result; results already queued before the stop takes effect
            // find the flag set and are dropped.
            if(!scanIsStopped){
                scanListener.onDeviceFound(result);
                stopScanIfStarted();
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only the four listed codes reach the listener; any other code reports nothing but
            // still stops the scan.
            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    scanListener.onScanFailed(new JalnonexError(ErrorCode.SCAN_FAILED_ALREADY_STARTED));
                    break;
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    scanListener.onScanFailed(new JalnonexError(ErrorCode.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED));
                    break;
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    scanListener.onScanFailed(new JalnonexError(ErrorCode.SCAN_FAILED_FEATURE_UNSUPPORTED));
                    break;
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    scanListener.onScanFailed(new JalnonexError(ErrorCode.SCAN_FAILED_INTERNAL_ERROR));
                    break;
            }
            stopScanIfStarted();
        }
    };
}
