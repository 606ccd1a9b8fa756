/*
 * Exposes Jalnonex devices to JavaScript as a React Native module. The caller picks an integer id
 * in create, which builds a JalnonexDevice and stores it in a shared map. The device's listener
 * tags every callback with that id. connect, disconnect, exchangeKey, readSoftware and runCommand
 * then look the device up by id. Callbacks return through the JalnonexDevicesListener methods,
 * each of which packs the id and payload into a map and emits a named event, with byte arrays as
 * Base64 text.
 */
package com.zenvofen;

import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.jalnonex.library.ContextProvider;
import com.jalnonex.library.ErrorCode;
import com.jalnonex.library.MasterKey;
import com.jalnonex.library.OperationToken;
import com.jalnonex.library.JalnonexDevice;
import com.jalnonex.library.JalnonexEventListener;

import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bridges Jalnonex devices to JavaScript. Each device lives under an integer id chosen by the
 * caller, and every device callback is re-emitted as an event carrying that id.
 */
@ReactModule(name = JalnonexBluetoothProtocolModule.NAME)
public class JalnonexBluetoothProtocolModule extends ReactContextBaseJavaModule implements JalnonexDevicesListener {
  /**
   * Module name under which JavaScript finds this bridge; getName returns it.
   */
  public static final String NAME = "JalnonexBluetoothProtocol";

  private final ReactApplicationContext context;
  /**
   * Devices keyed by the caller-chosen id, in a ConcurrentHashMap so that lookups, inserts and
   * removals from different threads do not corrupt the table.
   */
  private final ConcurrentHashMap<Integer, JalnonexDevice> deviceMap = new ConcurrentHashMap<Integer, JalnonexDevice>();

  public JalnonexBluetoothProtocolModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;

    new ContextProvider(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Emits a global event on the JavaScript device event emitter; each onDevices method below calls
   * it with a fixed event name and a freshly created map.
   */
  private void sendEvent(String eventName, WritableMap params) {
    this.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  /**
   * Registers a device for id only once; a second call with an id already present returns without
   * replacing the existing device.
   */
  @ReactMethod
  public void create(Integer id, String deviceId) {
    if(this.deviceMap.get(id) != null) {
      return;
    }
    try {
      // Each callback forwards to the matching onDevices method with the captured id, so events
      // from several devices stay distinguishable on the JavaScript side.
      JalnonexEventListener listener = new JalnonexEventListener() {
          @Override
          public void onDeviceConnected() {
            JalnonexBluetoothProtocolModule.this.onDevicesConnected(id);
          }

          @Override
          public void onDeviceDisconnected() {
            JalnonexBluetoothProtocolModule.this.onDevicesDisconnected(id);
          }

          @Override
          public void onErrorReceived(ErrorCode errorCode) {
            JalnonexBluetoothProtocolModule.this.onDevicesErrorReceived(id, errorCode);
          }

          @Override
          public void onDeviceStatusReceived(byte[] state) {
            JalnonexBluetoothProtocolModule.this.onDevicesStatusReceived(id, state);
          }

          @Override
          public void onBatteryLevelReceived(int battery) {
            JalnonexBluetoothProtocolModule.this.onDevicesBatteryLevelReceived(id, battery);
          }

          @Override
          public void onKeyExchanged(MasterKey masterKey) {
            JalnonexBluetoothProtocolModule.this.onDevicesMasterKeyExchanged(id, masterKey);
          }

          @Override
          public void onAdvertisementReceived(byte[] broadcast) {
              JalnonexBluetoothProtocolModule.this.onDevicesAdvertisementReceived(id, broadcast);

          }

          @Override
          public void onTelemetryData(byte[] telemetryData) {
              JalnonexBluetoothProtocolModule.this.onDevicesTelemetryReceived(id, telemetryData);
          }

          @Override
          public void onSoftwareVersionReceived(String softwareVersion) {
            JalnonexBluetoothProtocolModule.this.onDevicesSoftwareVersionReceived(id, softwareVersion);
          }
      };
      // If this constructor throws NoSuchAlgorithmException, the catch only prints the trace, so
      // nothing is stored and later calls for this id find no device.
      JalnonexDevice device = new JalnonexDevice(listener, deviceId);
      this.deviceMap.put(id, device);

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
  }

  /**
   * Disconnects before removing, so the device is told to drop its link while it can still be
   * reached through the map.
   */
  @ReactMethod
  public void destroy(Integer id) {
    this.deviceMap.get(id).disconnect();
    this.deviceMap.remove(id);
  }
  /**
   * Converts the JavaScript token map to an OperationToken and hands it to the device, resolving
   * once runCommand returns. Any RuntimeException, including a malformed map or bad Base64 from
   * the mapper, rejects the promise with the same code.
   */
  @ReactMethod
  public void runCommand(Integer id, ReadableMap operationToken, Promise promise) {
    try {
      OperationToken token = OperationTokenMapper.map(operationToken);
      this.deviceMap.get(id).runCommand(token);
      promise.resolve(null);
    } catch (RuntimeException e) {
      promise.reject("Operation token map error", e);
    }
  }


  /**
   * These pass-throughs return nothing; outcomes are reported only through the listener events,
   * such as deviceConnected.
   */
  @ReactMethod
  public void connect(Integer id) {
      this.deviceMap.get(id).connect();
  }
  @ReactMethod
  public void disconnect(Integer id) {
    this.deviceMap.get(id).disconnect();
  }

  @ReactMethod
  public void exchangeKey(Integer id) {
    this.deviceMap.get(id).exchangeKey();
  }

  @ReactMethod
  public void readSoftware(Integer id) {
    this.deviceMap.get(id).readSoftware();
  }


  @Override
  public void onDevicesConnected(Integer id) {
    WritableMap params = Arguments.createMap();
    params.putInt("id", id);
    this.sendEvent("deviceConnected", params);
  }

  @Override
  public void onDevicesDisconnected(Integer id) {
    WritableMap params = Arguments.createMap();
    params.putInt("id", id);
    this.sendEvent("deviceDisconnected", params);
  }

  @Override
  public void onDevicesErrorReceived(Integer id, ErrorCode errorCode) {
    WritableMap params = Arguments.createMap();
    params.putInt("id", id);
    // The error enum is reduced to its integer code for the JavaScript payload.
    params.putInt("code", errorCode.toCode());
    this.sendEvent("deviceError", params);
  }

  @Override
  public void onDevicesStatusReceived(Integer id, byte[] state) {
    WritableMap params = Arguments.createMap();
    params.putInt("id", id);
    // With DEFAULT flags, Android's Base64 encoder wraps its output with line breaks, so the
    // string can contain newline characters.
    params.putString("state", Base64.encodeToString(state, Base64.DEFAULT));
    this.sendEvent("deviceState", params);
  }

  @Override
  public void onDevicesBatteryLevelReceived(Integer id, int battery) {

  }

    /**
     * Sends the exchanged key material as a nested masterKey object with key, signature and
     * publicKey fields, each Base64-encoded.
     */
    @Override
    public void onDevicesMasterKeyExchanged(Integer id, MasterKey masterKey) {
    WritableMap params = Arguments.createMap();
    params.putInt("id", id);
    WritableMap masterKeyMap = Arguments.createMap();
    masterKeyMap.putString("key", Base64.encodeToString(masterKey.getKey(), Base64.DEFAULT));
    masterKeyMap.putString("signature", Base64.encodeToString(masterKey.getSignature(), Base64.DEFAULT));
    masterKeyMap.putString("publicKey", Base64.encodeToString(masterKey.getPublicKey(), Base64.DEFAULT));
    params.putMap("masterKey", masterKeyMap);
    this.sendEvent("masterKey", params);
  }


    @Override
    public void onDevicesAdvertisementReceived(Integer id, byte[] data) {
      WritableMap params = Arguments.createMap();
      params.putInt("id", id);
      params.putString("data", Base64.encodeToString(data, Base64.DEFAULT));
      this.sendEvent("advertisementData", params);
    }

    /**
     * Has the same payload shape as advertisementData, so JavaScript tells the two apart only by
     * the event name.
     */
    @Override
    public void onDevicesTelemetryReceived(Integer id, byte[] data) {
      WritableMap params = Arguments.createMap();
      params.putInt("id", id);
      params.putString("data", Base64.encodeToString(data, Base64.DEFAULT));
      this.sendEvent("telemetryData", params);
    }

    /**
     * The version string is passed through unchanged.
     */
    @Override
    public void onDevicesSoftwareVersionReceived(Integer id, String softwareVersion) {
      WritableMap params = Arguments.createMap();
      params.putInt("id", id);
      params.putString("version", softwareVersion);
      this.sendEvent("deviceSoftwareVersion", params);
    }

}
