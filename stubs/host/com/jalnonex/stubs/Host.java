// Stand-in for React Native's host and the app's JavaScript side, which can't run here. It boots
// the app as the phone would, creates the native modules from MainApplication's packages and
// records what JavaScript receives: the events and each promise's outcome.
package com.jalnonex.stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.jalnonex.jalnonex746237.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
  /** Idled after each call: past the scan (15 s) and connection (5 s) timeouts. */
  public static final Duration IDLE = Duration.ofSeconds(16);

  /** One thing JavaScript received: an event, or a promise's outcome named resolved or rejected. */
  public static final class Received {
    public final String name;
    public final Map<String, Object> params;

    Received(String name, Map<String, Object> params) {
      this.name = name;
      this.params = params;
    }

    @Override
    public String toString() {
      return name + " " + params;
    }
  }

  public final Application application = RuntimeEnvironment.getApplication();
  public final MainActivity activity;
  public final List<Received> received = new ArrayList<>();
  private final Map<String, NativeModule> modules = new HashMap<>();
  private final Consumer<Received> listener;

  /** Boots the app with Bluetooth on and location granted and on; listener sees what JavaScript receives. */
  public Host(Consumer<Received> listener) {
    this.listener = listener;
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    bluetooth(true);
    ReactApplicationContext context = new ReactApplicationContext(application);
    context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
        (eventName, data) -> receive(eventName, ((ReadableMap) data).toHashMap()));
    for (ReactPackage reactPackage : ((ReactApplication) application).getReactNativeHost().getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        modules.put(module.getName(), module);
      }
    }
  }

  public NativeModule module(String name) {
    return modules.get(name);
  }

  public Iterable<NativeModule> modules() {
    return modules.values();
  }

  /** Turns the phone's Bluetooth on or off, and tells the app as the phone does. */
  public void bluetooth(boolean on) {
    BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    shadowOf(adapter).setEnabled(on);
    application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
  }

  /** A promise for a call, whose outcome JavaScript receives. */
  public Promise promise(String call) {
    return new Promise() {
      @Override
      public void resolve(Object value) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("call", call);
        params.put("value", value);
        receive("resolved", params);
      }

      @Override
      public void reject(String code, Throwable throwable) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("call", call);
        params.put("code", code);
        params.put("error", throwable);
        receive("rejected", params);
      }
    };
  }

  /** Runs what is due on the main looper, moving its clock on by IDLE. */
  public void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(IDLE);
  }

  /** The params of the last thing of that name that JavaScript received, or null. */
  public Map<String, Object> last(String name) {
    for (int i = received.size() - 1; i >= 0; i--) {
      if (received.get(i).name.equals(name)) {
        return received.get(i).params;
      }
    }
    return null;
  }

  private void receive(String name, Map<String, Object> params) {
    Received item = new Received(name, params);
    received.add(item);
    listener.accept(item);
  }
}
