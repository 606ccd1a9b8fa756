// Stand-in for React Native, whose runtime can't run here: only the members this app calls.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * No JavaScript renders here, so the activity shows the name of the component that JavaScript
 * would render as its title.
 */
public abstract class ReactActivity extends Activity {

  protected abstract String getMainComponentName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(getMainComponentName());
  }
}
