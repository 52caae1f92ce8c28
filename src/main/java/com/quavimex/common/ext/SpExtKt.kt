/*
 * Applies edits to a single Editor, then commits them synchronously.
 */
package com.quavimex.common.ext

import android.content.SharedPreferences

inline fun SharedPreferences.edit(func: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.func()
    editor.commit()
}
