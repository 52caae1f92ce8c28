// Stand-in for Fragmentation's SupportFragmentDelegate: gives a fragment's view the activity's default fragment background.
package me.yokeyword.fragmentation;

import android.app.Activity;
import android.view.View;

public class SupportFragmentDelegate {
    private final SupportFragment mFragment;

    SupportFragmentDelegate(SupportFragment fragment) {
        mFragment = fragment;
    }

    /** Only a view without a background of its own gets one, so stacked fragments do not show through. */
    public void setBackground(View view) {
        Activity activity = mFragment.getActivity();
        if (view == null || view.getBackground() != null || !(activity instanceof SupportActivity)) return;
        int background = ((SupportActivity) activity).getDefaultFragmentBackground();
        if (background != 0) view.setBackgroundResource(background);
    }
}
