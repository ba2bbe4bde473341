package com.velvilor.wallet

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Environment
import android.provider.MediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.IOException
import kotlin.math.ceil

/**
 * Plain images for receiving and for a sent transfer, drawn with Canvas: a QR with its
 * "symbol · network" caption, a receive card and a transfer slip; [save] puts one in Pictures.
 */
class ReceiveQr(private val context: Context) {

    /** QR of [text], [px] square, with "symbol · network" under it. */
    fun qr(text: String, px: Int, symbol: String, network: String): Bitmap {
        val caption = paint(px / 16f, center = true)
        return render(px, 0, listOf(Image(matrix(text, px))) + wrap("$symbol · $network", caption, px - 16f))
    }

    /** Receive card: title, QR, the address, a note and a footer. */
    fun card(text: String, symbol: String, network: String, title: String, note: String, footer: String): Bitmap {
        val width = 720
        val inner = width - 2f * PAD
        val parts = mutableListOf<Part>()
        parts += wrap(title, paint(36f, center = true, bold = true), inner)
        parts += Image(qr(text, 480, symbol, network))
        parts += wrap(text, paint(24f, center = true, mono = true), inner)
        parts += wrap(note, paint(22f, center = true, color = GRAY), inner)
        parts += wrap(footer, paint(18f, center = true, color = GRAY), inner)
        return render(width, PAD, parts)
    }

    /** Transfer slip: status (green when confirmed, orange otherwise), amount, label/value rows,
     *  footer, then the explorer caption and link. */
    fun slip(
        symbol: String,
        network: String,
        status: String,
        confirmed: Boolean,
        amount: String,
        rows: List<Pair<String, String>>,
        footer: String,
        explorerUrl: String,
        explorerCaption: String,
    ): Bitmap {
        val width = 720
        val inner = width - 2f * PAD
        val parts = mutableListOf<Part>()
        parts += wrap(status, paint(30f, bold = true, color = if (confirmed) GREEN else ORANGE), inner)
        parts += wrap("$amount $symbol", paint(44f, bold = true), inner)
        parts += wrap(network, paint(22f, color = GRAY), inner)
        rows.forEach { (label, value) ->
            parts += wrap(label, paint(20f, color = GRAY), inner)
            parts += wrap(value, paint(24f), inner)
        }
        parts += wrap(footer, paint(18f, color = GRAY), inner)
        parts += wrap(explorerCaption, paint(20f, color = GRAY), inner)
        parts += wrap(explorerUrl, paint(20f, color = BLUE), inner)
        return render(width, PAD, parts)
    }

    /** Writes [bmp] as "<name>.png" to Pictures through MediaStore; returns its content Uri. */
    fun save(bmp: Bitmap, name: String): String {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$name.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/")
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("insert failed")
        try {
            resolver.openOutputStream(uri)?.use { out ->
                if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) throw IOException("encode failed")
            } ?: throw IOException("open failed")
        } catch (e: Exception) {
            // No half-written entry is left behind.
            resolver.delete(uri, null, null)
            throw e
        }
        return uri.toString()
    }

    // --- drawing ---

    private sealed interface Part
    private class Line(val text: String, val paint: Paint) : Part
    private class Image(val bmp: Bitmap) : Part

    private fun matrix(text: String, px: Int): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px, mapOf(EncodeHintType.MARGIN to 1))
        val pixels = IntArray(px * px) { i -> if (m.get(i % px, i / px)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, px, px, Bitmap.Config.ARGB_8888)
    }

    private fun paint(size: Float, center: Boolean = false, bold: Boolean = false, mono: Boolean = false,
                      color: Int = Color.BLACK) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT
        typeface = Typeface.create(if (mono) Typeface.MONOSPACE else Typeface.DEFAULT,
            if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    private fun lineHeight(p: Paint) = maxOf(ceil(p.fontSpacing).toInt(), ceil(p.textSize).toInt())

    // Splits [text] into lines no wider than [max]: at newlines, then at the last space that fits,
    // else mid-word (addresses and links have no spaces). Empty text gives no lines.
    private fun wrap(text: String, p: Paint, max: Float): List<Line> {
        if (text.isEmpty()) return emptyList()
        val lines = mutableListOf<Line>()
        text.split('\n').forEach { paragraph ->
            var rest = paragraph
            do {
                var n = p.breakText(rest, true, max, null).coerceIn(1, maxOf(rest.length, 1))
                if (n < rest.length) rest.lastIndexOf(' ', n).let { if (it > 0) n = it }
                lines += Line(rest.substring(0, n.coerceAtMost(rest.length)), p)
                rest = rest.drop(n).trimStart(' ')
            } while (rest.isNotEmpty())
        }
        return lines
    }

    // Stacks the parts top to bottom on white, [pad] pixels in from every edge; images centred.
    private fun render(width: Int, pad: Int, parts: List<Part>): Bitmap {
        val height = 2 * pad + parts.sumOf { if (it is Image) it.bmp.height else lineHeight((it as Line).paint) }
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        var y = pad.toFloat()
        parts.forEach { part ->
            when (part) {
                is Image -> {
                    canvas.drawBitmap(part.bmp, (width - part.bmp.width) / 2f, y, null)
                    y += part.bmp.height
                }
                is Line -> {
                    val x = if (part.paint.textAlign == Paint.Align.CENTER) width / 2f else pad.toFloat()
                    canvas.drawText(part.text, x, y - part.paint.ascent(), part.paint)
                    y += lineHeight(part.paint)
                }
            }
        }
        return bmp
    }

    private companion object {
        const val PAD = 48
        val GRAY = Color.rgb(0x61, 0x61, 0x61)
        val GREEN = Color.rgb(0x2E, 0x7D, 0x32)
        val ORANGE = Color.rgb(0xEF, 0x6C, 0x00)
        val BLUE = Color.rgb(0x15, 0x65, 0xC0)
    }
}
