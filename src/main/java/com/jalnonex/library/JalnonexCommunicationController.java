/*
 * Links Bluetooth adapter setup, BLE scanning, GATT connection handling and an elliptic-curve key
 * agreement, and passes every result or failure up through one InternalEventListener. A connect
 * request either reuses a scan result less than ten seconds old or starts a scan; when the scan
 * finds the device, its advertisement data is passed up and a connection starts at once. The key
 * exchange spans calls in a fixed order: exchangeKey creates and stores a key pair,
 * onPublicKeyReceived derives the shared secret from the peer's coordinates, and for most device
 * ids onSharedSecretSignatureReceived then builds the MasterKey and clears the secret.
 */
package com.jalnonex.library;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

/**
 * Responsible of managing the interactions between the different communication components
 */
final class JalnonexCommunicationController implements BluetoothStateListener.OnStateChanged,
        BluetoothLowEnergyScanner.OnScanListener,
        BluetoothGattController.OnGattEventListener {

    /**
     * End index of the peer public key in the received payload: bytes 0 to 31 are X and bytes 32
     * to 63 are Y.
     */
    private static final byte MASTER_KEY_PUBLIC_KEY_BYTE_SIZE = 64;

    /**
     * Length of the renew signature that starts the combined signature buffer; every byte after it
     * is the invalidate signature.
     */
    private static final byte MASTER_KEY_SIGNATURE_BYTE_SIZE = 64;

    /**
     * Counted in seconds; hasScanResultExpired multiplies it by 1000 to compare with milliseconds.
     */
    private static final byte SCAN_RESULT_TTL = 10;

    private final String deviceId;

    private BluetoothResolver bluetoothResolver;

    private BluetoothStateListener bluetoothStateListener;

    private BluetoothLowEnergyScanner bluetoothLowEnergyScanner;

    private BluetoothGattController bluetoothGattController;

    /**
     * Last device seen, set either by connect(ScanResult) or by a scan hit, and reused by
     * connect(String) while still fresh.
     */
    private ScanResult scanResult;

    /**
     * Wall-clock milliseconds at which scanResult was stored; used only for the freshness check.
     */
    private long scanResultTimestamp;

    private final InternalEventListener internalEventListener;

    private final Cryptographer cryptographer;

    /**
     * Created by exchangeKey; its private half is needed later in onPublicKeyReceived, so
     * exchangeKey must run first.
     */
    private KeyPair keyPair;

    /**
     * Holds the derived secret between onPublicKeyReceived and onSharedSecretSignatureReceived,
     * which sets it back to null.
     */
    private byte[] sharedSecret;

    JalnonexCommunicationController(InternalEventListener internalEventListener,
                                   Cryptographer cryptographer,
                                   String deviceId) {
        this.internalEventListener = internalEventListener;
        this.cryptographer = cryptographer;
        this.deviceId = deviceId;
        initialize();
    }

    /**
     * An adapter setup failure is reported as BLUETOOTH_UNAVAILABLE, but the finally block still
     * builds the state listener, scanner and GATT controller whether or not the setup threw.
     */
    private void initialize() {
        try {
            bluetoothResolver = new BluetoothResolver();
            bluetoothResolver.initializeBluetoothAdapter();
        } catch (RuntimeException e) {
            internalEventListener.onErrorReceived(ErrorCode.BLUETOOTH_UNAVAILABLE);
        } finally {
            bluetoothStateListener = new BluetoothStateListener(this);
            bluetoothLowEnergyScanner = new BluetoothLowEnergyScanner(this, bluetoothResolver.getAdapter());
            bluetoothGattController = new BluetoothGattController(this);
        }
    }

    @Override
    public void onBluetoothEnabled() {
        // The scanner is set up again from the adapter each time Bluetooth comes back on.
        bluetoothLowEnergyScanner.initializeLowEnergyScanner(bluetoothResolver.getAdapter());
    }

    @Override
    public void onBluetoothDisabled() {
        // Stops any running scan before the listener is told Bluetooth is off.
        bluetoothLowEnergyScanner.stopScanIfStarted();
        internalEventListener.onBluetoothDisabled();
    }

    void connect(ScanResult scanResult) {
        this.scanResult = scanResult;
        // Stamping the time here lets a later connect(String) within ten seconds skip scanning.
        scanResultTimestamp = System.currentTimeMillis();
        connectToDevice();
    }

    void connect(String deviceId) {
        // Scans when no result is held or the held one has expired; otherwise it connects straight
        // to the stored device.
        if (scanResult == null || hasScanResultExpired(scanResultTimestamp)) {
            scanForDevice(deviceId);
        } else {
            connectToDevice();
        }
    }

    /**
     * Example with a TTL of 10: 9,999 ms elapsed is still valid and 10,000 ms is expired. A
     * negative elapsed time, from the clock moving backwards, also counts as expired.
     */
    private boolean hasScanResultExpired(long scanResultTimestamp) {
        long elapsedTime = System.currentTimeMillis() - scanResultTimestamp;
        if (elapsedTime < 0) return true;
        return elapsedTime >= (SCAN_RESULT_TTL * 1000);
    }

    void scanForDevice(String deviceId) {
        try {
            // A JalnonexError from the availability check or from starting the scan is turned into
            // an error event instead of being thrown to the caller.
            bluetoothResolver.checkAvailability();
            bluetoothLowEnergyScanner.start(deviceId);
        } catch (JalnonexError error) {
            internalEventListener.onErrorReceived(error.getErrorCode());
        }
    }

    @Override
    public void onDeviceFound(ScanResult scanResult) {
        // Storing the hit with a new timestamp lets later connect(String) calls reuse it for ten
        // seconds.
        this.scanResult = scanResult;
        scanResultTimestamp = System.currentTimeMillis();
        // Only the manufacturer-specific block under the scanner's manufacturer id is forwarded;
        // the device then gets a connection attempt right away.
        byte[] advertisementData = scanResult.getScanRecord().getManufacturerSpecificData(BluetoothLowEnergyScanner.JALNONEX_MANUFACTURER_ID);
        internalEventListener.onAdvertisementReceived(advertisementData);
        connectToDevice();
    }

    @Override
    public void onScanFailed(JalnonexError error) {
        internalEventListener.onErrorReceived(error.getErrorCode());
    }

    /**
     * If scanResult is null, the NullPointerException is caught and only logged, so neither a
     * connection attempt nor an error event follows.
     */
    private void connectToDevice() {
        try {
            BluetoothDevice device = scanResult.getDevice();
            bluetoothGattController.connectToDevice(device);
        } catch (NullPointerException e) {
            Log.d(ContextProvider.getTag(), e.toString());
        }
    }

    void disconnectFromDevice() {
        // Stopping the scan first keeps a running scan from finding the device and connecting
        // again through onDeviceFound.
        bluetoothLowEnergyScanner.stopScanIfStarted();
        if (bluetoothGattController.isDeviceConnected()) {
            bluetoothGattController.disconnect();
        } else {
            internalEventListener.onErrorReceived(ErrorCode.DEVICE_NOT_CONNECTED);
        }
    }

    @Override
    public void onDeviceConnected() {
        internalEventListener.onDeviceConnected();
    }

    @Override
    public void onDeviceDisconnected() {
        internalEventListener.onDeviceDisconnected();
    }

    @Override
    public void onManuallyDisconnected() {
        internalEventListener.onManuallyDisconnected();
    }

    @Override
    public void onBatteryLevelReceived(int batteryLevel) {
        internalEventListener.onBatteryLevelReceived(batteryLevel);
    }

    /**
     * @param payload command payload
     */
    void sendCommand(byte[] payload) {
        bluetoothGattController.sendCommand(payload);
    }

    void readSoftware() {
        bluetoothGattController.readSoftware();
    }

    /**
     * Starts the exchange of the master key by generating the pair
     * and sending the public key over BLE
     *
     */
    void exchangeKey() {
        try {
            keyPair = cryptographer.generateKeyPair();
            // Sends only the raw public key coordinates, which the peer answers through
            // onPublicKeyReceived.
            byte[] publicKey = cryptographer.extractPubKeyCoordinates((ECPublicKey) keyPair.getPublic());
            bluetoothGattController.exchangeKey(publicKey);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
            internalEventListener.onErrorReceived(ErrorCode.NO_CRYPTO_ALGORITHM);
            e.printStackTrace();
        } catch (JalnonexError error){
            internalEventListener.onErrorReceived(error.getErrorCode());
        } catch (Exception e){
            internalEventListener.onErrorReceived(ErrorCode.UNKNOWN);
        }
    }

    /**
     * Sends the challenge signature over BLE
     *
     * @param signature challenge signature
     */
    void sendChallenge(byte[] signature){
        bluetoothGattController.sendChallenge(signature);
    }

    void commandFinished() {
        bluetoothGattController.commandFinished();
    }

    /**
     * Internal Event listeners
     */

    @Override
    public void onCheckStatus(byte[] payload, byte[] signature) {
        internalEventListener.onCheckStatus(payload, signature);
    }

    @Override
    public void onSignChallenge(byte[] receivedChallenge) {
        internalEventListener.onSignChallenge(receivedChallenge);
    }

    @Override
    public void onCommandSent() {
        internalEventListener.onCommandSent();
    }

    @Override
    public void onGattErrorReceived(ErrorCode error) {
        internalEventListener.onErrorReceived(error);
    }

    @Override
    public void onConnectionError(ErrorCode error) {
        internalEventListener.onConnectionError(error);
    }

    @Override
    public void onPublicKeyReceived(byte[] payloadData) {
        try {
            // The peer's payload is split into two 32-byte coordinates, which become a PublicKey
            // for key agreement with the stored private key.
            byte[] externalPublicKeyX = Arrays.copyOfRange(payloadData, 0, 32);
            byte[] externalPublicKeyY = Arrays.copyOfRange(payloadData, 32, MASTER_KEY_PUBLIC_KEY_BYTE_SIZE);
            PublicKey externalPublicKey = cryptographer.generatePubKeyFromCoords(externalPublicKeyX, externalPublicKeyY);

            sharedSecret = cryptographer.generateMasterKey(keyPair.getPrivate(), externalPublicKey);

            // Ids containing this text get the MasterKey right away, with empty renew and
            // invalidate signatures; other ids send a fingerprint of the secret and the id, then
            // wait for onSharedSecretSignatureReceived.
            if (deviceId.contains("Jalnonex")) {
                MasterKey masterKey = new MasterKey(
                        sharedSecret,
                        new byte[0],
                        new byte[0]
                );
                internalEventListener.onKeyExchanged(masterKey);
            } else {
                byte []sharedSecretFingerprint = cryptographer.generateSharedSecretFingerprint(sharedSecret, deviceId);
                bluetoothGattController.sendSharedSecretFingerprint(sharedSecretFingerprint);
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException e) {
            e.printStackTrace();
            internalEventListener.onErrorReceived(ErrorCode.EXCHANGE_ECC_SHARED_SECRET);
        } catch (JalnonexError error) {
            internalEventListener.onErrorReceived(error.getErrorCode());
        }
    }

    @Override
    public void onSharedSecretSignatureReceived(byte[] signature) {
        // Example: a 128-byte buffer gives a 64-byte renew signature (bytes 0 to 63) and a 64-byte
        // invalidate signature (bytes 64 to 127).
        byte[] renewSigBuf = Arrays.copyOfRange(signature, 0, MASTER_KEY_SIGNATURE_BYTE_SIZE);
        byte[] invalidateSigBuf = Arrays.copyOfRange(signature, MASTER_KEY_SIGNATURE_BYTE_SIZE, signature.length);

        MasterKey masterKey = new MasterKey(
                sharedSecret,
                renewSigBuf,
                invalidateSigBuf
        );
        internalEventListener.onKeyExchanged(masterKey);
        // The secret is dropped once it has been passed on inside the MasterKey.
        sharedSecret = null;
    }

    @Override
    public void onCheckTelemetry(byte[] payload, byte[] signature) {
        internalEventListener.onTelemetryData(payload, signature);
    }

    @Override
    public void onSoftwareVersionReceived(String softwareVersion) {
        internalEventListener.onSoftwareVersionReceived(softwareVersion);
    }
}
