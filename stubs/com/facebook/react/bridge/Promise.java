// Stand-in for React Native (the host program that loads this module), whose bridge needs its own native
// libraries and cannot run off a device: only the members this project calls, backed by plain Java.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);
}
