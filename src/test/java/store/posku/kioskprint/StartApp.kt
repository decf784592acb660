package store.posku.kioskprint

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.VersionServer

/**
 * The README's start command, not a test (surefire runs it only as -Dtest=StartApp): starts the
 * shop server's stand-in with stubs/release.json (or -Dposku.release=FILE), launches MainActivity
 * on it under Robolectric as Android would, and prints what the kiosk shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val server = VersionServer(File(System.getProperty("posku.release", "stubs/release.json")))
    val activity = launch(server = server.url).get()
    val end = System.currentTimeMillis() + 3000
    idleUntil { ShadowDialog.getLatestDialog() != null || System.currentTimeMillis() > end }
    println("Start page: " + shadowOf(activity.webView).lastLoadedUrl)
    println("User agent: " + activity.webView.settings.userAgentString)
    val dialog = ShadowDialog.getLatestDialog()
    println(if (dialog == null) "No update offered" else "Dialog: ${dialog.title()}\n${dialog.message()}")
    server.stop()
  }
}
