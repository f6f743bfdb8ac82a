package com.facebook.react.bridge;

import java.util.List;

/**
 * Stand-in for React Native's ReactPackage (com.facebook.react.ReactPackage there): hands the
 * host the native modules of an application.
 */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
