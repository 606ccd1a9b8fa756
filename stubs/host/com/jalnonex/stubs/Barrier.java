// Stand-in for a Jalnonex barrier, which can't be had here. It plays one barrier on the far side of
// Robolectric's Bluetooth shadows and does the barrier's part of the protocol, computing every
// answer from what the app writes to it.
package com.jalnonex.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jalnonex.library.DevicePosition;
import com.jalnonex.library.ExchangeError;
import com.jalnonex.library.StatusError;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Barrier {
  private static final UUID CUSTOM_SERVICE = UUID.fromString("0000f00d-1212-efde-1523-785fef13d123");
  private static final UUID COMMUNICATION = UUID.fromString("0000beef-1212-efde-1523-785fef13d123");
  private static final UUID NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
  private static final UUID SOFTWARE = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
  private static final int COMPANY_ID = 0x0626;
  /** The most bytes one notification carries; longer packages go out in several. */
  private static final int CHUNK = 20;
  private static final long ADVERTISING_INTERVAL_MILLISECONDS = 100;
  private static final byte CHALLENGE = 2;
  private static final byte STATUS = 3;
  private static final byte TELEMETRY = 4;
  /** Starts an exchange error; alone it answers a token sent before any key exchange. */
  private static final byte EXCHANGE_ERROR = 7;
  private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256k1");

  /** A token as the backend issued it, with its keys. */
  private static final class Token {
    final byte[] challengeKey;
    final byte[] statusKey;
    final boolean telemetry;

    Token(byte[] challengeKey, byte[] statusKey, boolean telemetry) {
      this.challengeKey = challengeKey;
      this.statusKey = statusKey;
      this.telemetry = telemetry;
    }
  }

  private final String name;
  private final String address;
  private final BluetoothAdapter adapter;
  private final BluetoothDevice device;
  private final BluetoothGattCharacteristic communication;
  private final List<BluetoothGattService> services = new ArrayList<>();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final SecureRandom random = new SecureRandom();
  private final Map<ByteBuffer, Token> tokens = new HashMap<>();

  private DevicePosition position = DevicePosition.LOWERED;
  private int commandsAccepted = 0;
  private Link link = null;
  private BigInteger privateKey = null;
  private ECPoint publicKey = null;
  private byte[] masterKey = null;
  private boolean awaitingFingerprint = false;
  private Token pendingToken = null;
  private byte[] challenge = null;
  private byte[] nextAnswer = null;

  /** Sets the barrier up in range of the phone; it advertises from then on while it has no link. */
  public Barrier(String name, String address, String softwareVersion) {
    this.name = name;
    this.address = address;
    Context context = RuntimeEnvironment.getApplication();
    adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    device = adapter.getRemoteDevice(address);
    ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
    shadowDevice.setName(name);
    shadowDevice.setGattConnectionInterceptor(this::linkRequested);

    BluetoothGattService custom = new BluetoothGattService(CUSTOM_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    communication = new BluetoothGattCharacteristic(COMMUNICATION,
        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE);
    communication.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
    custom.addCharacteristic(communication);
    BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic software = new BluetoothGattCharacteristic(SOFTWARE,
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    software.setValue(softwareVersion);
    information.addCharacteristic(software);
    services.add(custom);
    services.add(information);
    handler.post(advertising);
  }

  /** Gives the barrier a token that the backend issued for it. */
  public void issue(byte[] token, byte[] challengeKey, byte[] statusKey, boolean telemetry) {
    tokens.put(ByteBuffer.wrap(token.clone()), new Token(challengeKey, statusKey, telemetry));
  }

  /** Loses the link on the barrier's side, as when it goes out of range for a moment. */
  public void drop() {
    if (link != null) {
      ((ShadowBluetoothGatt) Shadow.extract(link.gatt)).notifyDisconnection(address);
    }
  }

  /** Answers the app's next write with this package instead of the barrier's own answer. */
  public void answerNextWith(byte[] packet) {
    nextAnswer = packet;
  }

  /** The 4 state bytes: the position as DevicePosition numbers it, then three zero bytes. */
  public byte[] state() {
    return new byte[] {(byte) position.ordinal(), 0, 0, 0};
  }

  /** The master key of the last key exchange, or null before one. */
  public byte[] masterKey() {
    return masterKey;
  }

  /** The barrier's public key of the last key exchange, X then Y. */
  public byte[] publicKey() {
    return Arrays.concatenate(publicKey.getAffineXCoord().getEncoded(), publicKey.getAffineYCoord().getEncoded());
  }

  /** One advertisement: flags, the complete local name, and the state bytes as manufacturer data. */
  public ScanResult scanResult() {
    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
    ByteBuffer record = ByteBuffer.allocate(13 + nameBytes.length)
        .put(new byte[] {2, 0x01, 0x06})
        .put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes)
        .put((byte) 7).put((byte) 0xFF).put((byte) COMPANY_ID).put((byte) (COMPANY_ID >> 8)).put(state());
    return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -60, SystemClock.elapsedRealtimeNanos());
  }

  private final Runnable advertising = new Runnable() {
    @Override
    public void run() {
      BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
      if (link == null && scanner != null) {
        ScanResult advertisement = scanResult();
        ShadowBluetoothLeScanner radio = Shadow.extract(scanner);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(radio.getActiveScans())) {
          if (scan.scanCallback() != null && matches(scan.scanFilters(), advertisement)) {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
          }
        }
      }
      handler.postDelayed(this, ADVERTISING_INTERVAL_MILLISECONDS);
    }
  };

  private static boolean matches(List<ScanFilter> filters, ScanResult advertisement) {
    for (ScanFilter filter : filters) {
      if (filter.matches(advertisement)) {
        return true;
      }
    }
    return filters.isEmpty();
  }

  private void linkRequested(BluetoothGatt gatt) {
    ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
    shadowGatt.setGattCallback(new Link(gatt, shadowGatt.getGattCallback()));
    for (BluetoothGattService service : services) {
      shadowGatt.addDiscoverableService(service);
    }
    // The link comes up a moment later, as it does over the air.
    handler.post(() -> shadowGatt.notifyConnection(address));
  }

  /** Sits between the app's GATT callback and the shadow, to see what the app writes. */
  private final class Link extends BluetoothGattCallback {
    final BluetoothGatt gatt;
    final BluetoothGattCallback app;

    Link(BluetoothGatt gatt, BluetoothGattCallback app) {
      this.gatt = gatt;
      this.app = app;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        link = this;
      } else if (link == this) {
        link = null;
        awaitingFingerprint = false;
        pendingToken = null;
        challenge = null;
      }
      app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
      app.onCharacteristicRead(gatt, characteristic, value, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      received(characteristic.getValue().clone());
      app.onCharacteristicWrite(gatt, characteristic, status);
    }

    void notify(byte[] chunk) {
      communication.setValue(chunk);
      app.onCharacteristicChanged(gatt, communication);
    }
  }

  /** Answers go out after the write returns, in notifications of at most CHUNK bytes. */
  private void send(byte[] packet) {
    Link to = link;
    for (int offset = 0; offset < packet.length; offset += CHUNK) {
      byte[] chunk = Arrays.copyOfRange(packet, offset, Math.min(packet.length, offset + CHUNK));
      handler.post(() -> {
        if (link == to) {
          to.notify(chunk);
        }
      });
    }
  }

  private void received(byte[] data) {
    if (nextAnswer != null) {
      send(nextAnswer);
      nextAnswer = null;
    } else if (awaitingFingerprint) {
      fingerprintReceived(data);
    } else if (challenge != null) {
      answerReceived(data);
    } else if (data.length == 64 && !tokens.containsKey(ByteBuffer.wrap(data))) {
      publicKeyReceived(data);
    } else {
      tokenReceived(data);
    }
  }

  private void publicKeyReceived(byte[] appKey) {
    ECPoint appPoint = CURVE.getCurve().createPoint(
        new BigInteger(1, Arrays.copyOfRange(appKey, 0, 32)), new BigInteger(1, Arrays.copyOfRange(appKey, 32, 64)));
    privateKey = BigIntegers.createRandomInRange(BigInteger.ONE, CURVE.getN().subtract(BigInteger.ONE), random);
    publicKey = CURVE.getG().multiply(privateKey).normalize();
    // ECDH: the X coordinate of the shared point, hashed 50 times.
    masterKey = hash(appPoint.multiply(privateKey).normalize().getAffineXCoord().getEncoded(), 50);
    awaitingFingerprint = !name.contains("Jalnonex");
    send(publicKey());
  }

  private void fingerprintReceived(byte[] fingerprint) {
    awaitingFingerprint = false;
    byte[] id = name.substring(name.length() - 6).getBytes();
    byte[] expected = Arrays.copyOf(hash(Arrays.concatenate(masterKey, id), 10), 16);
    if (!Arrays.areEqual(fingerprint, expected)) {
      send(new byte[] {EXCHANGE_ERROR, (byte) ExchangeError.FINGERPRINT.toCode()});
      return;
    }
    // Two signatures over the master key: the renew one, then the invalidate one.
    send(Arrays.concatenate(sign(masterKey), sign(masterKey)));
  }

  private void tokenReceived(byte[] token) {
    if (masterKey == null) {
      send(new byte[] {EXCHANGE_ERROR});
      return;
    }
    Token issued = tokens.get(ByteBuffer.wrap(token));
    if (issued == null) {
      send(status(StatusError.INVALID_TOKEN, null));
      return;
    }
    pendingToken = issued;
    challenge = new byte[16];
    random.nextBytes(challenge);
    send(Arrays.concatenate(new byte[] {0, CHALLENGE}, challenge));
  }

  private void answerReceived(byte[] answer) {
    Token token = pendingToken;
    byte[] asked = challenge;
    pendingToken = null;
    challenge = null;
    if (!Arrays.areEqual(answer, Arrays.copyOf(hmac(token.challengeKey, asked), 16))) {
      send(status(StatusError.CHALLENGE_ERROR, token.statusKey));
      return;
    }
    position = position == DevicePosition.LOWERED ? DevicePosition.RAISED : DevicePosition.LOWERED;
    commandsAccepted++;
    send(token.telemetry ? telemetry(token.statusKey) : status(StatusError.NO_ERROR, token.statusKey));
  }

  /** 18 bytes: 0, type, state, error, and 8 bytes of HMAC over the first 10, or zeros unsigned. */
  private byte[] status(StatusError error, byte[] statusKey) {
    byte[] status = ByteBuffer.allocate(18).put((byte) 0).put(STATUS).put(state()).putInt(error.toCode()).array();
    if (statusKey != null) {
      System.arraycopy(hmac(statusKey, Arrays.copyOf(status, 10)), 0, status, 10, 8);
    }
    return status;
  }

  /** 258 bytes laid out as PackageData says: header, 224 data bytes, 16 IV bytes, 8 signature bytes. */
  private byte[] telemetry(byte[] statusKey) {
    byte[] iv = new byte[16];
    random.nextBytes(iv);
    ByteBuffer telemetry = ByteBuffer.allocate(258).put((byte) 0).put(TELEMETRY).put(state())
        .putInt(StatusError.NO_ERROR.toCode()).putInt(commandsAccepted);
    telemetry.position(234);
    telemetry.put(iv);
    telemetry.put(hmac(statusKey, Arrays.copyOf(telemetry.array(), 250)), 0, 8);
    return telemetry.array();
  }

  private byte[] sign(byte[] message) {
    ECDSASigner signer = new ECDSASigner();
    signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(privateKey, new ECDomainParameters(CURVE)), random));
    BigInteger[] signature = signer.generateSignature(hash(message, 1));
    return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, signature[0]), BigIntegers.asUnsignedByteArray(32, signature[1]));
  }

  private static byte[] hash(byte[] input, int rounds) {
    SHA256Digest digest = new SHA256Digest();
    for (int i = 0; i < rounds; i++) {
      digest.update(input, 0, input.length);
      input = new byte[32];
      digest.doFinal(input, 0);
    }
    return input;
  }

  private static byte[] hmac(byte[] key, byte[] data) {
    HMac mac = new HMac(new SHA256Digest());
    mac.init(new KeyParameter(key));
    mac.update(data, 0, data.length);
    byte[] out = new byte[32];
    mac.doFinal(out, 0);
    return out;
  }
}
