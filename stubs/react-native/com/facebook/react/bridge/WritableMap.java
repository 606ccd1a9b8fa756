// Stand-in for React Native, whose runtime can't run here: only the members this app calls.
package com.facebook.react.bridge;

/** A JavaScript object that native code fills in before handing it to JavaScript. */
public interface WritableMap extends ReadableMap {
  void putInt(String key, int value);

  void putString(String key, String value);

  void putMap(String key, ReadableMap value);
}
