/*
 * Builds printer command byte arrays for text, QR codes, dividers, paper cuts, the buzzer, bitmap
 * images and multi-column rows, mostly from EscPosCommands builders. Each function returns a
 * standalone array, so callers concatenate the results in print order. Text is encoded in gb2312
 * unless another charset is passed. Column layout measures text with widthLength, which counts CJK
 * and full-width characters as two cells, then wraps and pads each cell before printing it row by
 * row.
 */
package com.normenia.printer.command

import android.graphics.Bitmap
import com.normenia.printer.device.Printer
import org.davidmoten.text.utils.WordWrap
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

object PrintCommands {

    private val defaultCharset = Charset.forName("gb2312")

    fun printText(
        printerWidth: Int,
        text: String,
        justification: Byte? = null,
        fontSize: Byte? = null,
        charset: Charset? = null,
        lineWrap: String = "\n"
    ): ByteArray {
        var byteArray = ByteArrayOutputStream()

        // Alignment and size commands are written before the text so that they apply to it.
        justification?.let {
            byteArray.write(EscPosCommands.selectJustification(justification))
        }

        fontSize?.let {
            byteArray.write(setFontSize(printerWidth, fontSize))
        }

        // The line break is appended by default so each call ends its own line; passing "" lets
        // the next call continue on the same line.
        val t = text.plus(lineWrap)

        val bytesText = t.toByteArray(charset ?: defaultCharset)

        byteArray.write(bytesText)

        return byteArray.toByteArray()
    }

    fun printQrcode(content: String): ByteArray {
        var byteArray = ByteArrayOutputStream()

        // The QR parameters and the stored data must be sent before the print command, which
        // prints what is already held in the symbol storage area.
        byteArray.write(EscPosCommands.selectQRCodeModel(50, 0))
        byteArray.write(EscPosCommands.setQRCodeSizeOfModule(8))
        byteArray.write(EscPosCommands.selectQRCodeErrorCorrectionLevel(48))
        // pL/pH carry the number of encoded data bytes plus 3
        val contentBytes = content.toByteArray()
        // For 300 data bytes the value is 303, so pL = 47 and pH = 1.
        val pL: Int = (contentBytes.size + 3) % 256
        val pH: Int = (contentBytes.size + 3) / 256
        byteArray.write(
            EscPosCommands.storeQRCodeDataInTheSymbolStorageArea(
                pL,
                pH,
                contentBytes
            )
        )
        byteArray.write(EscPosCommands.printQRCodeSymbolDataInTheSymbolStorageArea())
        return byteArray.toByteArray()
    }

    fun printHorizontalDivider(
        printerWidth: Int,
    ): ByteArray {
        // For a width of 384 this prints 38 dashes; fontSize 10 maps to the smallest size step.
        return printText(
            printerWidth,
            "-".repeat(printerWidth / 10),
            fontSize = 10
        )
    }

    fun justify(
        justification: Byte
    ): ByteArray {
        return EscPosCommands.selectJustification(justification)
    }

    fun feedAndCut(
    ): ByteArray {
        return EscPosCommands.selectCutModeAndCutPaper(66, 100)

    }

    fun soundBuzzer(): ByteArray {
        return EscPosCommands.soundBuzzerInRealTime(5, 2)
    }

    fun setFontSize(width: Int, size: Byte): ByteArray {
        // 1-8倍大小,8个级别
        val i = minOf(maxOf(0, (size / 10.0).toInt() - 1), 7)
        // Size is divided by 10, reduced by 1 and clamped to 0..7, so 10 gives 0, 25 gives 1, 5
        // gives 0 and 200 gives 7.
        return EscPosCommands.selectCharacterSize(i.toByte())
    }

    private fun px2Byte(x: Int, y: Int, bit: Bitmap): Byte {
        // Coordinates past the bitmap return 0, which leaves blank bits in the last byte of each
        // row when the width is not a multiple of 8.
        if (y < bit.height && x < bit.width) {
            val pixel = bit.getPixel(x, y)
            // Alpha is ignored, and a luminance below 128 becomes 1, a dark printed dot.
            val red = pixel and 0xff0000 shr 16
            val green = pixel and 0x00ff00 shr 8
            val blue = pixel and 0x0000ff
            val gray = (red * 0.299 + green * 0.587 + blue * 0.114).toInt()
            // 灰度转化
            return if (gray < 128) {
                1
            } else {
                0
            }
        }
        return 0
    }

    fun printRasterDataFromBitmap(
        printer: Printer,
        bm: Bitmap
        ): ByteArray {
        var index = 0
        val mHeight = bm.height
        val mWidth = bm.width

        // This rounds up to whole bytes, so a width of 100 gives 13 bytes per row.
        val mWidthByte = (mWidth - 1) / 8 + 1

        val moduleData = ByteArray(mHeight * mWidthByte)
        for (k in 0 until mHeight) {
            for (j in 0 until mWidthByte) {
                for (i in 0..7) {
                    // Each step shifts left and adds one pixel, so the leftmost pixel of each
                    // group of eight ends up in the high bit.
                    moduleData[index] = (moduleData[index] * 2 + px2Byte(j * 8 + i, k, bm)).toByte()
                }
                index++
            }
        }
        return EscPosCommands.printRasterBitImage(0, mWidthByte, mHeight, moduleData)
    }

    /**
     * width is in cells as measured by widthLength; align 2 right-aligns a cell, and any other
     * value left-aligns it.
     */
    data class GridConfig(val width: Int, val align: Int)

    fun printColumnText(
        printerWidth: Int,
        texts: List<String>,
        configs: List<GridConfig>,
        fontSize: Byte,
        align: Byte = 0,
        colSep: String = " "
    ) : ByteArray {
        val byteArray = ByteArrayOutputStream()

        byteArray.write(setFontSize(printerWidth, fontSize))

        if (texts.isEmpty() || configs.isEmpty()) {
            return byteArray.toByteArray()
        }

        /**
         * For a width of 384 at size 24 this gives 16 cells; a fontSize of 0 throws
         * ArithmeticException.
         */
        val maxCol = printerWidth / fontSize
        val colSepLength = widthLength(colSep)
        /**
         * Separators take space between columns, so three columns with " " leave 16 - 2 = 14
         * cells.
         */
        val cols = maxCol - colSepLength * (configs.size - 1)

        val totalMaxWidth = configs.sumBy { it.width }

        /**
         * Widths 10, 4 and 6 total 20 > 14, so each is scaled by 0.7 and truncated to 7, 2 and 4.
         */
        val widthConfigs = if (totalMaxWidth > cols) {
            val split = cols / totalMaxWidth.toFloat()
            configs.map { GridConfig(width = (it.width * split).toInt(), align = it.align) }
        } else {
            configs
        }

        /**
         * zip stops at the shorter list, so extra texts or configs are dropped. A text wider than
         * its column wraps within it, so the columns after it stay in line; the last column runs
         * on to the paper's edge, where a price just wider than its column still fits.
         */
        val padded = texts.zip(widthConfigs).mapIndexed { i, (t, c) ->
            pad(if (i < widthConfigs.lastIndex && widthLength(t) > c.width) wrap(t, c.width) else t, c.width, c.align).lines()
        }

        /**
         * padded is non-empty here because both lists were checked above.
         */
        val max = padded.maxBy { it.size }?.size!!

        for (row in 0 until max) {
            // Cells with fewer lines are filled with spaces of their column width so later columns
            // stay aligned.
            val text = padded.zip(widthConfigs).joinToString(colSep) { (lines, c) ->
                if (row in lines.indices) {
                    lines[row]
                } else {
                    " ".repeat(c.width)
                }
            }

            // No font size is passed, so the size written at the top stays in effect for every
            // row.
            byteArray.write(printText(printerWidth, text, justification = align))
        }

        return byteArray.toByteArray()
    }

    private fun wrap(text: String, width: Int): String {
        // Tabs are removed, and widths are measured with widthLength so that CJK text wraps at its
        // printed width.
        val t = text.filterNot { it == '\t' }
        return WordWrap
            .from(t)
            .maxWidth(width)
            .stringWidth { widthLength(it) }
            .wrap()
    }

    private fun pad(text: String, width: Int, align: Int = 0): String {
        return text.lineSequence().joinToString("\n") {
            // padStart and padEnd count chars, not cells, so the extra cell of each double-width
            // char is subtracted: "价格" in a 6-cell column gets padding 4, which yields 6 cells.
            val padding = width - (widthLength(it) - it.length)
            when (align) {
                2 -> it.padStart(padding)
                else -> it.padEnd(padding)
            }
        }
    }

    internal fun widthLength(text: CharSequence): Int {
        return text.foldIndexed(0) { _, a, c -> a + if (isChinese(c)) 2 else 1 }
    }

    fun isChinese(c: Char): Boolean {
        // Characters in these blocks count as two cells in widthLength; each Char is checked on
        // its own.
        val ub = Character.UnicodeBlock.of(c)
        return ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub === Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub === Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub === Character.UnicodeBlock.GENERAL_PUNCTUATION
    }
}
