/*
 * Tests the clients and download listener that MainActivity installs on the WebView: file uploads,
 * camera permission for pages, downloads, Google sign-in opening outside the app, and errors
 * ending pull-to-refresh. The page-side objects (ValueCallback, PermissionRequest,
 * WebResourceRequest, WebResourceError) are small fakes that record what the activity does with
 * them. Android's answers are fed back through the activity shadow's receiveResult and
 * onRequestPermissionsResult, in the order the platform would deliver them.
 */
package store.posku.kioskprint

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
  private val activity = launch().get()
  private val web = shadowOf(activity.webView)
  private val app = RuntimeEnvironment.getApplication()

  /** What the page's file input received, one entry per answer. */
  private class Answers : ValueCallback<Array<Uri>> {
    // A null entry records a cancel and a list records the picked URIs; the number of entries
    // shows how often the page was answered.
    val got = mutableListOf<List<Uri>?>()
    override fun onReceiveValue(value: Array<Uri>?) { got += value?.toList() }
  }

  /**
   * createIntent returns this exact intent; the activity is expected to start it unchanged, and
   * receiveResult matches results against it.
   */
  private val chooser = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
  /**
   * MODE_OPEN_MULTIPLE lets the activity read several URIs from clipData.
   */
  private val params = object : FileChooserParams() {
    override fun getMode() = MODE_OPEN_MULTIPLE
    override fun getAcceptTypes() = arrayOf("image/*")
    override fun isCaptureEnabled() = false
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = chooser
  }

  private fun choose(page: Answers) = web.webChromeClient.onShowFileChooser(activity.webView, page, params)

  /**
   * Delivers a result as if the chooser started for chooser had returned it.
   */
  private fun answer(code: Int, data: Intent?) = shadowOf(activity).receiveResult(chooser, code, data)

  @Test
  fun fileUploadAnswersThePageOnce() {
    val page = Answers()
    assertTrue(choose(page))
    assertEquals(chooser, shadowOf(activity).nextStartedActivityForResult.intent)
    answer(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
    // A second result after the first is dropped, because the page may be answered only once.
    answer(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/2")))
    assertEquals(listOf(listOf(Uri.parse("content://media/1"))), page.got)
  }

  @Test
  fun fileUploadBranches() {
    val multi = Answers()
    choose(multi)
    // ClipData with two items stands for a multiple selection; the empty label does not matter.
    val clip = ClipData.newRawUri("", Uri.parse("content://a"))
    clip.addItem(ClipData.Item(Uri.parse("content://b")))
    answer(Activity.RESULT_OK, Intent().also { it.clipData = clip })
    assertEquals(listOf(listOf(Uri.parse("content://a"), Uri.parse("content://b"))), multi.got)

    val cancelled = Answers()
    choose(cancelled)
    // A cancel answers the page with null.
    answer(Activity.RESULT_CANCELED, null)
    assertEquals(listOf(null), cancelled.got)

    val older = Answers()
    val newer = Answers()
    choose(older)
    // Opening a second chooser answers the pending one with null first.
    choose(newer)
    assertEquals(listOf(null), older.got)

    // checkActivities(true) makes starting an intent that nothing resolves fail, so
    // onShowFileChooser returns false and a later result never reaches that callback.
    shadowOf(app).checkActivities(true)
    val failed = Answers()
    assertFalse(choose(failed))
    answer(Activity.RESULT_OK, Intent().setData(Uri.parse("content://late")))
    assertTrue(failed.got.isEmpty())
  }

  /** A page's request for [resources], remembering how it was answered. */
  private class PageAsks(private vararg val resources: String) : PermissionRequest() {
    /**
     * Records grants and denials in the order they were made.
     */
    val answers = mutableListOf<String>()
    override fun getOrigin(): Uri = Uri.parse("http://localhost:9")
    override fun getResources() = arrayOf(*resources)
    override fun grant(granted: Array<String>) { answers += "grant " + granted.joinToString() }
    override fun deny() { answers += "deny" }
  }

  /**
   * Returns the request so its answers can be checked in the same expression.
   */
  private fun ask(req: PageAsks) = req.also { web.webChromeClient.onPermissionRequest(it) }

  /**
   * Asserts that only CAMERA was requested, then feeds back a result with the same request code.
   */
  private fun answerCamera(result: Int) {
    val asked = shadowOf(activity).lastRequestedPermission
    assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
  }

  @Test
  fun cameraIsGrantedToThePageWhenHeld() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // With CAMERA already held, every resource the page asked for is granted at once, audio
    // included.
    val both = ask(PageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
    assertEquals(listOf("grant ${PermissionRequest.RESOURCE_VIDEO_CAPTURE}, ${PermissionRequest.RESOURCE_AUDIO_CAPTURE}"), both.answers)
  }

  @Test
  fun cameraRequestBranches() {
    val granted = ask(PageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
    // Without CAMERA the request waits for the permission result and gets no answer yet.
    assertTrue(granted.answers.isEmpty())
    answerCamera(PackageManager.PERMISSION_GRANTED)
    // A repeated result does not grant again; the request is answered once.
    answerCamera(PackageManager.PERMISSION_GRANTED)
    assertEquals(listOf("grant ${PermissionRequest.RESOURCE_VIDEO_CAPTURE}"), granted.answers)

    val denied = ask(PageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
    answerCamera(PackageManager.PERMISSION_DENIED)
    assertEquals(listOf("deny"), denied.answers)

    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // Audio alone or a protected media id is denied even while CAMERA is held.
    assertEquals(listOf("deny"), ask(PageAsks(PermissionRequest.RESOURCE_AUDIO_CAPTURE)).answers)
    assertEquals(listOf("deny"), ask(PageAsks(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)).answers)
  }

  @Test
  fun downloadGoesToDownloadManagerWithCookie() {
    val url = "http://localhost:9/struk.pdf"
    // The cookie stored for the URL must be copied into the download request's Cookie header.
    CookieManager.getInstance().setCookie(url, "sid=abc")
    web.downloadListener.onDownloadStart(url, "ua", "attachment", "application/pdf", 10)
    // A null MIME type falls back to application/octet-stream.
    web.downloadListener.onDownloadStart("http://localhost:9/laporan", "ua", "", null, 10)
    val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
    assertEquals(2, dm.requestCount)
    val first = shadowOf(dm.getRequest(0))
    assertEquals(Uri.parse(url), first.uri)
    assertEquals("application/pdf", first.mimeType)
    assertTrue(first.requestHeaders.any { it.first == "Cookie" && it.second == "sid=abc" })
    assertEquals("application/octet-stream", shadowOf(dm.getRequest(1)).mimeType)

    // A blob URL is not queued with DownloadManager; it is opened in a VIEW intent instead.
    web.downloadListener.onDownloadStart("blob:http://localhost:9/x", "ua", "", "text/csv", 10)
    val opened = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, opened.action)
    assertEquals("blob:http://localhost:9/x", opened.dataString)
  }

  /**
   * Fakes a main-frame GET started by a user gesture.
   */
  private fun nav(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  @Test
  fun googleSignInOpensOutsideAndErrorsStopRefresh() {
    val client = web.webViewClient
    val google = "https://accounts.google.com/o/oauth2/auth?client_id=x"
    // A Google accounts URL is taken out of the WebView (true) and opened in another activity; the
    // app's own URL stays in the WebView and starts nothing.
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, nav(google)))
    assertEquals(google, shadowOf(activity).nextStartedActivity.dataString)
    assertFalse(client.shouldOverrideUrlLoading(activity.webView, nav("http://localhost:9/kasir")))
    assertNull(shadowOf(activity).nextStartedActivity)

    val swipe = activity.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefresh)
    swipe.isRefreshing = true
    // A network error and an HTTP error each stop the refresh spinner.
    client.onReceivedError(activity.webView, nav("http://localhost:9"), object : WebResourceError() {
      override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
      override fun getDescription() = "offline"
    })
    assertFalse(swipe.isRefreshing)
    swipe.isRefreshing = true
    client.onReceivedHttpError(activity.webView, nav("http://localhost:9"), WebResourceResponse("text/html", "utf-8", 500, "Error", null, null))
    assertFalse(swipe.isRefreshing)
  }
}
