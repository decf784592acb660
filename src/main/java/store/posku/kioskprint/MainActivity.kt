/*
 * Runs a full-screen WebView kiosk that loads a configurable start URL and lets the page print to
 * a Bluetooth thermal printer through a JavaScript bridge exposed as window.PoskuAndroid. onCreate
 * prepares the window, the WebView clients and the bridge, then loads the page and handles a login
 * deep link. Each finished page load re-injects JS helpers that call the bridge and wait on
 * promises kept in window.__poskuPrintCallbacks under a job id. Printer work is queued on a
 * single-thread executor, and the printer posts its JS results back through runOnUiThread and
 * safeEvalJs. Shared preferences hold the start URL and the chosen printer, and a background
 * thread checks the server for a newer version.
 */
package store.posku.kioskprint

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject
import store.posku.kioskprint.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

  /**
   * Assigned in onCreate before any view access; touching it earlier throws because it is
   * lateinit.
   */
  private lateinit var binding: ActivityMainBinding

  /**
   * The WebView's pending file-chooser callback, which must be answered once; onShowFileChooser
   * answers an older one with null before replacing it, and the result launcher clears it after
   * delivery.
   */
  private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
  /**
   * A web camera request waiting for the runtime CAMERA permission result; only one is held at a
   * time.
   */
  private var pendingWebPermission: PermissionRequest? = null

  // ===== Threading =====
  private val printerExecutor = Executors.newSingleThreadExecutor()

  // ===== Printer helper =====
  private val printer = BluetoothPrinter(
    contextProvider = { this },
    postResultToWeb = { js -> runOnUiThread { safeEvalJs(js) } },
    ensureBtPermission = { why -> ensureBluetoothPermissions(why) }
  )

  // ===== File Upload =====
  private val fileChooserLauncher =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      if (fileUploadCallback == null) return@registerForActivityResult
      // A single pick arrives as dataString and takes priority; a multi-select arrives as
      // clipData, one Uri per item; a cancel or empty result gives null, which the WebView reads
      // as a cancelled chooser.
      val resultUris =
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
          val dataString = result.data?.dataString
          if (dataString != null) arrayOf(Uri.parse(dataString))
          else result.data?.clipData?.let { clip -> Array(clip.itemCount) { i -> clip.getItemAt(i).uri } }
        } else null

      // Deliver, then clear, so a later chooser cannot answer this callback a second time.
      fileUploadCallback?.onReceiveValue(resultUris)
      fileUploadCallback = null
    }

  // ===== Permissions =====

  private fun requiredBluetoothPerms(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Android 12 and later need these runtime permissions; older releases use the install-time
      // BLUETOOTH and BLUETOOTH_ADMIN pair.
      arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    } else {
      arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
    }

  private fun hasAllBluetoothPerms(): Boolean {
    // True only if every permission in the set is granted; a single denial gives false.
    return requiredBluetoothPerms().all { p ->
      ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED
    }
  }

  /**
   * Returns true only when the permissions are already held; otherwise it starts an asynchronous
   * request and returns false, so callers must stop and the user retries after granting.
   */
  private fun ensureBluetoothPermissions(why: String? = null): Boolean {
    if (hasAllBluetoothPerms()) return true
    // A null reason falls back to the default message.
    val msg = why ?: "Butuh izin Bluetooth untuk konek & print ke printer thermal."
    // The printer thread asks too, so the Toast and the request go to the UI thread.
    runOnUiThread {
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
      permLauncher.launch(requiredBluetoothPerms())
    }
    return false
  }

  /**
   * Launchers are registered as field initializers because the Activity Result API requires
   * registration before the activity is started; the result is ignored and the next attempt
   * re-checks permissions.
   */
  private val permLauncher =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { /* next tap will proceed */ }

  private fun hasCameraPerm(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

  /**
   * Takes the pending request and clears the field first, so an answered request is never reused;
   * when granted it grants all resources the page asked for, and falls back to deny if grant
   * throws.
   */
  private val cameraPermLauncher =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      val req = pendingWebPermission
      pendingWebPermission = null
      if (req == null) return@registerForActivityResult

      if (granted) {
        try { req.grant(req.resources) } catch (_: Throwable) { req.deny() }
      } else {
        req.deny()
      }
    }

  /**
   * Stored before launching because the result arrives asynchronously in cameraPermLauncher.
   */
  private fun ensureCameraPermissionForWeb(req: PermissionRequest) {
    pendingWebPermission = req
    cameraPermLauncher.launch(Manifest.permission.CAMERA)
  }

  // ===== Prefs / Config =====

  private fun prefs() = getSharedPreferences("posku_kiosk", MODE_PRIVATE)

  /**
   * A saved "start_url" preference overrides the built-in default; the same base is used for the
   * login deep link and the version check.
   */
  private fun getStartUrl(): String {
    return prefs().getString("start_url", null) ?: "https://app.shop-kiosk.example"
  }

  // ===== JS emit (safe) =====
  private fun safeEvalJs(js: String) {
    // Any Throwable from evaluateJavascript is swallowed, so a failed injection or result post
    // leaves the page without an answer instead of crashing the activity.
    try {
      binding.webView.evaluateJavascript(js, null)
    } catch (_: Throwable) {}
  }

  // ===== Lifecycle =====

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    // WAJIB: install splash sebelum super.onCreate()
    installSplashScreen()

    super.onCreate(savedInstanceState)

    // Content must be set before setupWebView reads views from the binding, and setupWebView must
    // finish before loadUrl so the clients and bridge are in place for the first page.
    binding = ActivityMainBinding.inflate(layoutInflater)
    setContentView(binding.root)
    enableFullScreen()
    setupWebView()

    binding.webView.loadUrl(getStartUrl())
    // Runs after the start load so a login deep link replaces the initial page.
    handleIntent(intent)

    // Periksa update aplikasi
    checkAppUpdate()
  }

  @SuppressLint("WrongConstant")
  private fun enableFullScreen() {
    // On Android 9 and later, content may extend into the display cutout.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      window.attributes.layoutInDisplayCutoutMode =
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    // Android 11 and later hide only the status bar through the insets controller; older releases
    // use the deprecated system UI flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.insetsController?.hide(WindowInsets.Type.statusBars())
    } else {
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility =
        (View.SYSTEM_UI_FLAG_FULLSCREEN or
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Re-applied whenever focus returns so the kiosk stays full screen after dialogs or other
    // windows.
    if (hasFocus) enableFullScreen()
  }

  /**
   * Deep links that reach a running instance arrive here instead of onCreate.
   */
  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    handleIntent(intent)
  }

  override fun onBackPressed() {
    // Back walks the web history first and leaves the activity only when there is none.
    if (binding.webView.canGoBack()) binding.webView.goBack()
    else super.onBackPressed()
  }

  private fun handleIntent(intent: Intent?) {
    val data = intent?.data ?: return
    if (data.scheme == "posku-kiosk" && data.host == "login") {
      val token = data.getQueryParameter("token") ?: return
      // The token is URL-encoded so reserved characters keep the query intact, e.g. "a+b&c"
      // becomes "a%2Bb%26c".
      binding.webView.loadUrl("${getStartUrl()}/login/google/token-login?token=${Uri.encode(token)}")
    }
  }

  // ===== WebView =====

  @SuppressLint("SetJavaScriptEnabled")
  private fun setupWebView() {
    val wv = binding.webView
    val swipe = binding.swipeRefresh

    // Pull-to-refresh disabled
    swipe.isEnabled = false

    val s = wv.settings
    s.javaScriptEnabled = true
    s.domStorageEnabled = true
    s.databaseEnabled = true
    s.setSupportZoom(false)
    s.mediaPlaybackRequiresUserGesture = false
    // The suffix lets the server recognise requests coming from this app.
    s.userAgentString = s.userAgentString + " PoskuKioskPrint/0.1"

    // Compatibility mode lets some HTTP subresources load inside HTTPS pages.
    s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    // The compat API is called only when the installed WebView reports the feature, and any
    // failure is ignored.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
      try {
        WebSettingsCompat.setWebAuthenticationSupport(
          s,
          WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP
        )
      } catch (_: Throwable) { }
    }

    wv.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        // A substring match: any URL containing this text is opened outside the WebView and true
        // cancels the in-app load; all other URLs return false and load normally.
        if (url.contains("accounts.google.com")) {
          try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Throwable) {}
          return true
        }
        return false
      }

      override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
      ) {
        super.onReceivedError(view, request, error)
        // The refresh indicator is reset on every error and finish even though pull-to-refresh is
        // disabled.
        try { swipe.isRefreshing = false } catch (_: Throwable) {}
      }

      override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
      ) {
        super.onReceivedHttpError(view, request, errorResponse)
        try { swipe.isRefreshing = false } catch (_: Throwable) {}
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        try { swipe.isRefreshing = false } catch (_: Throwable) {}
        // A new document drops earlier window globals, so helpers are injected on every page
        // finish; the || guards keep existing functions when injection repeats on the same page.
        injectBridgeHelpers()
      }
    }

    wv.webChromeClient = object : WebChromeClient() {
      // File upload
      override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
      ): Boolean {
        fileUploadCallback?.onReceiveValue(null)
        fileUploadCallback = filePathCallback
        val intent = fileChooserParams?.createIntent()
        if (intent != null) {
          // If launching fails, the callback is cleared and false tells the WebView no chooser was
          // shown.
          try { fileChooserLauncher.launch(intent) } catch (_: Exception) {
            fileUploadCallback = null
            return false
          }
        }
        return true
      }

      // Camera/Mic permission request
      override fun onPermissionRequest(request: PermissionRequest?) {
        if (request == null) return
        // A request that includes video is granted with all its resources, including audio if
        // asked; audio-only requests and requests with neither are denied.
        val wantsCam = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        val wantsMic = request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)

        // Hanya permintaan yang menyertakan kamera yang diberikan.
        if (!wantsCam && !wantsMic) { request.deny(); return }

        if (wantsCam) {
          if (hasCameraPerm()) {
            try { request.grant(request.resources) } catch (_: Throwable) { request.deny() }
          } else {
            ensureCameraPermissionForWeb(request)
          }
        } else {
          // hanya mic diminta -> tolak
          request.deny()
        }
      }

      override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        return super.onConsoleMessage(consoleMessage)
      }
    }

    // Download support (cookie passed via header)
    wv.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
      try {
        // The WebView session cookie is forwarded so downloads behind a login still authenticate.
        val cookie = CookieManager.getInstance().getCookie(url)
        val request = DownloadManager.Request(Uri.parse(url))
          .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
          .setMimeType(mimeType ?: "application/octet-stream")
        if (!cookie.isNullOrBlank()) request.addRequestHeader("Cookie", cookie)
        val dm = getSystemService(DownloadManager::class.java)
        // On any failure the URL is handed to an external viewer instead.
        dm.enqueue(request)
      } catch (_: Throwable) {
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Throwable) {}
      }
    }

    // JS bridge object
    wv.addJavascriptInterface(
      PoskuBridge(
        activity = this,
        printer = printer,
        printerExecutor = printerExecutor,
        getSelectedAddress = { prefs().getString("printer_address", null) },
        setSelectedAddress = { addr ->
          prefs().edit().apply {
            // A blank address clears both the address and name; a non-blank one sets only the
            // address and leaves any saved name.
            if (addr.isBlank()) remove("printer_address").remove("printer_name") else putString("printer_address", addr)
          }.apply()
        },
        showPicker = { showPrinterPicker() }
      ),
      "PoskuAndroid"
    )
  }

  // JS helpers for print/picker/disconnect
  private fun injectBridgeHelpers() {
    // Each helper makes a job id from the timestamp plus random hex, stores a callback under it
    // that deletes itself on first call and resolves or rejects the promise, then calls the
    // bridge; a missing bridge rejects with 'no_android_bridge'.
    val js = """
      (function(){
        window.__POSKU_NATIVE_PRINT = window.__POSKU_NATIVE_PRINT || function(base64, opts){
          opts = opts || {};
          return new Promise(function(resolve, reject){
            try{
              if (!window.PoskuAndroid || !PoskuAndroid.printEscPosBase64) {
                return reject('no_android_bridge');
              }
              var jobId = String(Date.now()) + '_' + Math.random().toString(16).slice(2);
              window.__poskuPrintCallbacks = window.__poskuPrintCallbacks || {};
              window.__poskuPrintCallbacks[jobId] = function(ok, msg){
                try{ delete window.__poskuPrintCallbacks[jobId]; }catch(e){}
                if (ok) resolve({ok:true, msg: msg||''}); else reject(msg||'print_failed');
              };
              PoskuAndroid.printEscPosBase64(base64, jobId);
            }catch(e){ reject(String(e)); }
          });
        };

        window.__POSKU_NATIVE_PICK_PRINTER = window.__POSKU_NATIVE_PICK_PRINTER || function(){
          try{
            if (window.PoskuAndroid && PoskuAndroid.openPrinterPicker) PoskuAndroid.openPrinterPicker();
          }catch(e){}
        };

        window.__POSKU_NATIVE_DISCONNECT_PRINTER = window.__POSKU_NATIVE_DISCONNECT_PRINTER || function(){
          return new Promise(function(resolve, reject){
            try{
              if (!window.PoskuAndroid || !PoskuAndroid.disconnectPrinter) {
                return reject('no_android_bridge');
              }
              var jobId = String(Date.now()) + '_' + Math.random().toString(16).slice(2);
              window.__poskuPrintCallbacks = window.__poskuPrintCallbacks || {};
              window.__poskuPrintCallbacks[jobId] = function(ok, msg){
                try{ delete window.__poskuPrintCallbacks[jobId]; }catch(e){}
                if (ok) resolve({ok:true, msg: msg||''}); else reject(msg||'disconnect_failed');
              };
              PoskuAndroid.disconnectPrinter(jobId);
            }catch(e){ reject(String(e)); }
          });
        };
      })();
    """.trimIndent()
    safeEvalJs(js)
  }

  // ===== Printer Picker (paired devices only) =====

  private fun showPrinterPicker() {
    // Without permission this returns at once; the user opens the picker again after granting.
    if (!ensureBluetoothPermissions("Izin Bluetooth diperlukan untuk memilih printer.")) return

    val devices = printer.getBondedDevicesSafe()
    if (devices.isEmpty()) {
      Toast.makeText(this, "Tidak ada device Bluetooth paired. Pair dulu di Setting Android.", Toast.LENGTH_LONG).show()
      return
    }
    // Each label is the name, or "(no name)", over the address; a label's index matches its device
    // in devices.
    val labels = devices.map { d -> "${d.name ?: "(no name)"}\n${d.address}" }.toTypedArray()

    AlertDialog.Builder(this)
      .setTitle("Pilih Printer (Paired Devices)")
      .setItems(labels) { _, idx ->
        val d = devices[idx]
        // The dialog saves both address and name, unlike setSelectedAddress.
        prefs().edit()
          .putString("printer_address", d.address)
          .putString("printer_name", d.name ?: "")
          .apply()
        Toast.makeText(this, "Printer dipilih: ${d.name ?: d.address}", Toast.LENGTH_SHORT).show()
      }
      .setNegativeButton("Batal", null)
      .show()
  }

  // ===== Lifecycle cleanup =====

  override fun onDestroy() {
    super.onDestroy()
    try { printer.close() } catch (_: Throwable) {}
    // shutdownNow interrupts a running print job and drops queued ones.
    try { printerExecutor.shutdownNow() } catch (_: Throwable) {}
  }

  // ===== App Update Check =====

  private fun getVersionCode(): Long {
    return try {
      val pInfo = packageManager.getPackageInfo(packageName, 0)
      // Android 9 and later expose the long version code; older releases give an int, widened
      // here. Any failure yields 0L.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        pInfo.longVersionCode
      } else {
        @Suppress("DEPRECATION")
        pInfo.versionCode.toLong()
      }
    } catch (_: Exception) {
      0L
    }
  }

  /**
   * Network I/O runs on a separate thread because the main thread may not perform it; timeouts are
   * five seconds each.
   */
  private fun checkAppUpdate() {
    val cur = getVersionCode()
    Thread {
      try {
        val url = URL("${getStartUrl()}/api/android/version?v=$cur")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        val json = try {
          JSONObject(conn.inputStream.bufferedReader().readText())
        } finally {
          // Disconnects whether or not reading or parsing succeeds.
          conn.disconnect()
        }
        // A missing versionCode reads as 0 and never counts as newer; for example, a current
        // version of 12 and a server value of 13 shows the dialog.
        if (json.optInt("versionCode", 0) > cur) {
          runOnUiThread {
            val notes = json.optString("releaseNotes", "")
            val message = if (notes.isNotBlank()) {
              "v${json.optString("versionName")}\n\n$notes"
            } else {
              "Versi terbaru: v${json.optString("versionName")}"
            }
            val builder = AlertDialog.Builder(this@MainActivity)
              .setTitle("🔔 Update Tersedia")
              .setMessage(message)
              .setPositiveButton("Update Sekarang") { _, _ ->
                try {
                  // A missing downloadUrl becomes an empty Uri; the resulting failure is
                  // swallowed.
                  startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("downloadUrl", ""))))
                } catch (_: Throwable) {}
              }
            // A forced update offers no "Nanti" button and cannot be cancelled with back or an
            // outside tap.
            if (!json.optBoolean("forceUpdate", false)) {
              builder.setNegativeButton("Nanti", null)
            } else {
              builder.setCancelable(false)
            }
            builder.show()
          }
        }
      } catch (_: Exception) { }
    }.start()
  }
}
