// Stand-in for React Native, whose runtime can't run here: only the members this app calls.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

  /** JavaScript's receiver of device events. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
