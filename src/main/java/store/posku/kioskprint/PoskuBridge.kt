/*
 * Exposes printer control to a WebView page through @JavascriptInterface methods. These methods
 * read and store the selected address through the supplied lambdas and hand print and disconnect
 * work to printerExecutor. Results return to the page only when a jobId is given: a script calls
 * window.__poskuPrintCallbacks[jobId](ok, message) and is passed to the printer's postResultToWeb.
 * Toasts and the picker go through runOnUiThread because JavaScript interface calls arrive on a
 * background thread.
 */
package store.posku.kioskprint

import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.util.concurrent.ExecutorService

class PoskuBridge(
    private val activity: AppCompatActivity,
    private val printer: BluetoothPrinter,
    private val printerExecutor: ExecutorService,
    private val getSelectedAddress: () -> String?,
    private val setSelectedAddress: (String) -> Unit,
    private val showPicker: () -> Unit
) {
    /**
     * Returns true at once; the picker appears later on the UI thread.
     */
    @JavascriptInterface
    fun openPrinterPicker(): Boolean {
        activity.runOnUiThread { showPicker() }
        return true
    }

    /**
     * Without a jobId, postCallback never reaches the page.
     */
    @JavascriptInterface
    fun printEscPosBase64(base64: String) {
        printEscPosBase64(base64, null)
    }

    /**
     * Dipanggil dari web dengan data ESC/POS dalam base64 dan jobId opsional.
     */
    @JavascriptInterface
    fun printEscPosBase64(base64: String, jobId: String?) {
        // The address is read at call time, so a job prints to whichever printer was selected when
        // it was requested.
        val addr = getSelectedAddress()
        if (addr.isNullOrBlank()) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Printer belum dipilih. Pilih printer dulu.", Toast.LENGTH_LONG).show()
                showPicker()
            }
            postCallback(jobId, false, "no_printer_selected")
            return
        }

        val bytes = try {
            // Malformed input throws, and the error is reported at once without queuing any work.
            Base64.decode(base64, Base64.DEFAULT)
        } catch (_: Throwable) {
            postCallback(jobId, false, "invalid_base64")
            return
        }

        // Printing runs on the executor. On failure the user sees a toast and the picker, and the
        // callback is still sent with print_failed.
        printerExecutor.submit {
            val ok = printer.printToAddress(addr, bytes)

            if (!ok) {
                activity.runOnUiThread {
                    Toast.makeText(activity, "Gagal print. Coba pilih ulang printer.", Toast.LENGTH_LONG).show()
                    showPicker()
                }
            }

            postCallback(jobId, ok, if (ok) "ok" else "print_failed")
        }
    }

    /**
     * Web bisa set printer address langsung (misal dari UI web sendiri).
     */
    @JavascriptInterface
    fun setPrinterAddress(address: String): Boolean {
        // A blank value clears the selection by storing an empty string; any other value is stored
        // trimmed.
        if (address.isBlank()) {
            setSelectedAddress("")
            return true
        }
        setSelectedAddress(address.trim())
        return true
    }

    @JavascriptInterface
    fun getPrinterAddress(): String {
        return getSelectedAddress() ?: ""
    }

    @JavascriptInterface
    fun getPrinterName(): String {
        // Returns the printer_name value from the posku_kiosk preferences, or an empty string when
        // it is unset.
        val sp = activity.getSharedPreferences("posku_kiosk", Context.MODE_PRIVATE)
        return sp.getString("printer_name", "") ?: ""
    }

    @JavascriptInterface
    fun disconnectPrinter() {
        disconnectPrinter(null)
    }

    @JavascriptInterface
    fun disconnectPrinter(jobId: String?) {
        // close socket
        printerExecutor.submit {
            // Any exception from close is swallowed, so this callback always reports ok.
            try { printer.close() } catch (_: Throwable) {}
            postCallback(jobId, true, "ok")
        }
    }

    /**
     * With a null or blank jobId, no script is built.
     */
    private fun postCallback(jobId: String?, ok: Boolean, msg: String) {
        if (jobId.isNullOrBlank()) return

        // Backslashes are escaped before quotes so the added backslashes are not doubled again.
        // For example, a"b becomes a\"b inside the string literal.
        val safeId = jobId.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeMsg = msg.replace("\\", "\\\\").replace("\"", "\\\"")
        val js = """
            (function(){
              try{
                if (window.__poskuPrintCallbacks && window.__poskuPrintCallbacks["${safeId}"]) {
                  window.__poskuPrintCallbacks["${safeId}"](${if (ok) "true" else "false"}, "${safeMsg}");
                }
              }catch(e){}
            })();
        """.trimIndent()

        printer.postResultToWeb(js)
    }
}
