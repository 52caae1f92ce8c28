/*
 * Writes the fragment's page position into the saved-state Bundle and reads it back on restore,
 * under one shared key.
 */
package com.ixvoro.dating.apps.crush.ui.main;

import android.os.Bundle;

public class MainFragmentAutoSaveState {
    static void onSaveInstanceState(MainFragment target, Bundle state) {
        state.putInt("pagePosition", target.getPagePosition());
    }

    static void onRestoreInstanceState(MainFragment target, Bundle state) {
        target.setPagePosition(state.getInt("pagePosition"));
    }
}
