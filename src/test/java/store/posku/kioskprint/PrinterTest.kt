/*
 * Tests the printer side of PoskuBridge: picking a paired Bluetooth printer, sending Base64 print
 * data, reconnecting, reporting failures and disconnecting. pairPrinter sets up one Robolectric
 * device, and every connect in a test shares its socket. paper() attaches a pipe to that socket so
 * the written bytes can be read back. Bridge calls finish on a printer thread and answer the page
 * through evaluated JavaScript, so print waits for that answer with callback before the test
 * asserts anything.
 */
package store.posku.kioskprint

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
  /**
   * JUnit builds a new instance for each test method, so each test gets a fresh activity and
   * bridge.
   */
  private val activity = launch().get()
  private val bridge = activity.bridge

  /**
   * Returns null when no dialog has been shown yet.
   */
  private fun picker() = ShadowDialog.getLatestDialog() as AlertDialog?

  private fun print(data: ByteArray, jobId: String): String {
    bridge.printEscPosBase64(Base64.encodeToString(data, Base64.DEFAULT), jobId)
    return activity.callback(jobId)
  }

  @Test
  fun choosePrinterFromPairedDevices() {
    pairPrinter()
    // The picker is shown through the main looper, so the test idles the looper before looking for
    // the dialog.
    bridge.openPrinterPicker()
    ShadowLooper.idleMainLooper()
    val dialog = picker()!!
    assertEquals("Pilih Printer (Paired Devices)", dialog.title())
    // Each list entry is the device name, a newline, then its address.
    assertEquals("RPP02N\n$PRINTER", dialog.listView.adapter.getItem(0))
    shadowOf(dialog.listView).performItemClick(0)
    assertEquals("Printer dipilih: RPP02N", ShadowToast.getTextOfLatestToast())
    assertEquals(PRINTER, bridge.getPrinterAddress())
    assertEquals("RPP02N", bridge.getPrinterName())

    // Addresses are trimmed, and a blank one clears both the address and the name.
    bridge.setPrinterAddress("  AA:BB  ")
    assertEquals("AA:BB", bridge.getPrinterAddress())
    bridge.setPrinterAddress(" ")
    assertEquals("", bridge.getPrinterAddress())
    assertEquals("", bridge.getPrinterName())
  }

  @Test
  fun pickerNeedsPairedDeviceAndPermission() {
    // Without the permissions no picker appears, and the connect and scan permissions are
    // requested in that order.
    pairPrinter(granted = false)
    bridge.openPrinterPicker()
    ShadowLooper.idleMainLooper()
    assertNull(picker())
    assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions
      .contentEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)))

    pairPrinter()
    // With the permission held but no bonded devices, a toast is shown instead of the picker.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(emptySet())
    bridge.openPrinterPicker()
    ShadowLooper.idleMainLooper()
    assertNull(picker())
    assertEquals("Tidak ada device Bluetooth paired. Pair dulu di Setting Android.", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun printSendsBytesAndReconnectsOnlyForAnotherPrinter() {
    val first = pairPrinter()
    val paper = first.paper()
    bridge.setPrinterAddress(PRINTER)
    // The 2500 bytes cycle through every byte value, so any lost or reordered byte shows up in the
    // comparison below.
    val data = ByteArray(2500) { it.toByte() }
    // The answer indexes the job id and then calls it with the ok flag and a code.
    assertTrue(print(data, "j1").contains("[\"j1\"](true, \"ok\")"))
    assertTrue(print(byteArrayOf(1, 2), "j2").contains("(true, \"ok\")"))
    // Both jobs arrive in order on one pipe, which shows the second print reused the open
    // connection.
    assertArrayEquals(data + byteArrayOf(1, 2), ByteArray(paper.available()).also { paper.read(it) })

    ShadowBluetoothDevice.reset()
    val second = pairPrinter().paper()
    // The address differs from the current one, so the bridge must reconnect; the old socket is
    // expected to be closed afterwards.
    bridge.setPrinterAddress("66:77:88:99:AA:BB")
    assertTrue(print(byteArrayOf(3), "j3").contains("(true, \"ok\")"))
    assertEquals(3, second.read())
    assertFalse(first.isConnected)
  }

  @Test
  fun printErrorsReachThePage() {
    // The socket is closed before any address is set; it makes the later "off" print fail.
    pairPrinter().close()
    // Printing with no address answers no_printer_selected, shows a toast and opens the picker.
    assertTrue(print(byteArrayOf(1), "none").contains("(false, \"no_printer_selected\")"))
    assertEquals("Printer belum dipilih. Pilih printer dulu.", ShadowToast.getTextOfLatestToast())
    assertTrue(picker()!!.isShowing)
    picker()!!.dismiss()

    bridge.setPrinterAddress(PRINTER)
    // Text that is not Base64 is rejected with invalid_base64 before any connection is tried.
    bridge.printEscPosBase64("*not base64*", "bad")
    assertTrue(activity.callback("bad").contains("(false, \"invalid_base64\")"))

    // Connecting over the closed socket fails: the page gets print_failed, a toast is shown and
    // the picker opens again.
    assertTrue(print(byteArrayOf(2), "off").contains("(false, \"print_failed\")"))
    assertEquals("Gagal print. Coba pilih ulang printer.", ShadowToast.getTextOfLatestToast())
    assertTrue(picker()!!.isShowing)

    ShadowBluetoothDevice.reset()
    val paper = pairPrinter().paper()
    assertTrue(print(byteArrayOf(3), "on").contains("(true, \"ok\")"))
    // Closing the read end makes the next write fail on a connection that was working.
    paper.close()
    assertTrue(print(byteArrayOf(4), "jam").contains("(false, \"print_failed\")"))
    ShadowBluetoothDevice.reset()
    val fresh = pairPrinter().paper()
    // The overload without a job id has no answer to wait for, so the test waits on the pipe
    // instead; the byte arriving shows the connection was rebuilt after the failure.
    bridge.printEscPosBase64(Base64.encodeToString(byteArrayOf(5), Base64.DEFAULT))
    idleUntil { fresh.available() == 1 }
    assertEquals(5, fresh.read())
  }

  @Test
  fun failedConnectReleasesItsSocket() {
    val socket = pairPrinter()
    // blockConnect holds the connect so the executor can be stopped while it is in progress.
    shadowOf(socket).blockConnect()
    bridge.setPrinterAddress(PRINTER)
    bridge.printEscPosBase64(Base64.encodeToString(byteArrayOf(1), Base64.DEFAULT), "cut")
    idleUntil { socket.isConnected }
    // shutdownNow interrupts the printer thread; the page must still get print_failed and the
    // socket must be released.
    ReflectionHelpers.getField<ExecutorService>(activity, "printerExecutor").shutdownNow()
    assertTrue(activity.callback("cut").contains("(false, \"print_failed\")"))
    assertFalse(socket.isConnected)
  }

  @Test
  fun printWithoutPermissionStillAnswersThePage() {
    // Without the permission the print still answers print_failed, and BLUETOOTH_CONNECT is the
    // first permission requested.
    pairPrinter(granted = false)
    bridge.setPrinterAddress(PRINTER)
    assertTrue(print(byteArrayOf(1), "perm").contains("(false, \"print_failed\")"))
    assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
  }

  @Test
  fun disconnectClosesTheConnection() {
    val socket = pairPrinter()
    socket.paper()
    bridge.setPrinterAddress(PRINTER)
    print(byteArrayOf(1), "p")
    assertTrue(socket.isConnected)
    // Disconnect answers in the same format as print and closes the socket.
    bridge.disconnectPrinter("d")
    assertTrue(activity.callback("d").contains("[\"d\"](true, \"ok\")"))
    assertFalse(socket.isConnected)
  }

  @Test
  fun testReceiptReachesThePrinter() {
    val receipt = EscPosSamples.buildTestReceipt()
    // Only the fixed head and tail of the sample receipt are pinned down; the middle is checked
    // only for its title line.
    val head = byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 1, 0x1B, 0x45, 1) + "POSKU\n".toByteArray() + byteArrayOf(0x1B, 0x45, 0)
    assertArrayEquals(head, receipt.copyOf(head.size))
    assertTrue(String(receipt).contains("POSKU TEST PRINT\n"))
    assertArrayEquals(byteArrayOf(0x0A, 0x0A, 0x1D, 0x56, 0x42, 0), receipt.copyOfRange(receipt.size - 6, receipt.size))

    val paper = pairPrinter().paper()
    bridge.setPrinterAddress(PRINTER)
    print(receipt, "r")
    // The whole receipt reaches the printer byte for byte.
    assertArrayEquals(receipt, ByteArray(paper.available()).also { paper.read(it) })
  }
}
