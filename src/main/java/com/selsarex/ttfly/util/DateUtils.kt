package com.selsarex.ttfly.util

import android.annotation.SuppressLint
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateUtils {

    /**
     * 获取指定小时数后的时间
     *
     * @param hours 时间增量(hours)
     */
    fun getTimeAfterHours(hours: Int): String {
        // Rounding through parseDate drops seconds and milliseconds. For example, 10:15:42 plus 2
        // hours gives "… 12:15".
        val date = now()
        val calendar = Calendar.getInstance()
        calendar.time = parseDate("yyyy-MM-dd HH:mm", date)
        calendar.add(Calendar.HOUR, hours)
        return formatDate(calendar.time, "yyyy-MM-dd HH:mm")
    }

    /**
     * 获取从指定时间起若干小时后的时间
     *
     * @param hours 时间增量(hours)
     * @param time 起始时间戳，为空时使用当前时间
     */
    fun getTimeAfterHoursFrom(hours: Int, time: String?): String {
        // A non-numeric time string makes toLong throw NumberFormatException. Only null or "" fall
        // back to now().
        val date = if (time != null && time.isNotEmpty()) parseTimestamp(time) else now()
        val calendar = Calendar.getInstance()
        calendar.time = parseDate("yyyy-MM-dd HH:mm", date)
        calendar.add(Calendar.HOUR, hours)
        return formatDate(calendar.time, "yyyy-MM-dd HH:mm")
    }

    /**
     * 将时间字符串转换为时间戳
     *
     * @param date
     * @throws ParseException
     */
    @Throws(ParseException::class)
    fun toTimestamp(date: String?): String? {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Throws ParseException when date does not match "yyyy-MM-dd HH:mm:ss". The result is
        // epoch milliseconds as text.
        return simpleDateFormat.parse(date).time.toString()
    }

    /**
     * Format millisecond to date
     *
     * @param time        millisecond
     * @param formatStyle yyyy：year
     */
    @SuppressLint("SimpleDateFormat")
    fun formatMillis(time: Long, formatStyle: String): String {
        val sdf = SimpleDateFormat(formatStyle)
        val date = Date(time)
        return sdf.format(date)
    }

    /**
     * Format date to string
     *
     * @param date        date
     * @param formatStyle yyyy：year
     */
    @SuppressLint("SimpleDateFormat")
    fun formatDate(date: Date?, formatStyle: String): String {
        // Null input yields "" instead of throwing.
        var result = ""
        if (date != null) {
            val sdf = SimpleDateFormat(formatStyle)
            result = sdf.format(date)
        }
        return result
    }

    /**
     * Parse date from string according to formatStyle
     */
    @SuppressLint("SimpleDateFormat")
    fun parseDate(formatStyle: String, date: Date?): Date {
        // Formatting and then parsing truncates to the pattern's precision. For example, with
        // "yyyy-MM-dd HH:mm", 10:15:42.500 becomes 10:15:00.000. Null input returns the current
        // time untruncated.
        if (date != null) {
            val formatter = SimpleDateFormat(formatStyle)
            val dateString = formatter.format(date)
            try {
                return formatter.parse(dateString)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        return Date()
    }

    /**
     * Get current Date
     *
     * @return date
     */
    fun now(): Date {
        return Date(Date().time)
    }

    /**
     * Parse date from timestamp
     *
     * @param time timestamp
     * @return date
     */
    fun parseTimestamp(time: String): Date {
        return Date(time.toLong())
    }


}
