package com.ixvoro.dating.apps.crush.app;

import com.facebook.soloader.SoLoader;

/** The Robolectric host's part: Fresco's SoLoader has no native library folder here, so it runs in test mode. */
public class TestDatingApp extends DatingApp {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
