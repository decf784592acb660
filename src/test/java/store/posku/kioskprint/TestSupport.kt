package store.posku.kioskprint

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Launches MainActivity as the system does, with the server setting pointed at this machine. */
fun launch(intent: Intent? = null, server: String = "http://localhost:9"): ActivityController<MainActivity> {
  RuntimeEnvironment.getApplication().getSharedPreferences("posku_kiosk", 0).edit()
    .putString("start_url", server).commit()
  return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

val MainActivity.webView: WebView get() = findViewById(R.id.webView)
val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("PoskuAndroid") as PoskuBridge

/** Runs the main looper until [done] holds, for work that comes back from other threads. */
fun idleUntil(done: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  while (!done()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(10)
  }
}

/** Waits for the page callback of [jobId] and returns the JavaScript that delivered it. */
fun MainActivity.callback(jobId: String): String {
  idleUntil { shadowOf(webView).lastEvaluatedJavascript?.contains("\"$jobId\"") == true }
  return shadowOf(webView).lastEvaluatedJavascript
}

fun Dialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
fun Dialog.message() = findViewById<TextView>(android.R.id.message)?.text?.toString()

const val PRINTER = "00:11:22:33:44:55"

/** Pairs a printer in Robolectric's Bluetooth; its socket is shared by every connect in a test. */
fun pairPrinter(granted: Boolean = true): BluetoothSocket {
  val app = RuntimeEnvironment.getApplication()
  if (granted) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
  val adapter = BluetoothAdapter.getDefaultAdapter()
  shadowOf(adapter).setEnabled(true)
  val device = adapter.getRemoteDevice(PRINTER)
  shadowOf(device).setName("RPP02N")
  shadowOf(adapter).setBondedDevices(setOf(device))
  return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
}

/** Gives the printer's socket a pipe large enough for a whole receipt and returns its far end. */
fun BluetoothSocket.paper(): PipedInputStream =
  PipedInputStream(1 shl 16).also { shadowOf(this).setOutputStream(PipedOutputStream(it)) }
