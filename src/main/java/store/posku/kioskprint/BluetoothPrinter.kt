/*
 * Sends raw print bytes to a paired Bluetooth device over one RFCOMM socket that stays open
 * between jobs. printToAddress reuses that socket while the address matches and the socket reports
 * connected. Otherwise it calls close, then connect, then writes the data in chunks. socket,
 * output and connectedAddress are shared state: connect fills them together and close clears them
 * together. printToAddress, connect and close are synchronized on the instance, so a print cannot
 * interleave with a close, and every failure is logged and turned into false.
 */
package store.posku.kioskprint

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Build
import android.util.Log

import java.io.OutputStream
import java.util.UUID

/**
 * postResultToWeb is never called inside this class; PoskuBridge reads it to deliver its
 * JavaScript callbacks. ensureBtPermission gets a user-facing message and gates each public
 * Bluetooth action on its result.
 */
class BluetoothPrinter(
    private val contextProvider: () -> Context,
    val postResultToWeb: (String) -> Unit,
    private val ensureBtPermission: (String) -> Boolean
) {

    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * These three fields are set only after a successful connect, so a non-null output always
     * belongs to connectedAddress.
     */
    private var socket: BluetoothSocket? = null
    private var output: OutputStream? = null
    private var connectedAddress: String? = null

    /**
     * Returns an empty list when permission is refused, no adapter exists, or reading the bonded
     * set throws SecurityException.
     */
    fun getBondedDevicesSafe(): List<BluetoothDevice> {
        if (!ensureBtPermission("Izin Bluetooth dibutuhkan.")) return emptyList()
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        return try {
            adapter.bondedDevices?.toList().orEmpty()
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    @Synchronized
    fun printToAddress(address: String, data: ByteArray): Boolean {
        if (!ensureBtPermission("Izin Bluetooth diperlukan untuk print.")) return false

        return try {
            // reuse connection kalau address sama
            if (socket == null || address != connectedAddress || socket?.isConnected != true) {
                close()
                val ok = connect(address)
                if (!ok) return false
            }

            val out = output ?: return false

            // tulis bertahap
            val chunkSize = 1024
            var offset = 0
            // Each chunk is flushed before the next one. For example, 2500 bytes go out as 1024,
            // 1024 and 452.
            while (offset < data.size) {
                val end = minOf(offset + chunkSize, data.size)
                out.write(data, offset, end - offset)
                out.flush()
                offset = end
            }
            true
        } catch (t: Throwable) {
            Log.e("PoskuPrinter", "print error", t)
            close()
            false
        }
    }

    @Synchronized
    private fun connect(address: String): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        if (!adapter.isEnabled) return false

        var s: BluetoothSocket? = null
        return try {
            val device = adapter.getRemoteDevice(address)

            // Discovery is cancelled because it slows RFCOMM connection setup. A failure here is
            // ignored.
            try { adapter.cancelDiscovery() } catch (_: Throwable) {}

            // On API 31 and above a secure socket is created; older versions use the insecure
            // variant.
            s = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                device.createRfcommSocketToServiceRecord(sppUuid)
            } else {
                device.createInsecureRfcommSocketToServiceRecord(sppUuid)
            }

            // connect blocks until the link is up or fails, which is why callers run this off the
            // UI thread.
            s.connect()

            socket = s
            output = s.outputStream
            connectedAddress = address
            true
        } catch (t: Throwable) {
            Log.e("PoskuPrinter", "connect error", t)
            // The new socket is not in the fields yet, so it is closed here.
            try { s?.close() } catch (_: Throwable) {}
            close()
            false
        }
    }

    @Synchronized
    fun close() {
        // Each step has its own try, so one failure cannot skip the later closes or leave the
        // fields set.
        try { output?.flush() } catch (_: Throwable) {}
        try { output?.close() } catch (_: Throwable) {}
        try { socket?.close() } catch (_: Throwable) {}
        output = null
        socket = null
        connectedAddress = null
    }
}
