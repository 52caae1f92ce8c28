/*
 * Single-method listener that receives a Date through onTimeSelect.
 */
package com.quavimex.common.ui.pickerview.listener;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date);
}
