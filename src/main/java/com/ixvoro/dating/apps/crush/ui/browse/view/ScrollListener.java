/*
 * Callback contract that receives the new and previous horizontal and vertical scroll offsets.
 */
package com.ixvoro.dating.apps.crush.ui.browse.view;

public interface ScrollListener {

    void onScrollChanged(int scrollX, int scrollY, int oldx, int oldy);

}
