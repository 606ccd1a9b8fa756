// Stand-in for React Native, whose runtime can't run here: only the members this app calls.
package com.facebook.react.bridge;

public interface NativeModule {
  /** The name under which JavaScript finds the module. */
  String getName();
}
