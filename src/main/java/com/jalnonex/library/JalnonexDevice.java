/*
 * Serves as the public entry point: it builds an error parser, a cryptographer and a communication
 * controller, and hands connect, disconnect, command, software-read and key-exchange calls to that
 * controller. Replies come back through an anonymous InternalEventListener that checks signed
 * status and telemetry with the keys of the last OperationToken, signs device challenges, and
 * turns the results into JalnonexEventListener callbacks. Status, telemetry, key exchange and most
 * errors end with commandFinished on the controller, so runCommand must set the token before
 * signed replies arrive.
 */
package com.jalnonex.library;

import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * This class is responsible of handling all the logic between
 * the different components, it represents the entry point to the
 * library
 */
public class JalnonexDevice {

    private final String deviceId;

    /**
     * Set only by the three-argument constructor; when present, connect skips scanning.
     */
    private ScanResult scanResult;

    private final JalnonexEventListener jalnonexEventListener;

    private JalnonexCommunicationController jalnonexCommunicationController;

    private Cryptographer cryptographer;

    /**
     * Supplies the status and challenge keys used to check replies; set by runCommand.
     */
    private OperationToken operationToken;

    private ErrorParser errorParser;

    /**
     * Status bytes cut from the last verified status reply; stays null until one arrives.
     */
    private byte[] status;

    /**
     * Constructor that requires the device ID and an instance of
     * the JalnonexEventListener interface
     *
     * @param jalnonexEventListener instance of JalnonexEventListener
     * @param deviceId unique string that identifies the hardware device
     */
    public JalnonexDevice(JalnonexEventListener jalnonexEventListener, String deviceId) throws NoSuchAlgorithmException {
        this.deviceId = deviceId;
        this.jalnonexEventListener = jalnonexEventListener;
        initialize();
    }

    /**
     * Constructor that requires the device ID, an instance of a ScanResult
     * and an instance of the JalnonexEventListener interface
     *
     * @param scanResult object obtained by the scanner
     * @param jalnonexEventListener instance of JalnonexEventListener
     * @param deviceId unique string that identifies the hardware device
     */
    public JalnonexDevice(JalnonexEventListener jalnonexEventListener, String deviceId, ScanResult scanResult) throws NoSuchAlgorithmException {
        this.deviceId = deviceId;
        this.scanResult = scanResult;
        this.jalnonexEventListener = jalnonexEventListener;
        initialize();
    }
    
    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * initialize() hands it to the controller.
     */
    private final InternalEventListener internalEventListener = new InternalEventListener() {

        @Override
        public void onErrorReceived(ErrorCode error) {
            jalnonexEventListener.onErrorReceived(error);
            // STATUS_UNSIGNED does not release the command here. The null check is needed because
            // the controller may report BLUETOOTH_UNAVAILABLE from inside its own constructor,
            // before the field is assigned.
            if (error != ErrorCode.STATUS_UNSIGNED && jalnonexCommunicationController != null){
                jalnonexCommunicationController.commandFinished();
            }
        }

        @Override
        public void onChallengeSigned(byte[] signature) {
            try {
                jalnonexCommunicationController.sendChallenge(signature);
            } catch (JalnonexError error) {
                onErrorReceived(error.getErrorCode());
            }
        }

        @Override
        public void onCheckStatus(byte[] payload, byte[] signature) {
            try {
                // statusReceived throws JalnonexError when the check fails, so onStatusChecked
                // runs only for payloads that pass the status-key check.
                cryptographer.statusReceived(operationToken.getStatusKey(), payload, signature);
                internalEventListener.onStatusChecked(payload);
            } catch (JalnonexError error) {
                onErrorReceived(error.getErrorCode());
                // commandFinished is also called here, so even a STATUS_UNSIGNED failure on this
                // path releases the command.
                jalnonexCommunicationController.commandFinished();
            }
        }

        @Override
        public void onSignChallenge(byte[] receivedChallenge) {
            try {
                // The challenge is signed with the token's challenge key and passed through
                // onChallengeSigned to the controller.
                byte[] signature = cryptographer.challengeReceived(operationToken.getChallengeKey(), receivedChallenge);
                internalEventListener.onChallengeSigned(signature);
            } catch (JalnonexError error) {
                onErrorReceived(error.getErrorCode());
                jalnonexCommunicationController.commandFinished();
            }
        }

        @Override
        public void onStatusChecked(byte[] newStatus) {
            try {
                Log.d("TAG", Arrays.toString(newStatus));
                // If the parser throws a JalnonexError, its code is reported and status keeps its
                // old value.
                errorParser.parse(newStatus);
                // Keeps bytes from the status data offset up to index 6, exclusive.
                status = Arrays.copyOfRange(newStatus, PackageData.STATUS_PACKAGE_STATUS_DATA_OFFSET, 6);
                jalnonexEventListener.onDeviceStatusReceived(status);
            } catch (JalnonexError error) {
                onErrorReceived(error.getErrorCode());
            } finally {
                // Runs on success and on failure alike, so every status reply ends the command.
                jalnonexCommunicationController.commandFinished();
            }
        }

        @Override
        public void onCommandSent() {
            //Not needed
        }

        @Override
        public void onKeyExchanged(MasterKey key) {
            jalnonexEventListener.onKeyExchanged(key);
            jalnonexCommunicationController.commandFinished();
        }

        @Override
        public void onConnectionError(ErrorCode error) {
            onErrorReceived(error);
        }

        @Override
        public void onDeviceConnected() {
            jalnonexEventListener.onDeviceConnected();
        }

        @Override
        public void onDeviceDisconnected() {
            // A disconnect the app did not ask for is reported as an error, while a manual one
            // goes to onDeviceDisconnected.
            onErrorReceived(ErrorCode.DEVICE_DISCONNECTED);
        }

        @Override
        public void onManuallyDisconnected() {
            jalnonexEventListener.onDeviceDisconnected();
        }

        @Override
        public void onBluetoothDisabled() {
            onErrorReceived(ErrorCode.BLUETOOTH_UNAVAILABLE);
        }

        @Override
        public void onAdvertisementReceived(byte[] advertisement) {
            jalnonexEventListener.onAdvertisementReceived(advertisement);
        }

        @Override
        public void onBatteryLevelReceived(int batteryLevel) {
            jalnonexEventListener.onBatteryLevelReceived(batteryLevel);
        }

        @Override
        public void onCommandFinished(){
            jalnonexCommunicationController.commandFinished();
        }

        @Override
        public void onTelemetryData(byte[] payload, byte[] signature) {
            try {
                cryptographer.statusReceived(operationToken.getStatusKey(), payload, signature);
                // After the check, only the bytes between the telemetry data offset and the IV
                // offset are passed on.
                payload = Arrays.copyOfRange(payload, PackageData.TELEMETRY_DATA_OFFSET, PackageData.TELEMETRY_IV_OFFSET);
                jalnonexEventListener.onTelemetryData(payload);
            } catch (JalnonexError error) {
                onErrorReceived(error.getErrorCode());
            } finally {
                jalnonexCommunicationController.commandFinished();
            }
        }

        @Override
        public void onSoftwareVersionReceived(String softwareVersion) {
            jalnonexEventListener.onSoftwareVersionReceived(softwareVersion);
        }
    };

    private void initialize() throws NoSuchAlgorithmException {
        errorParser = new ErrorParser();
        cryptographer = new Cryptographer();
        // The controller is built last because it needs the cryptographer and starts Bluetooth
        // setup at once.
        jalnonexCommunicationController = new JalnonexCommunicationController(internalEventListener, cryptographer, deviceId);
    }

    /**
     * A scan result passed to the constructor is always used directly; without one, the controller
     * reuses a fresh result or scans for deviceId.
     */
    public void connect() {
        if (this.scanResult == null){
            jalnonexCommunicationController.connect(this.deviceId);
        } else {
            jalnonexCommunicationController.connect(this.scanResult);
        }
    }

    public void disconnect() {
        try {
            jalnonexCommunicationController.disconnectFromDevice();
        } catch (JalnonexError error){
            // A JalnonexError thrown while disconnecting is reported as DEVICE_NOT_CONNECTED,
            // whatever its own code.
            internalEventListener.onErrorReceived(ErrorCode.DEVICE_NOT_CONNECTED);
        }
    }

    public void readSoftware() {
        jalnonexCommunicationController.readSoftware();
    }

    /**
     * Executes the operation attached to the OperationToken
     *
     * @param operationToken class that holds the operation data
     * and the two keys that are needed to authenticate
     * each operation
     */
    public void runCommand(OperationToken operationToken) {
        jalnonexCommunicationController.sendCommand(operationToken.getToken());
        // The token is stored after the command is sent; later status, challenge and telemetry
        // replies read their keys from it.
        this.operationToken = operationToken;
    }

    public void exchangeKey() {
        jalnonexCommunicationController.exchangeKey();
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the stored array itself, not a copy, or null before any status has been received.
     */
    public byte[] getStatus() {
        return status;
    }
}
