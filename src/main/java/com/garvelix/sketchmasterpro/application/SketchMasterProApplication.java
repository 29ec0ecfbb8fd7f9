/*
 * Application class on MultiDexApplication; onCreate adds nothing beyond its superclass.
 */
package com.garvelix.sketchmasterpro.application;

import androidx.multidex.MultiDexApplication;

/**
 * Main application.
 */
public class SketchMasterProApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
