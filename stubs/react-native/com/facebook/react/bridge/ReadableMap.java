// Stand-in for React Native, whose runtime can't run here: only the members this app calls.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;

/** A JavaScript object as native code reads it. */
public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);

  Iterator<String> keySetIterator();

  HashMap<String, Object> toHashMap();
}
