package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Stand-in for React Native's ReadableArray: a JavaScript array handed to a module method.
 */
public class ReadableArray extends ArrayList<Object> {

    public String getString(int index) {
        return (String) get(index);
    }
}
