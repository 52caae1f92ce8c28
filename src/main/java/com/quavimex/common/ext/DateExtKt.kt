/*
 * Date helpers for age, formatting and day comparison, all using the default calendar and time
 * zone from Calendar.getInstance().
 */
package com.quavimex.common.ext

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Counts full years from this date to now, using one Calendar for both dates.
 */
fun Date.getAge(): Int {
    val cal = Calendar.getInstance()
    val curyear: Int;
    val curmonth: Int;
    val curday: Int;
    val year: Int;
    val month: Int;
    val day: Int;
    cal.time = Date()
    curyear = cal.get(Calendar.YEAR)
    curmonth = cal.get(Calendar.MONTH)
    curday = cal.get(Calendar.DAY_OF_MONTH)
    cal.time = this
    year = cal.get(Calendar.YEAR)
    month = cal.get(Calendar.MONTH)
    day = cal.get(Calendar.DAY_OF_MONTH)

    // Month is zero-based for both dates, so comparing them works; for a birthday in month 5, day
    // 15, seen on month 5, day 10, age drops by one.
    var age = curyear - year;
    // 如果没过生日，需要减一岁
    if (curmonth <= month) {
        if (curmonth == month) {
            if (curday < day) {
                age--;
            }
        } else {
            age--;
        }
    }
    return age;
}

@JvmName("getAgeOf")
fun getAge(date: Date): Int = date.getAge()

@JvmName("getTimestampOf")
fun getTimestamp(date: Date, dateformat: String): String = date.getTimestamp(dateformat)

fun Date.getTimestamp(dateformat: String): String {
    // Locale.ENGLISH keeps month and day names in English whatever the device locale.
    return SimpleDateFormat(dateformat, Locale.ENGLISH).format(this)
}
/**
 * Compares year, month and day only, so times within the same local day match.
 */
fun Date.isSameDay(date: Date): Boolean {
    val cal = Calendar.getInstance()
    cal.time = this
    val year1 = cal.get(Calendar.YEAR)
    val month1 = cal.get(Calendar.MONTH)
    val day1 = cal.get(Calendar.DAY_OF_MONTH)
    cal.time = date
    val year2 = cal.get(Calendar.YEAR)
    val month2 = cal.get(Calendar.MONTH)
    val day2 = cal.get(Calendar.DAY_OF_MONTH)
    return year1 == year2 && month1 == month2 && day1 == day2
}
