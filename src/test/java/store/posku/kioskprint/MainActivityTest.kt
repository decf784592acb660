/*
 * Exercises MainActivity under Robolectric: how the window and WebView are set up at start, how
 * the login link is handled, and what the back key does. Each test starts the activity through
 * launch, which first stores the start URL in preferences. The WebView is then inspected through
 * its Robolectric shadow, which records loaded URLs, evaluated JavaScript and registered
 * interfaces. The first test also runs one print through the bridge, to check that destroying the
 * activity closes the printer socket and stops the printer thread.
 */
package store.posku.kioskprint

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.WindowManager
import java.util.concurrent.RejectedExecutionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Builds the VIEW intent the system would deliver for a tapped link, with the string parsed as
   * given.
   */
  private fun login(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

  @Test
  fun startShowsStartPageWithBridgeAndHelpers() {
    val controller = launch()
    val activity = controller.get()
    val wv = shadowOf(activity.webView)
    assertNull(activity.supportActionBar)
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
    assertTrue(activity.webView.settings.javaScriptEnabled && activity.webView.settings.domStorageEnabled)
    assertTrue(activity.webView.settings.userAgentString.endsWith(" PoskuKioskPrint/0.1"))
    // The start page is exactly the start_url that launch stored, with no path added.
    assertEquals("http://localhost:9", wv.lastLoadedUrl)
    assertTrue(wv.getJavascriptInterface("PoskuAndroid") is PoskuBridge)

    // The test calls onPageFinished itself in place of a real page load; the helpers arrive only
    // as evaluated JavaScript.
    wv.webViewClient.onPageFinished(activity.webView, "http://localhost:9")
    for (helper in listOf("__POSKU_NATIVE_PRINT", "__POSKU_NATIVE_PICK_PRINTER", "__POSKU_NATIVE_DISCONNECT_PRINTER")) {
      // The "window.X = window.X ||" form keeps any definition the page already made.
      assertTrue(helper, wv.lastEvaluatedJavascript.contains("window.$helper = window.$helper ||"))
    }

    // A real print opens the connection first, so the test can then check that destroy closes it.
    val socket = pairPrinter()
    socket.paper()
    val bridge = activity.bridge
    bridge.setPrinterAddress(PRINTER)
    bridge.printEscPosBase64("QUJD", "p1")
    activity.callback("p1")
    assertTrue(socket.isConnected)
    controller.destroy()
    assertFalse(socket.isConnected)
    // After destroy the printer executor must refuse work, so RejectedExecutionException is the
    // passing case; a normal return throws the AssertionError.
    try { bridge.disconnectPrinter("d1"); throw AssertionError("printer thread still runs") } catch (_: RejectedExecutionException) {}
  }

  @Test
  fun loginLinkLoadsTokenLoginAtLaunchAndWhenRunning() {
    // Uri.encode turns "a b&c" into "a%20b%26c", so the token reaches the login URL still encoded
    // and is not split at the ampersand.
    val controller = launch(login("posku-kiosk://login?token=" + Uri.encode("a b&c")))
    val wv = shadowOf(controller.get().webView)
    assertEquals("http://localhost:9/login/google/token-login?token=a%20b%26c", wv.lastLoadedUrl)

    // newIntent delivers a link while the activity is already running.
    controller.newIntent(login("posku-kiosk://login?token=T2"))
    assertEquals("http://localhost:9/login/google/token-login?token=T2", wv.lastLoadedUrl)
    // A wrong scheme, a wrong host and a missing token are each ignored, so the last loaded URL
    // stays the T2 login.
    for (other in listOf("https://login?token=X", "posku-kiosk://home?token=X", "posku-kiosk://login")) {
      controller.newIntent(login(other))
      assertEquals("http://localhost:9/login/google/token-login?token=T2", wv.lastLoadedUrl)
    }
  }

  @Test
  fun backKeyGoesBackInHistoryThenLeaves() {
    val activity = launch().get()
    val wv = shadowOf(activity.webView)
    fun back() {
      activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
      activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }
    // Two history entries allow exactly one step back.
    wv.pushEntryToHistory("http://localhost:9")
    wv.pushEntryToHistory("http://localhost:9/kasir")
    back()
    assertEquals(1, wv.goBackInvocations)
    assertFalse(activity.isFinishing)
    back()
    // With nothing left to go back to, goBack is not called again and the activity finishes.
    assertEquals(1, wv.goBackInvocations)
    assertTrue(activity.isFinishing)
  }
}
