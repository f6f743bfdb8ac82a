/*
 * Gives React Native the app's native modules: createNativeModules builds five managers, each
 * handed the same ReactApplicationContext.
 */
package com.bralador.canope;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands React Native the five native modules that the JS screens call.
 */
public class CanopePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new list and new module instances are made on each call; none are kept in this class.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SoundRecordManager(reactContext));
        modules.add(new StatsManager(reactContext));
        modules.add(new GroupManager(reactContext));
        modules.add(new ExportDataManager(reactContext));
        modules.add(new CodeChangeManager(reactContext));
        return modules;
    }
}
