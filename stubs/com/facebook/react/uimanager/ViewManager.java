// Stand-in for React Native (the host program that loads this module), whose bridge needs its own native
// libraries and cannot run off a device: only the members this project calls, backed by plain Java.
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {}
