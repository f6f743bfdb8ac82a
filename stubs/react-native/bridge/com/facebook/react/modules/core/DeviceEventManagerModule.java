package com.facebook.react.modules.core;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for React Native's DeviceEventManagerModule. Its emitter keeps every event, in order,
 * where the host stand-in reads and prints them instead of handing them to JavaScript.
 */
public class DeviceEventManagerModule {

    public static class RCTDeviceEventEmitter {

        /**
         * Each emitted event as its name and its data.
         */
        public final List<Map.Entry<String, Object>> events = new CopyOnWriteArrayList<>();

        public void emit(String eventName, Object data) {
            events.add(new AbstractMap.SimpleEntry<>(eventName, data));
        }
    }
}
