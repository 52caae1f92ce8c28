/*
 * String helpers that open preferences by name and parse dates.
 */
package com.quavimex.common.ext

import android.content.Context
import android.content.SharedPreferences
import com.quavimex.common.ui.BaseApp
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The string is the preferences file name; it defaults to the app context.
 */
fun String.getSharedPreference(context: Context = BaseApp.getInstance()): SharedPreferences {
    return context.getSharedPreferences(this, Context.MODE_PRIVATE);
}

@JvmName("getDateOf")
fun getDate(text: String, dateformat: String): Date = text.getDate(dateformat)

fun String.getDate(dateformat: String): Date {
    // Uses the device default locale; text that does not match throws ParseException.
    return SimpleDateFormat(dateformat).parse(this)
}
