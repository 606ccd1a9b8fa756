/*
 * Maintains one Bluetooth LE GATT client link and turns traffic on a single notify-and-write
 * characteristic into listener events. connectToDevice arms a timeout and starts connect attempts;
 * a connected state triggers service discovery, which stores the characteristics and then reports
 * onDeviceConnected. Each incoming notification is read according to deviceState. It is either
 * parsed at once as a status or challenge package, or collected into a fixed buffer (public key,
 * key signature or telemetry) until that buffer is exactly full. The write methods advance
 * deviceState, and a refused command or challenge is stored and resent from the next write
 * confirmation.
 */
package com.jalnonex.library;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;

import java.util.Arrays;
import java.util.UUID;

/**
 * Inner helper class for managing the GATT Server
 */
final class BluetoothGattController {
    /**
     * Counts connect attempts, not retries after the first. resolveConnect decrements before each
     * attempt, so the counter values 3, 2 and 1 each allow one attempt, and reaching 0 reports
     * CONNECTION_FAIL.
     */
    private static final byte MAX_CONNECTION_RETRIES = 3;
    /**
     * Bounds the whole connect sequence, retries included, because connectToDevice posts this
     * delay only once.
     */
    private static final int CONNECTION_TIMEOUT_MILLISECONDS = 5000;

    /**
     * Each buffer below is complete only when its offset equals this length exactly; a
     * notification that would overrun it is rejected.
     */
    private static final int TELEMETRY_BYTE_LENGTH = 258;
    private static final byte PUBLIC_KEY_LENGTH = 64;
    private static final int MASTER_KEY_SIGNATURE_LENGTH = 128;

    private BluetoothGatt bluetoothGatt = null;
    private BluetoothGattCharacteristic batteryCharacteristic = null;
    private BluetoothGattCharacteristic genericCommunicationCharacteristic = null;
    private BluetoothGattCharacteristic softwareCharacteristic = null;
    /**
     * Selects how readGenericCommunicationCharacteristic reads each notification and which write
     * methods are allowed. It stays DISCONNECTED until discovery succeeds and then becomes
     * STANDBY.
     */
    private DeviceState deviceState = DeviceState.DISCONNECTED;

    /**
     * Each slot holds only the latest refused write, so a second refusal before the next write
     * callback replaces the first.
     */
    private byte[] enqueuedChallenge = null;
    private byte[] enqueuedCommand = null;
    private BluetoothGattCharacteristic enqueuedCharacteristic = null;
    /**
     * While non-null, a connection is still wanted: deviceDisconnected retries through
     * reconnectIfNeeded. It is cleared on STATE_CONNECTED or when the timeout fires.
     */
    private BluetoothDevice deviceToConnect = null;
    private final boolean AUTO_CONNECT = false;
    /**
     * Set by disconnect and consumed by the next deviceDisconnected, so that one disconnect is
     * reported as manual.
     */
    private boolean isManuallyDisconnected = false;

    /**
     * A byte is enough here because the offset never exceeds 64, and the sum with a package length
     * is computed as an int.
     */
    private byte publicKeyOffset = 0;
    private final byte[] publicKeyBuffer = new byte[PUBLIC_KEY_LENGTH];

    private int masterKeySignatureOffset = 0;
    private final byte[] masterKeySignatureBuffer = new byte[MASTER_KEY_SIGNATURE_LENGTH];

    private int telemetryDataOffset = 0;
    private final byte[] telemetryBuffer = new byte[TELEMETRY_BYTE_LENGTH];

    /**
     * removeCallbacksAndMessages(null) on this handler clears every pending runnable, which
     * includes the connection timeout.
     */
    private Handler connectionHandler = null;

    /**
     * True from the first attempt until connection, timeout or exhaustion; it keeps retry
     * disconnects from being reported as onDeviceDisconnected.
     */
    private boolean isConnecting = false;

    /**
     * Receives every result of this controller; it is invoked from the GATT callbacks and from the
     * timeout runnable.
     */
    interface OnGattEventListener {
        void onDeviceConnected();

        void onDeviceDisconnected();

        void onManuallyDisconnected();

        void onBatteryLevelReceived(int percent);

        void onSignChallenge(byte[] challenge);

        void onCheckStatus(byte[] statusPack, byte[] challengeResponse);

        void onCheckTelemetry(byte[] telemetryPackage, byte[] signature);

        void onSoftwareVersionReceived(String softwareVersion);

        void onGattErrorReceived(ErrorCode errorCode);

        void onCommandSent();

        void onPublicKeyReceived(byte[] publicKey);

        void onSharedSecretSignatureReceived(byte[] signature);

        void onConnectionError(ErrorCode errorCode);
    }

    private OnGattEventListener gattEventListener;


    BluetoothGattController(OnGattEventListener listener) {
        this.gattEventListener = listener;
        // The no-argument Handler binds to the Looper of the constructing thread, so the
        // constructor must run on a thread that has one.
        connectionHandler = new Handler();
    }

    /**
     * Connect to device
     *
     * @param device that will be connected to
     */
    void connectToDevice(final BluetoothDevice device) {
        // Runs after CONNECTION_TIMEOUT_MILLISECONDS unless a connected state or retry exhaustion
        // removes it first.
        Runnable timeout = () -> {
            isConnecting = false;
            deviceToConnect = null;
            gattEventListener.onGattErrorReceived(ErrorCode.CONNECTION_FAIL);
            // A link that never came up sends no disconnect callback, so the gatt is closed here.
            resetGattController();
        };
        connectionHandler.postDelayed(timeout, CONNECTION_TIMEOUT_MILLISECONDS);
        // The retry count and target device are set after the timeout is armed but before any
        // attempt, because resolveConnect reads both.
        connectionRetriesLeft = MAX_CONNECTION_RETRIES;
        deviceToConnect = device;

        // When a link already exists, the new device is reached through the disconnect callback:
        // deviceDisconnected closes the old gatt, reports onManuallyDisconnected, and then calls
        // resolveConnect because deviceToConnect is set.
        if (isDeviceConnected()) {
            disconnect();
        } else {
            resolveConnect();
        }
    }

    private byte connectionRetriesLeft;

    /**
     * Makes one attempt per call. A failed attempt comes back through onConnectionStateChange as a
     * disconnect or an error status, which ends in deviceDisconnected and then here again.
     */
    private void resolveConnect() {
        isConnecting = true;
        if (connectionRetriesLeft == 0) {
            gattEventListener.onGattErrorReceived(ErrorCode.CONNECTION_FAIL);
            // The connection attempt has failed for good, so the pending timeout is removed to
            // keep it from reporting CONNECTION_FAIL a second time.
            connectionHandler.removeCallbacksAndMessages(null);
            resetGattController();
            isConnecting = false;
        } else {
            connectionRetriesLeft--;
            if (bluetoothGatt != null) {
                bluetoothGatt.connect();
            } else {
                // The transport overload of connectGatt exists from API 23; TRANSPORT_LE keeps
                // dual-mode devices on the LE transport.
                if (isAndroidMarshmallowOrHigher()) {
                    bluetoothGatt = deviceToConnect.connectGatt(ContextProvider.getAppContext(), AUTO_CONNECT, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    bluetoothGatt = deviceToConnect.connectGatt(ContextProvider.getAppContext(), AUTO_CONNECT, bluetoothGattCallback);
                }
            }
        }
    }

    private boolean isAndroidMarshmallowOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Turns a non-success GATT status into an exception, so each callback sends failures to its
     * own catch block.
     */
    private void checkIsOperationSuccessful(int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            throw new JalnonexError(ErrorCode.GATT_OPERATION_ERROR);
        }
    }

    /**
     * STATE_CONNECTED only starts discovery, and the connection is reported later from
     * onServicesDiscovered. States other than connected and disconnected are ignored.
     */
    private void resolveNewState(int newState) {

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            bluetoothGatt.discoverServices();

            // Connection was successful, reset hard reconnection
            deviceToConnect = null;
            connectionHandler.removeCallbacksAndMessages(null);
            isConnecting = false;
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            deviceDisconnected();
        }
    }


    /**
     * The gatt is reset before any event is reported, so listeners see isDeviceConnected() false.
     * The reconnect comes last, after the disconnect has been reported.
     */
    private void deviceDisconnected() {
        resetGattController();

        if (isManuallyDisconnected) {
            gattEventListener.onManuallyDisconnected();
            isManuallyDisconnected = false;
        } else if (!isConnecting) {
            gattEventListener.onDeviceDisconnected();
        }

        reconnectIfNeeded();
    }

    /**
     * close() releases the client. Nulling the characteristics and setting DISCONNECTED makes the
     * state checks in the write methods refuse further writes.
     */
    private void resetGattController() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothGatt = null;
        deviceState = DeviceState.DISCONNECTED;
        batteryCharacteristic = null;
        genericCommunicationCharacteristic = null;
        softwareCharacteristic = null;
    }

    /**
     * Does nothing without a gatt; otherwise the result arrives asynchronously through
     * onConnectionStateChange.
     */
    void disconnect() {
        if (bluetoothGatt != null) {
            isManuallyDisconnected = true;
            bluetoothGatt.disconnect();
        }
    }


    private void reconnectIfNeeded() {
        if (deviceToConnect != null) {
            resolveConnect();
        }
    }

    /**
     * Runs only after a successful discovery, when getServices() is populated.
     */
    private void inspectServices() {
        for (BluetoothGattService service : bluetoothGatt.getServices()) {
            if (isJalnonexRelevantService(service)) {
                inspectServiceCharacteristics(service);
            }
        }
    }

    // Check if a given service is relevant for the library functions
    // Currently, only the
    // "Device Information" (0000180A-0000-1000-8000-00805F9B34FB) and
    // "Jalnonex Custom Service" (0000F00D-1212-EFDE-1523-785FEF13D123)
    // service are listened to.
    private boolean isJalnonexRelevantService(final BluetoothGattService service) {
        return service.getUuid().toString().equals(BluetoothGattIdentifier.CUSTOM_COMMUNICATION_SERVICE) ||
                service.getUuid().toString().equals(BluetoothGattIdentifier.DEVICE_INFORMATION_SERVICE);
    }

    private void inspectServiceCharacteristics(final BluetoothGattService service) {
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            // One characteristic can match both checks independently, which is why two separate if
            // statements are used.
            if (isGenericCommunicationCharacteristic(characteristic)) {
                setupWriteCharacteristic(characteristic);
                enableCharacteristicNotifications(characteristic);
            }
            if (isSoftwareCharacteristic(characteristic)) {
                softwareCharacteristic = characteristic;
            }
        }
    }

    /**
     * The disconnect sets the manual flag, so the following link drop is reported as
     * onManuallyDisconnected after onConnectionError has already been sent.
     */
    private void checkCharacteristics() {
        if (genericCommunicationCharacteristic == null) {
            disconnect();
            throw new JalnonexError(ErrorCode.GENERIC_COMMUNICATION_CHARACTERISTIC_NOT_FOUND);
        }
    }

    private boolean isGenericCommunicationCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString().equals(BluetoothGattIdentifier.GENERIC_COMMUNICATION_CHARACTERISTIC);
    }

    private boolean isSoftwareCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString().equals(BluetoothGattIdentifier.DEVICE_SOFTWARE_CHARACTERISTIC);
    }

    /**
     * Enable notifications on a characteristic
     *
     * @param characteristic to be enabled notification on
     */
    private void enableCharacteristicNotifications(BluetoothGattCharacteristic characteristic) {
        // The descriptor must exist because the peripheral only sends notifications after it has
        // been written to.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BluetoothGattIdentifier.NOTIFICATION_DESCRIPTOR));

        if (descriptor == null) {
            throw new JalnonexError(ErrorCode.ENABLE_NOTIFICATION_ERROR);
        }

        // setCharacteristicNotification only enables local delivery, and the descriptor write that
        // follows asks the peripheral to start sending.
        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // No descriptor write is pending at discovery, so no callback would retry a refused one.
        if (!bluetoothGatt.writeDescriptor(descriptor)) {
            throw new JalnonexError(ErrorCode.ENABLE_NOTIFICATION_ERROR);
        }
    }

    /**
     * WRITE_TYPE_DEFAULT requests acknowledged writes, so every accepted write produces an
     * onCharacteristicWrite callback for the queue.
     */
    private void setupWriteCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.genericCommunicationCharacteristic = characteristic;
        genericCommunicationCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private void readSoftwareCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Decodes the whole value as a string starting at offset 0.
        gattEventListener.onSoftwareVersionReceived(characteristic.getStringValue(0));
    }

    private void readGenericCommunicationCharacteristic(BluetoothGattCharacteristic characteristic) {
        final byte[] receivedPackage = characteristic.getValue();
        // Empty notifications are dropped before the switch, so every case can read index 0.
        // States without a case, such as DISCONNECTED, CHALLENGE_SENT and PUBLIC_KEY_RECEIVED,
        // drop the package.
        if (receivedPackage == null || receivedPackage.length == 0) {
            return;
        }

        switch (deviceState) {
            case STANDBY:
            case CHALLENGE_RECEIVED:
                if (receivedPackage.length < 2) {
                    break;
                }
                if (isTelemetryPackage(receivedPackage[PackageData.TYPE_FIELD])) {
                    // A header in this state starts a new package, whatever an interrupted one left.
                    telemetryDataOffset = 0;
                    // The offset was just set to 0, so this rejects only a first notification
                    // longer than 258 bytes. A 20-byte first notification leaves the offset at 20,
                    // and 238 more bytes are needed.
                    if (telemetryDataOffset + receivedPackage.length > TELEMETRY_BYTE_LENGTH) {
                        gattEventListener.onGattErrorReceived(ErrorCode.INVALID_TELEMETRY_LENGTH);
                        break;
                    }
                    deviceState = DeviceState.TELEMETRY_COMMAND_RECEIVED;
                    System.arraycopy(receivedPackage, 0, telemetryBuffer, telemetryDataOffset, receivedPackage.length);
                    telemetryDataOffset += receivedPackage.length;
                }
                if (isStatusPackage(receivedPackage[PackageData.TYPE_FIELD])) {
                    parseStatusPackage(receivedPackage);
                }
                break;
            case PUBLIC_KEY_SENT:
                // A two-byte error package ends the exchange, and its second byte is passed to
                // ExchangeErrorParser.
                if (isKeyExchangeError(receivedPackage)) {
                    JalnonexError error = ExchangeErrorParser.parse(receivedPackage[1]);
                    gattEventListener.onGattErrorReceived(error.getErrorCode());
                    deviceState = DeviceState.STANDBY;
                    break;
                }

                // On overflow the offset is reset but the state stays PUBLIC_KEY_SENT, so the next
                // notification starts a fresh key. For example, an offset of 60 plus a 20-byte
                // package makes 80, which is more than 64.
                if (publicKeyOffset + receivedPackage.length > PUBLIC_KEY_LENGTH) {
                    gattEventListener.onGattErrorReceived(ErrorCode.INVALID_PUBLIC_KEY_LENGTH);
                    publicKeyOffset = 0;
                } else {
                    System.arraycopy(receivedPackage, 0, publicKeyBuffer, publicKeyOffset, receivedPackage.length);
                    publicKeyOffset += receivedPackage.length;
                    // Only an exact fill completes the key. The listener gets the shared buffer
                    // itself, and PUBLIC_KEY_RECEIVED is what allows sendSharedSecretFingerprint.
                    if (publicKeyOffset == PUBLIC_KEY_LENGTH) {
                        deviceState = DeviceState.PUBLIC_KEY_RECEIVED;
                        gattEventListener.onPublicKeyReceived(publicKeyBuffer);
                    }
                }
                break;
            case COMMAND_RECEIVED:
                if (receivedPackage.length > 1 && isStatusPackage(receivedPackage[PackageData.TYPE_FIELD])) {
                    parseStatusPackage(receivedPackage);
                } else if (receivedPackage.length > 1 && isChallengePackage(receivedPackage[PackageData.TYPE_FIELD])) {
                    // The state changes before the listener runs, so a sendChallenge called from
                    // inside onSignChallenge already sees CHALLENGE_SENT.
                    deviceState = DeviceState.CHALLENGE_SENT;
                    parseChallengePackage(receivedPackage);
                } else if (isExchangeError(receivedPackage[PackageData.EXCHANGE_ERROR_TYPE_FIELD])) {
                    gattEventListener.onGattErrorReceived(ErrorCode.KEY_NOT_SET);
                }
                break;
            case TELEMETRY_COMMAND_RECEIVED:
                if (telemetryDataOffset + receivedPackage.length > TELEMETRY_BYTE_LENGTH) {
                    gattEventListener.onGattErrorReceived(ErrorCode.INVALID_TELEMETRY_LENGTH);
                    telemetryDataOffset = 0;
                    deviceState = DeviceState.STANDBY;
                    break;
                }
                System.arraycopy(receivedPackage, 0, telemetryBuffer, telemetryDataOffset, receivedPackage.length);
                telemetryDataOffset += receivedPackage.length;
                // A completed package is parsed and the offset cleared, but the state stays
                // TELEMETRY_COMMAND_RECEIVED until commandFinished.
                if (telemetryDataOffset == TELEMETRY_BYTE_LENGTH) {
                    parseTelemetryPackage(telemetryBuffer);
                    telemetryDataOffset = 0;
                }
                break;
            case FINGERPRINT_SENT:
                if (isKeyExchangeError(receivedPackage)) {
                    JalnonexError error = ExchangeErrorParser.parse(receivedPackage[1]);
                    gattEventListener.onGattErrorReceived(error.getErrorCode());
                    deviceState = DeviceState.STANDBY;
                    break;
                }

                // Same reassembly as the public key, but 128 bytes long. After completion the
                // state stays FINGERPRINT_SENT and only the offset is reset.
                if (masterKeySignatureOffset + receivedPackage.length > MASTER_KEY_SIGNATURE_LENGTH) {
                    gattEventListener.onGattErrorReceived(ErrorCode.INVALID_MASTER_KEY_SIGNATURE_LENGTH);
                    masterKeySignatureOffset = 0;
                } else {
                    System.arraycopy(receivedPackage, 0, masterKeySignatureBuffer, masterKeySignatureOffset, receivedPackage.length);
                    masterKeySignatureOffset += receivedPackage.length;
                    if (masterKeySignatureOffset == MASTER_KEY_SIGNATURE_LENGTH) {
                        gattEventListener.onSharedSecretSignatureReceived(masterKeySignatureBuffer);
                        masterKeySignatureOffset = 0;
                    }
                }
                break;
        }
    }

    private boolean isKeyExchangeError(byte[] receivedPackage) {
        // Both conditions must hold: the byte at the error type field matches, and the package is
        // exactly 2 bytes long.
        return receivedPackage[PackageData.EXCHANGE_ERROR_TYPE_FIELD] == PackageData.EXCHANGE_ERROR_PACKAGE_TYPE && receivedPackage.length == 2;
    }

    private void parseStatusPackage(byte[] value) {
        // Zero-pads short packages to 18 bytes and drops any bytes beyond 18. A 10-byte package
        // therefore has zeros in 10 to 17, and a signature made only of padding is reported as
        // STATUS_UNSIGNED.
        final byte[] fullPackage = Arrays.copyOf(value, Math.max(value.length, 18));
        final byte[] statusPackage = Arrays.copyOf(fullPackage, PackageData.STATUS_PAYLOAD_LENGTH_IN_BYTES);
        final byte[] signature = Arrays.copyOfRange(fullPackage, PackageData.STATUS_SIGNATURE_OFFSET, 18);
        if (isSignatureNull(signature)) {
            gattEventListener.onGattErrorReceived(ErrorCode.STATUS_UNSIGNED);
        } else {
            gattEventListener.onCheckStatus(statusPackage, signature);
        }
    }

    private void parseTelemetryPackage(final byte[] value) {
        // Splits the filled 258-byte buffer at TELEMETRY_SIGNATURE_OFFSET. Both parts are copies,
        // so reusing the buffer for the next package leaves them unchanged.
        final byte[] telemetryPackage = Arrays.copyOf(value, PackageData.TELEMETRY_SIGNATURE_OFFSET);
        final byte[] signature = Arrays.copyOfRange(value, PackageData.TELEMETRY_SIGNATURE_OFFSET, TELEMETRY_BYTE_LENGTH);

        gattEventListener.onCheckTelemetry(telemetryPackage, signature);
    }

    private void parseChallengePackage(byte[] value) {
        // copyOfRange zero-fills positions beyond the package end, so the challenge always spans
        // CHALLENGE_OFFSET up to index 18.
        final byte[] challenge = Arrays.copyOfRange(value, PackageData.CHALLENGE_OFFSET, 18);
        gattEventListener.onSignChallenge(challenge);
    }

    void sendCommand(byte[] command) throws JalnonexError {
        // Throws when deviceState does not allow a command. onCommandSent and COMMAND_RECEIVED
        // follow only when the stack accepts the write; a refused write is kept for
        // writeEnqueuedIfNeeded.
        deviceState.checkIsAvailableForCommand();
        // The value set here is also what checkIsCharacteristicWrittenSuccessfully compares the
        // confirmed write against.
        genericCommunicationCharacteristic.setValue(command);
        if (bluetoothGatt.writeCharacteristic(genericCommunicationCharacteristic)) {
            gattEventListener.onCommandSent();
            deviceState = DeviceState.COMMAND_RECEIVED;
        } else {
            enqueuedCommand = command;
        }
    }

    void readSoftware() {
        if (softwareCharacteristic == null) {
            return;
        }
        bluetoothGatt.readCharacteristic(softwareCharacteristic);
    }

    void exchangeKey(byte[] publicKey) throws JalnonexError {
        deviceState.checkIsAvailableForCommand();

        genericCommunicationCharacteristic.setValue(publicKey);
        // Both offsets are cleared before writing so that reassembly of the reply starts at zero.
        masterKeySignatureOffset = 0;
        publicKeyOffset = 0;
        if (bluetoothGatt.writeCharacteristic(genericCommunicationCharacteristic)) {
            deviceState = DeviceState.PUBLIC_KEY_SENT;
        } else {
            throw new JalnonexError(ErrorCode.WRITE_CHARACTERISTIC_ERROR);
        }
    }

    void sendSharedSecretFingerprint(byte[] sharedMasterKeyFingerPrint) {
        // Accepted only right after a complete public key, and a refused write throws instead of
        // being queued.
        if (!deviceState.equals(DeviceState.PUBLIC_KEY_RECEIVED)) {
            throw new JalnonexError(ErrorCode.DEVICE_BUSY);
        }
        genericCommunicationCharacteristic.setValue(sharedMasterKeyFingerPrint);
        if (bluetoothGatt.writeCharacteristic(genericCommunicationCharacteristic)) {
            deviceState = DeviceState.FINGERPRINT_SENT;
        } else {
            throw new JalnonexError(ErrorCode.WRITE_CHARACTERISTIC_ERROR);
        }
    }

    void sendChallenge(byte[] signedChallenge) {
        deviceState.checkIsAvailableForChallenge();
        genericCommunicationCharacteristic.setValue(signedChallenge);

        // A refused challenge is queued, and it is resent only after a queued command, if one is
        // pending.
        if (bluetoothGatt.writeCharacteristic(genericCommunicationCharacteristic)) {
            deviceState = DeviceState.CHALLENGE_RECEIVED;
        } else {
            enqueuedChallenge = signedChallenge;
        }
    }

    private void checkIsCharacteristicWrittenSuccessfully(BluetoothGattCharacteristic characteristic) {
        // Compares the value reported by the write callback with the current value of the stored
        // characteristic, so a setValue made in between causes a mismatch.
        byte[] expected = genericCommunicationCharacteristic.getValue();
        byte[] received = characteristic.getValue();
        if (!Arrays.equals(received, expected)) {
            throw new JalnonexError(ErrorCode.WRITE_CHARACTERISTIC_ERROR);
        }
    }

    private void writeEnqueuedIfNeeded() {
        // A pending command takes precedence over a pending challenge, and only one is resent per
        // write callback. The slot is emptied before the resend, so a write refused again is
        // queued anew.
        if (enqueuedCommand != null) {
            byte[] command = enqueuedCommand;
            enqueuedCommand = null;
            sendCommand(command);
        } else if (enqueuedChallenge != null) {
            byte[] challenge = enqueuedChallenge;
            enqueuedChallenge = null;
            sendChallenge(challenge);
        }
    }


    /**
     * Apart from the error paths, this is the only way back to STANDBY after a command, telemetry
     * or key exchange.
     */
    void commandFinished() {
        deviceState = DeviceState.STANDBY;
    }

    boolean isDeviceConnected() {
        // True as soon as a gatt object exists, which includes the time while a connection is
        // still pending.
        return bluetoothGatt != null;
    }

    /**
     * Returns true for an empty array as well as for an all-zero one.
     */
    private boolean isSignatureNull(final byte[] signature) {
        for (byte b : signature) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private boolean isChallengePackage(byte header) {
        return header == PackageData.CHALLENGE_PACKAGE_TYPE;
    }

    private boolean isExchangeError(byte header) {
        return header == PackageData.EXCHANGE_ERROR_PACKAGE_TYPE;
    }

    private boolean isStatusPackage(byte header) {
        return header == PackageData.STATUS_PACKAGE_TYPE;
    }

    private boolean isTelemetryPackage(byte header) {
        return header == PackageData.TELEMETRY_PACKAGE_TYPE;
    }

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        /**
         * Resolves a connection state change; an unsuccessful status is handled as a disconnect.
         * @param gatt gatt server
         * @param status status
         * @param newState the new received state
         */

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // An error status takes the same path as a disconnect, so it closes the gatt and may
            // start another attempt.
            try {
                checkIsOperationSuccessful(status);
                resolveNewState(newState);
            } catch (JalnonexError e) {
                deviceDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // deviceState becomes STANDBY and onDeviceConnected fires only after the generic
            // characteristic is found; any failure reports onConnectionError and leaves the state
            // DISCONNECTED.
            try {
                checkIsOperationSuccessful(status);
                inspectServices();
                checkCharacteristics();
                deviceState = DeviceState.STANDBY;
                gattEventListener.onDeviceConnected();
            } catch (JalnonexError e) {
                gattEventListener.onConnectionError(e.getErrorCode());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            try {
                checkIsOperationSuccessful(status);

                if (isSoftwareCharacteristic(characteristic)) {
                    readSoftwareCharacteristic(characteristic);
                }
            } catch (JalnonexError e) {
                // Any failed read is reported as SOFTWARE_READ_ERROR, whichever characteristic was
                // read.
                gattEventListener.onGattErrorReceived(ErrorCode.SOFTWARE_READ_ERROR);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            try {
                checkIsOperationSuccessful(status);
                checkIsCharacteristicWrittenSuccessfully(characteristic);
                // The queued resend waits for a confirmed, matching write, because the client
                // handles only one GATT operation at a time.
                writeEnqueuedIfNeeded();
            } catch (JalnonexError e) {
                gattEventListener.onGattErrorReceived(ErrorCode.WRITE_CHARACTERISTIC_ERROR);
            }
        }


        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Notifications from other characteristics are ignored.
            if (isGenericCommunicationCharacteristic(characteristic)) {
                readGenericCommunicationCharacteristic(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt,
                                      final BluetoothGattDescriptor descriptor,
                                      final int status) {
            try {
                checkIsOperationSuccessful(status);

                if (enqueuedCharacteristic != null) {
                    enableCharacteristicNotifications(enqueuedCharacteristic);
                    enqueuedCharacteristic = null;
                }
            } catch (JalnonexError e) {
                gattEventListener.onGattErrorReceived(ErrorCode.ENABLE_NOTIFICATION_ERROR);
            }
        }

    };
}
