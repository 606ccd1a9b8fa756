/*
 * Registers the Bluetooth protocol native module with React Native: createNativeModules wraps the
 * given context in a new JalnonexBluetoothProtocolModule and returns a list holding only that
 * module.
 */
package com.zenvofen;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands JalnonexBluetoothProtocolModule to React Native, which creates it once per context.
 */
public class JalnonexBluetoothProtocolPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new JalnonexBluetoothProtocolModule(reactContext));
    return modules;
  }
}
