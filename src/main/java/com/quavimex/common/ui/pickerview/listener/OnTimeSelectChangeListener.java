/*
 * Single-method listener that receives a Date through onTimeSelectChanged.
 */
package com.quavimex.common.ui.pickerview.listener;

import java.util.Date;

public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);
}
