package com.garvelix.sketchmasterpro.application;

import a.b.f.b_2;

/**
 * Main application.
 */
public class SketchMasterProApplication extends b_2 {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
