/*
 * Tests the update check that runs at launch: the activity asks the VersionServer at start_url for
 * the newest release and shows an AlertDialog when that release is newer. Each test writes its
 * release JSON to a temporary file before launching, and the server reads that file again on every
 * request. The answer comes back from another thread, so the test waits for dialogs with
 * idleUntil.
 */
package store.posku.kioskprint

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.VersionServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
  /**
   * deleteOnExit removes the file when the JVM exits, not after each test.
   */
  private val release = File.createTempFile("release", ".json").apply { deleteOnExit() }
  /**
   * The server starts on a free loopback port as soon as it is constructed.
   */
  private val server = VersionServer(release)

  /**
   * Stops the server with no grace period after each test.
   */
  @After fun stop() = server.stop()

  /**
   * The file is written before launch because the check runs during startup.
   */
  private fun start(json: String): MainActivity {
    release.writeText(json)
    return launch(server = server.url).get()
  }

  private fun updateDialog(): AlertDialog {
    idleUntil { ShadowDialog.getLatestDialog() != null }
    return ShadowDialog.getLatestDialog() as AlertDialog
  }

  @Test
  fun newerReleaseOffersUpdate() {
    // The path is relative to the working directory the tests run in.
    val activity = start(File("stubs/release.json").readText())
    val dialog = updateDialog()
    assertEquals("🔔 Update Tersedia", dialog.title())
    assertEquals("v0.2\n\nCetak struk lebih cepat.", dialog.message())
    assertEquals("Nanti", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
    // The positive button opens the release's download URL in a VIEW intent.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    ShadowLooper.idleMainLooper()
    val opened = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, opened.action)
    assertEquals("http://localhost/posku-kiosk-print-0.2.apk", opened.dataString)
  }

  @Test
  fun forcedUpdateWithoutNotesCannotBePutOff() {
    // forceUpdate hides the Nanti button and makes the dialog non-cancelable; without releaseNotes
    // the message is only the version line.
    start("""{"versionCode": 3, "versionName": "0.3", "downloadUrl": "http://localhost/a.apk", "forceUpdate": true}""")
    val dialog = updateDialog()
    assertEquals("Versi terbaru: v0.3", dialog.message())
    assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    assertFalse(shadowOf(dialog).isCancelable)
  }

  @Test
  fun sameOrOlderReleaseShowsNothing() {
    // Release versionCode 1 offers nothing; there is no event to wait for, so the test idles for a
    // fixed 1.5 seconds.
    start("""{"versionCode": 1, "versionName": "0.1", "releaseNotes": "lama"}""")
    val end = System.currentTimeMillis() + 1500
    idleUntil { System.currentTimeMillis() > end }
    assertNull(ShadowDialog.getLatestDialog())
  }
}
