// Stand-in for React Native, whose runtime can't run here: only the members this app calls.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {}
}
