// Stand-in for React Native, whose runtime can't run here: only the members this app calls.
package com.facebook.react.bridge;

import java.util.HashMap;

/** A JavaScript object as native code reads it. */
public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);

  HashMap<String, Object> toHashMap();
}
