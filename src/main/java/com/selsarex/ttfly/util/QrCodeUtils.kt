/*
 * Renders a string as a square-celled QR bitmap: ZXing encodes it as UTF-8 with a one-module
 * margin into a width×height bit matrix, and each cell becomes one opaque pixel.
 */
package com.selsarex.ttfly.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object QrCodeUtils {
    /**
     * 生成二维码图片：黑色模块、白色底，width x height 像素
     */
    fun create(content: String, width: Int, height: Int): Bitmap {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1))
        // Index it maps to column it % width and row it / width; with width 200, index 401 is (1,
        // 2).
        val pixels = IntArray(width * height) { if (matrix[it % width, it / width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
