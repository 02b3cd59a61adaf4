package com.normenia.printer.command

/**
 * The ESC/POS commands that the printers are sent, each as the bytes of one command.
 */
object EscPosCommands {
    private const val ESC = 0x1B
    private const val GS = 0x1D

    /**
     * toByte keeps the low 8 bits, so 250 is sent as 0xFA and values above 255 wrap.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** ESC @: clears the print buffer and restores the default settings. */
    fun initializePrinter(): ByteArray = bytes(ESC, '@'.code)

    /** GS a n: the printer reports its status by itself whenever a status bit in n changes. */
    fun setAutomaticStatusBack(n: Int): ByteArray = bytes(GS, 'a'.code, n)

    /** LF: prints the buffer and feeds one line. */
    fun printLineFeed(): ByteArray = bytes(0x0A)

    /** ESC d n: prints the buffer and feeds n lines. */
    fun printFeedNLines(n: Int): ByteArray = bytes(ESC, 'd'.code, n)

    /** ESC a n: 0 left, 1 centre, 2 right. */
    fun selectJustification(n: Byte): ByteArray = bytes(ESC, 'a'.code, n.toInt())

    /** GS ! n: width and height both (size + 1) times the normal, size 0 to 7. */
    fun selectCharacterSize(size: Byte): ByteArray = bytes(GS, '!'.code, (size.toInt() shl 4) or size.toInt())

    /** GS ( k, function 165: QR code model n1 (49 model 1, 50 model 2), n2 0. */
    fun selectQRCodeModel(n1: Int, n2: Int): ByteArray = bytes(GS, '('.code, 'k'.code, 4, 0, 49, 65, n1, n2)

    /** GS ( k, function 167: module size n dots. */
    fun setQRCodeSizeOfModule(n: Int): ByteArray = bytes(GS, '('.code, 'k'.code, 3, 0, 49, 67, n)

    /** GS ( k, function 169: error correction level n (48 L, 49 M, 50 Q, 51 H). */
    fun selectQRCodeErrorCorrectionLevel(n: Int): ByteArray = bytes(GS, '('.code, 'k'.code, 3, 0, 49, 69, n)

    /** GS ( k, function 180: stores the data; pL + pH * 256 is the data length plus 3. */
    fun storeQRCodeDataInTheSymbolStorageArea(pL: Int, pH: Int, data: ByteArray): ByteArray =
        bytes(GS, '('.code, 'k'.code, pL, pH, 49, 80, 48) + data

    /** GS ( k, function 181: prints the stored symbol. */
    fun printQRCodeSymbolDataInTheSymbolStorageArea(): ByteArray = bytes(GS, '('.code, 'k'.code, 3, 0, 49, 81, 48)

    /** GS V m n: with m 65 or 66, feeds n lines' worth and cuts. */
    fun selectCutModeAndCutPaper(m: Int, n: Int): ByteArray = bytes(GS, 'V'.code, m, n)

    /** ESC B n t: sounds the buzzer n times, t x 50 ms each. */
    fun soundBuzzerInRealTime(n: Int, t: Int): ByteArray = bytes(ESC, 'B'.code, n, t)

    /** GS v 0 m xL xH yL yH d1...dk: raster image of widthBytes x height, one bit a dot. */
    fun printRasterBitImage(m: Int, widthBytes: Int, height: Int, data: ByteArray): ByteArray =
        bytes(GS, 'v'.code, '0'.code, m, widthBytes % 256, widthBytes / 256, height % 256, height / 256) + data

    /** ESC p m t1 t2: kicks the drawer on pin 2, on for 25 x 2 ms, off for 250 x 2 ms. */
    fun openCashBox(): ByteArray = bytes(ESC, 'p'.code, 0, 25, 250)
}
