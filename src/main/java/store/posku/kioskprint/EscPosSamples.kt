/*
 * Builds a fixed test receipt as one byte array. It resets the printer, prints a centred bold
 * heading, then left-aligned body text, two line feeds, and finally a partial cut.
 */
package store.posku.kioskprint

object EscPosSamples {
    fun buildTestReceipt(): ByteArray {
        val ESC = 0x1B.toByte()
        val GS  = 0x1D.toByte()

        // Returns the vararg bytes as a ByteArray so that commands and text can be joined with
        // plus.
        fun cmd(vararg b: Byte) = b

        val init = cmd(ESC, 0x40)                     // ESC @
        val alignCenter = cmd(ESC, 0x61, 1)           // ESC a 1
        val alignLeft = cmd(ESC, 0x61, 0)             // ESC a 0
        val boldOn = cmd(ESC, 0x45, 1)                // ESC E 1
        val boldOff = cmd(ESC, 0x45, 0)               // ESC E 0
        val cut = cmd(GS, 0x56, 0x42, 0x00)           // GS V 66 0 (partial cut)

        val text =
            "POSKU TEST PRINT\n" +
                    "------------------------------\n" +
                    "Jika ini tercetak, berarti\n" +
                    "Bluetooth SPP OK.\n\n" +
                    "Terima kasih!\n"

        // toByteArray encodes as UTF-8. Because all the text is ASCII, each character becomes
        // exactly one byte.
        return init +
                alignCenter +
                boldOn + "POSKU\n".toByteArray() + boldOff +
                alignLeft +
                text.toByteArray() +
                byteArrayOf(0x0A, 0x0A) +
                cut
    }
}
