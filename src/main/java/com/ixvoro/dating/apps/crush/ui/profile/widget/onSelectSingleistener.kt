/*
 * Callback that receives one selected entry with a String key.
 */
package com.ixvoro.dating.apps.crush.ui.profile.widget

interface onSelectSingleistener {
    fun select(value: Map.Entry<String, Any>)
}
