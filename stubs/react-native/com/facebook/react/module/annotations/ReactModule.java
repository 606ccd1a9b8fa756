// Stand-in for React Native, whose runtime can't run here: only the members this app calls.
package com.facebook.react.module.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface ReactModule {
  String name();
}
