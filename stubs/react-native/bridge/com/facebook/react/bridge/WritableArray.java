package com.facebook.react.bridge;

/**
 * Stand-in for React Native's WritableArray: a JavaScript array built from Java.
 */
public class WritableArray extends ReadableArray {

    public void pushMap(WritableMap map) {
        add(map);
    }
}
