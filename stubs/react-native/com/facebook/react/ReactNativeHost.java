// Stand-in for React Native, whose runtime can't run here: only the members this app calls.
package com.facebook.react;

import android.app.Application;

import java.util.List;

/** Holds the application's packages, from which the host creates the native modules. */
public abstract class ReactNativeHost {

  protected ReactNativeHost(Application application) {}

  public abstract List<ReactPackage> getPackages();
}
