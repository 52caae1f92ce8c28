/*
 * Callback taking no arguments, fired by WheelTime when a wheel settles.
 */
package com.quavimex.common.ui.pickerview.listener;

public interface ISelectTimeCallback {
    void onTimeSelectChanged();
}
