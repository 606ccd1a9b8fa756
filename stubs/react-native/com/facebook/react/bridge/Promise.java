// Stand-in for React Native, whose runtime can't run here: only the members this app calls.
package com.facebook.react.bridge;

/** The answer to a JavaScript call that awaits one. */
public interface Promise {
  void resolve(Object value);

  void reject(String code, Throwable throwable);
}
