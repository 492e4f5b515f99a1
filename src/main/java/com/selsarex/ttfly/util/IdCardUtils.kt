package com.selsarex.ttfly.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Checks a mainland China resident ID number (GB 11643): 18 characters, a known province code, a
 * real birth date not in the future, and the ISO 7064 MOD 11-2 check character ("X" for 10).
 */
object IdCardUtils {
    private val PROVINCES = setOf(11, 12, 13, 14, 15, 21, 22, 23, 31, 32, 33, 34, 35, 36, 37, 41, 42, 43, 44, 45, 46,
        50, 51, 52, 53, 54, 61, 62, 63, 64, 65, 71, 81, 82)
    private val WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private const val CHECK_CHARS = "10X98765432"

    fun isValid(idCard: CharSequence): Boolean {
        // Upper-casing lets a lowercase 'x' pass as the check character.
        val id = idCard.toString().uppercase()
        if (!Regex("\\d{17}[\\dX]").matches(id) || id.substring(0, 2).toInt() !in PROVINCES) return false
        val birth = try {
            // Non-lenient parsing refuses dates such as the 30th of February instead of rolling
            // them over.
            SimpleDateFormat("yyyyMMdd").apply { isLenient = false }.parse(id.substring(6, 14))
        } catch (e: ParseException) {
            return false
        }
        // Years before 1900 are refused, as are future dates.
        if (birth.after(Date()) || id.substring(6, 10).toInt() < 1900) return false
        // Weighted sum of the first 17 digits. Its remainder mod 11 picks the expected character
        // from CHECK_CHARS, so remainder 2 requires 'X'.
        val sum = (0 until 17).sumOf { (id[it] - '0') * WEIGHTS[it] }
        return CHECK_CHARS[sum % 11] == id[17]
    }
}
