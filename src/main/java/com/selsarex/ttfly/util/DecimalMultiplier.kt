/*
 * Multiplies two decimal strings exactly and rounds the product half-up to two places, so "1.5"
 * times "0.333" gives 0.50.
 */
package com.selsarex.ttfly.util

import java.math.BigDecimal

object DecimalMultiplier {
    fun multiplyToString(num1: String, num2: String): String {
        val bigNum1 = BigDecimal(num1)
        val bigNum2 = BigDecimal(num2)
        val product = bigNum1.multiply(bigNum2)
        return product.setScale(2, BigDecimal.ROUND_HALF_UP).toString()
    }
}
