// Stand-in for React Native (the host program that loads this module), whose bridge needs its own native
// libraries and cannot run off a device: only the members this project calls, backed by plain Java.
package com.facebook.react.modules.core;

public interface PermissionListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
