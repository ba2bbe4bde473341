// Stand-in for React Native (the host program that loads this module), whose bridge needs its own native
// libraries and cannot run off a device: only the members this project calls, backed by plain Java.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {}
