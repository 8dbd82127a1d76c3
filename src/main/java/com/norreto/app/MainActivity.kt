package com.norreto.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ServiceWorkerController
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.util.concurrent.atomic.AtomicReference

/**
 * Hosts the page, which is the app, and gives it what a phone can: positions,
 * the voice, navigation that keeps running with the screen off, uploads, and
 * the Spotify panel.
 */
class MainActivity : Activity() {

    private lateinit var root: FrameLayout
    private var web: WebView? = null
    private var backCallback: OnBackInvokedCallback? = null

    private lateinit var server: AssetServer
    private lateinit var location: PhoneLocation
    private lateinit var voice: PhoneVoice
    private lateinit var uploader: Uploader
    private lateinit var music: SpotifyPanel

    /**
     * Once set it stays set; pages calls and endNavigation check it.
     */
    @Volatile
    private var destroyed = false

    /** While navigating, the page and location stay alive with the screen off. */
    private var navigating = false
    private var resumed = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Written on the main thread, taken by the bridge from another thread.
     */
    private val pendingGeo = AtomicReference<String?>(null)
    /**
     * Null until the first call, so the first call always applies.
     */
    private var lightBars: Boolean? = null
    private var pageInsets = doubleArrayOf(0.0, 0.0, 0.0, 0.0)

    /** How much of the bottom the music panel takes, in CSS px; added to the page's bottom inset. */
    private var musicLift = 0.0

    /** One permission dialog on screen at a time; the rest wait their turn. */
    private var permissionAsking = false
    /**
     * At most one waiting entry per request code.
     */
    private val permissionQueue = ArrayDeque<Pair<Int, Array<String>>>()
    private val navEnd = Runnable { endNavigation(fromNotification = true) }

    /** A back press is waiting for the page's answer. */
    private var backBusy = false
    private val themePoll = object : Runnable {
        override fun run() {
            checkTheme()
            // Reschedules only while resumed; onResume removes it before posting, so only one loop
            // runs.
            if (resumed) main.postDelayed(this, THEME_POLL_MS)
        }
    }
    private val retryQueue = object : Runnable {
        override fun run() {
            uploader.retryQueued()
            // Every 15 minutes until onDestroy removes it.
            main.postDelayed(this, RETRY_EVERY_MS)
        }
    }
    /**
     * Never reset, so a reloaded page does not start a second retry loop.
     */
    private var retryStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        edgeToEdge()
        // The page cannot be inspected from a desktop debugger.
        WebView.setWebContentsDebuggingEnabled(false)

        server = AssetServer(applicationContext.assets)

        // Service workers get the same limits as the page: no file or content access, no cache,
        // and their fetches go through the same server.
        val workers = ServiceWorkerController.getInstance()
        workers.serviceWorkerWebSettings.allowFileAccess = false
        workers.serviceWorkerWebSettings.allowContentAccess = false
        workers.serviceWorkerWebSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        workers.setServiceWorkerClient(AssetServer.ForServiceWorkers(server))

        location = PhoneLocation(this, object : PhoneLocation.Sink {
            override fun fix(json: String) {
                // A fix can land before the panel exists.
                if (::music.isInitialized) music.fix(json)
                page("onLocation", JsonText.quote(json))
            }

            override fun error(json: String) = page("onLocationError", JsonText.quote(json))
        })
        voice = PhoneVoice(this)
        uploader = Uploader(this, object : Uploader.Answers {
            override fun upload(ref: String, json: String) =
                page("onUploadResult", JsonText.quote(ref), JsonText.quote(json))

            override fun traffic(ref: String, json: String?) =
                page("onTraffic", JsonText.quote(ref), json?.let(JsonText::quote) ?: "null")
        })

        // A geo: link in the launching intent: hold it until the page asks for it.
        if (savedInstanceState == null) takeGeo(intent, deliver = false)

        root = FrameLayout(this)
        root.setOnApplyWindowInsetsListener { _, insets -> onInsets(insets) }
        setContentView(root)
        setBarIcons(lightPage = !isNight)

        music = SpotifyPanel(
            this,
            root,
            { link -> Outside.httpsUrl(link)?.let(::browse) },
            { state -> page("onMusic", JsonText.quote(state)) },
            { dp ->
                musicLift = dp
                pushInsets()
            }
        )

        newWebView()

        music.refresh()
        registerBack()
        // The service may call this from any thread; posting the one navEnd runnable keeps ending
        // on the main thread and lets onDestroy drop it.
        NavigationService.onEnd = { main.post(navEnd) }
    }

    /** One page per renderer life: at load and after a crash. */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun newWebView() {
        val view = WebView(this)
        view.setBackgroundColor(getColor(R.color.paper))
        view.isVerticalScrollBarEnabled = false
        view.isHorizontalScrollBarEnabled = false
        view.overScrollMode = WebView.OVER_SCROLL_NEVER
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            // The page asks the bridge; the engine never asks Android.
            setGeolocationEnabled(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            // Lets the page play sound without a tap.
            mediaPlaybackRequiresUserGesture = false
            // Everything is in the APK and served by us: never keep a second copy on disk.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        // Injected into every document the app loads.
        view.addJavascriptInterface(RumboBridge(this), "RumboNative")
        view.webViewClient = PageClient()
        view.webChromeClient = PageChrome()
        // Index 0 puts the WebView at the back of root, so views already in root draw over it.
        root.addView(
            view, 0,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        web = view
        // Every request, this one included, is answered by server.serve in PageClient.
        view.loadUrl(WebAssets.START_URL)
        // A new view starts without insets; this dispatch pushes them to it.
        root.requestApplyInsets()
    }

    /**
     * Call a page entry point; arguments are pre-JSON-encoded. [then] learns
     * whether a page was there to listen, so a lost hand-off can be retried.
     */
    private fun page(method: String, vararg args: String, then: ((ran: Boolean) -> Unit)? = null) {
        val call = Js.call(method, *args)
        onMain {
            val view = web
            // A missing or destroyed page reports false, so the caller keeps what it meant to hand
            // over.
            if (view == null || destroyed) {
                then?.invoke(false)
            } else {
                view.evaluateJavascript(call) { reply -> then?.invoke(Js.wasCalled(reply)) }
            }
        }
    }

    private fun onMain(action: () -> Unit) {
        // Bridge methods arrive off the main thread; WebView and window calls must run on it.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else main.post(action)
    }

    // ── looks ───────────────────────────────────────────── //

    /** Draw behind both bars and give the page room inside them. */
    @Suppress("DEPRECATION")
    private fun edgeToEdge() {
        val win = window
        if (Build.VERSION.SDK_INT >= 30) {
            win.setDecorFitsSystemWindows(false)
        } else {
            win.decorView.systemUiVisibility = LAYOUT_FLAGS
        }
        win.statusBarColor = Color.TRANSPARENT
        win.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= 29) {
            // Without this the system may paint a scrim behind the transparent bars.
            win.isStatusBarContrastEnforced = false
            win.isNavigationBarContrastEnforced = false
        }
        // Let the window reach into the cutout; the page gets the safe insets.
        val attrs = win.attributes
        // ALWAYS needs API 30; older versions get SHORT_EDGES.
        attrs.layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= 30)
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        else
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        win.attributes = attrs
    }

    /** Turns the window insets into page insets; the keyboard shrinks the WebView. */
    @Suppress("DEPRECATION")
    private fun onInsets(insets: WindowInsets): WindowInsets {
        val top: Int
        val right: Int
        val bottom: Int
        val left: Int
        val keyboard: Int
        if (Build.VERSION.SDK_INT >= 30) {
            val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            top = bars.top
            left = bars.left
            right = bars.right
            bottom = bars.bottom
            keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom
        } else {
            val cutout = insets.displayCutout
            top = maxOf(insets.systemWindowInsetTop, cutout?.safeInsetTop ?: 0)
            left = maxOf(insets.systemWindowInsetLeft, cutout?.safeInsetLeft ?: 0)
            right = maxOf(insets.systemWindowInsetRight, cutout?.safeInsetRight ?: 0)
            // The stable bottom inset is the bar alone, without the keyboard.
            bottom = maxOf(minOf(insets.systemWindowInsetBottom, insets.stableInsetBottom),
                cutout?.safeInsetBottom ?: 0)
            // Anything above the stable bottom inset is the keyboard.
            keyboard = if (insets.systemWindowInsetBottom > insets.stableInsetBottom)
                insets.systemWindowInsetBottom else 0
        }
        // Only the keyboard moves the page: while it is open the bar is buried under it.
        val view = web
        if (view != null) {
            val params = view.layoutParams as? FrameLayout.LayoutParams
            // Reassigning layoutParams forces a layout pass; this runs on every inset dispatch.
            if (params != null && params.bottomMargin != keyboard) {
                params.bottomMargin = keyboard
                view.layoutParams = params
            }
        }
        val density = resources.displayMetrics.density.toDouble()
        // Order is top, right, bottom, left in CSS px; at density 2.75 a 66 px bar is 24 px. The
        // bottom is 0 while the keyboard is open, since the margin already lifts the view.
        pageInsets = doubleArrayOf(
            top / density, right / density,
            (if (keyboard > 0) 0 else bottom) / density, left / density
        )
        // The music panel keeps clear of the bars and the keyboard.
        if (::music.isInitialized) music.insets(top, bottom, keyboard)
        pushInsets()
        // Consumed here so nothing below the root applies them a second time.
        return if (Build.VERSION.SDK_INT >= 30) WindowInsets.CONSUMED
        else insets.consumeSystemWindowInsets().consumeStableInsets().consumeDisplayCutout()
    }

    /** Hand the page its safe areas, already in CSS pixels. */
    private fun pushInsets() {
        val i = pageInsets
        // The music lift adds to the bottom only.
        web?.evaluateJavascript(Js.insets(i[0], i[1], i[2] + musicLift, i[3]), null)
    }

    private val isNight: Boolean
        get() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    private fun setBarIcons(lightPage: Boolean) {
        // dark icons on a light page
        if (lightBars == lightPage) return
        lightBars = lightPage
        if (Build.VERSION.SDK_INT >= 30) {
            val mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            // The mask names both flags: a light page sets both, a dark page clears both.
            window.insetsController?.setSystemBarsAppearance(if (lightPage) mask else 0, mask)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.let {
                // systemUiVisibility is one field; the layout flags are kept so the icon change
                // does not undo edge-to-edge.
                val bars = it.systemUiVisibility or LAYOUT_FLAGS
                it.systemUiVisibility = if (lightPage)
                    bars or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                else bars and
                    (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
            }
        }
    }

    /** The page may set its own theme; otherwise the system's speaks for it. */
    private fun checkTheme() {
        // The reply is JSON, so a string comes back in quotes; an empty or unknown theme falls
        // back to the system's night mode.
        web?.evaluateJavascript(Js.THEME) { raw ->
            setBarIcons(
                when (raw) {
                    "\"dark\"" -> false
                    "\"light\"" -> true
                    else -> !isNight
                }
            )
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The paper color follows day and night; it shows while the page repaints.
        web?.setBackgroundColor(getColor(R.color.paper))
        // Rotation or a night change may move the bars and the cutout.
        checkTheme()
        root.requestApplyInsets()
    }

    // ── lifecycle ───────────────────────────────────────── //

    override fun onResume() {
        super.onResume()
        resumed = true
        web?.onResume()
        web?.resumeTimers()
        location.resume()
        music.refresh()
        // The page hears of the resume after the WebView runs again.
        page("onResume")
        main.removeCallbacks(themePoll)
        main.post(themePoll)
    }

    override fun onPause() {
        resumed = false
        main.removeCallbacks(themePoll)
        // Told before its timers may be paused below.
        page("onPause")
        // While navigating, keep the location and the page alive with the screen off.
        if (!navigating) {
            location.pause()
            web?.onPause()
        }
        super.onPause()
    }

    /** A geo link arriving while the page is already live. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        takeGeo(intent, deliver = true)
    }

    override fun onDestroy() {
        // Set before anything else, so calls already posted find the page gone and report nothing
        // ran.
        destroyed = true
        // Every pending delivery and poll references this activity; none may outlive it.
        main.removeCallbacksAndMessages(null)
        NavigationService.onEnd = null
        if (navigating) {
            navigating = false
            NavigationService.stop(this)
        }
        if (Build.VERSION.SDK_INT >= 33) {
            backCallback?.let { onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it) }
        }
        location.stop()
        voice.shutdown()
        uploader.close()
        music.destroy()
        // The WebView leaves the root before it is destroyed.
        web?.let {
            // Out of the view tree before destroy.
            root.removeView(it)
            it.destroy()
        }
        web = null
        super.onDestroy()
    }

    // ── back ────────────────────────────────────────────── //

    /** Android 13 and up deliver back through the dispatcher. */
    private fun registerBack() {
        if (Build.VERSION.SDK_INT >= 33) {
            val callback = OnBackInvokedCallback { onBackAsked() }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback
            )
            backCallback = callback
        }
    }

    @Deprecated("Android 9 to 12L; Android 13+ uses the OnBackInvokedDispatcher callback")
    @Suppress("DEPRECATION")
    override fun onBackPressed() = onBackAsked()

    private fun onBackAsked() {
        // Spotify sheets belong to the panel; the page behind never sees them.
        if (music.back()) return
        val view = web ?: return leave()
        // A second press while the first waits for the page is dropped, not queued.
        if (backBusy) return
        backBusy = true
        // One flag shared by the page's reply and the timeout, so only the first of them to arrive
        // acts and the other does nothing.
        val settled = booleanArrayOf(false)
        // A page that never answers must not trap the user in the app.
        val fallback = Runnable {
            if (!settled[0]) {
                settled[0] = true
                backBusy = false
                backDefault()
            }
        }
        // After BACK_WAIT_MS (1.5 s) with no reply, back acts as if the page declined.
        main.postDelayed(fallback, BACK_WAIT_MS)
        // Counts as handled only when window.rumboNative.onBack returns true or 'handled'; a
        // missing handler or a throw reads as 'no', so history back or leaving follows.
        view.evaluateJavascript(Js.BACK) { reply ->
            if (settled[0]) return@evaluateJavascript
            settled[0] = true
            backBusy = false
            main.removeCallbacks(fallback)
            if (!Js.handled(reply)) backDefault()
        }
    }

    /** History back inside the WebView; otherwise leave. */
    private fun backDefault() {
        val view = web
        if (view != null && view.canGoBack()) view.goBack() else leave()
    }

    /** Leaving while navigating only hides the app; the guide keeps running. */
    private fun leave() {
        // moveTaskToBack keeps the activity, and the guide, alive.
        if (navigating) moveTaskToBack(true) else finish()
    }

    // ── geo:lat,lon ─────────────────────────────────────── //

    private fun takeGeo(i: Intent?, deliver: Boolean) {
        // A relaunch from recents repeats the old intent; its link was already handled once.
        if (i == null || i.action != Intent.ACTION_VIEW || (i.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return
        val geo = Outside.geo(i.dataString) ?: return
        pendingGeo.set(geo)
        // Clear it only once the page has taken it; otherwise the page picks it up later.
        if (deliver) page("onIntent", JsonText.quote(geo)) { ran -> if (ran) pendingGeo.compareAndSet(geo, null) }
    }

    // ── the bridge (called by RumboBridge) ──────────────────────────────── //

    fun takePendingGeo(): String = pendingGeo.getAndSet(null) ?: ""

    fun locationPermission(): String = location.permission()

    fun requestLocation() = onMain {
        // Already granted: answered at once, no dialog.
        if (location.permission() == "granted") {
            page("onPermission", JsonText.quote("granted"))
        } else {
            ask(
                ASK_LOCATION,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
    }

    /** The system allows one permission dialog at a time; a second is queued, never thrown. */
    private fun ask(code: Int, permissions: Array<String>) {
        if (permissionAsking) {
            if (permissionQueue.none { it.first == code }) permissionQueue.addLast(code to permissions)
            return
        }
        permissionAsking = true
        requestPermissions(permissions, code)
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Cleared before the queued request below, which would otherwise only queue again.
        permissionAsking = false
        when (requestCode) {
            ASK_LOCATION -> {
                // An empty result means the dialog was cancelled: report what is in force.
                if (grantResults.isNotEmpty()) location.markAsked()
                val answer = when {
                    grantResults.isEmpty() -> location.permission()
                    // Fine or coarse alone counts as granted.
                    grantResults.any { it == PackageManager.PERMISSION_GRANTED } -> "granted"
                    else -> "denied"
                }
                page("onPermission", JsonText.quote(answer))
            }
        }
        permissionQueue.removeFirstOrNull()?.let { ask(it.first, it.second) }
    }

    /** Guiding needs the notification that promises it; asked once, never nagged. */
    private fun askNotificationsOnce() {
        if (Build.VERSION.SDK_INT < 33) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        if (prefs.getBoolean(ASKED_NOTIFICATIONS, false)) return
        // Marked before the dialog, so a cancelled dialog is not shown again.
        prefs.edit().putBoolean(ASKED_NOTIFICATIONS, true).apply()
        ask(ASK_NOTIFICATIONS, arrayOf(Manifest.permission.POST_NOTIFICATIONS))
    }

    /** Location settings, or the app's own settings page while location is not granted. */
    fun openLocationSettings() = onMain {
        val intent = if (location.permission() == "granted") {
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        }
        open(intent)
    }

    fun startLocation() = onMain { location.start() }

    fun stopLocation() = onMain { location.stop() }

    fun speak(text: String) = onMain { voice.speak(text) }

    fun stopSpeaking() = onMain { voice.stop() }

    fun navStart(title: String, eta: String) = onMain {
        navigating = true
        askNotificationsOnce()
        // A failed start leaves navigating set; the page and location stay alive only while the
        // app is on screen or resumed.
        if (!NavigationService.start(this, title, eta)) {
            Log.w(TAG, "Navigating without the foreground service")
        }
        checkTheme()
    }

    fun navUpdate(text: String, eta: String) = onMain { NavigationService.update(this, text, eta) }

    fun navStop() = onMain { endNavigation(fromNotification = false) }

    /** Ends the guide; [fromNotification] also tells the page, which did not end it. */
    private fun endNavigation(fromNotification: Boolean) {
        // After onDestroy a posted navEnd does nothing.
        if (destroyed) return
        navigating = false
        NavigationService.stop(this)
        // Only an end from the notification is told to the page, which already knows when it ended
        // the guide itself.
        if (fromNotification) {
            voice.stop()
            page("onNavEnd")
        }
        // Ended with the app off screen: pause what onPause left running.
        if (!resumed) {
            location.pause()
            web?.onPause()
        }
    }

    fun keepScreenOn(on: Boolean) = onMain {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun upload(kind: String?, json: String?, ref: String) = uploader.upload(kind, json, ref)

    fun dropQueued(kind: String?) = uploader.dropQueued(kind)

    fun fetchTraffic(graphId: String?, ref: String) = uploader.fetchTraffic(graphId, ref)

    // ── outside ─────────────────────────────────────────── //

    fun share(title: String, text: String) = onMain {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, if (text.isEmpty()) title else text)
        if (title.isNotEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TITLE, title)
        }
        // No chooser title when the title is empty.
        val chooser = Intent.createChooser(intent, title.ifEmpty { null })
        open(chooser)
    }

    /**
     * fromParts keeps the number as one opaque part of the tel: URI.
     */
    fun dial(phone: String) = onMain { open(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))) }

    // ── music ───────────────────────────────────────────── //

    fun musicOpen() = onMain { music.open(false) }

    fun musicClose() = onMain { music.close() }

    fun musicState(): String = music.state()

    fun spotifySignIn() = onMain { music.open(true) }

    fun spotifySignOut() = onMain { music.signOut() }

    fun browse(url: String) = onMain {
        open(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
    }

    /**
     * A missing app or a refused intent is logged, never thrown to the caller.
     */
    internal fun open(intent: Intent) {
        try {
            startActivity(intent)
        } catch (gone: ActivityNotFoundException) {
            Log.w(TAG, "Nothing on this phone opens ${intent.action}")
        } catch (denied: SecurityException) {
            // A target that will not be opened is a device policy, not an app bug.
            Log.w(TAG, "Not allowed to open ${intent.action}")
        }
    }

    // ── the page's plumbing ─────────────────────────────────────────────── //

    /** Serves the app's assets and keeps navigation on the app's own origin. */
    private inner class PageClient : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse =
            server.serve(request)

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            // Anything off the app's origin is cancelled here and not handed to another app.
            return !WebAssets.isOurs(url.scheme, url.host)
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = pushInsets()

        override fun onPageCommitVisible(view: WebView, url: String?) = pushInsets()

        override fun onPageFinished(view: WebView, url: String?) {
            pushInsets()
            checkTheme()
            // Retries start once, 8 s after the first page finishes.
            if (!retryStarted) {
                retryStarted = true
                main.postDelayed(retryQueue, FIRST_RETRY_MS)
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) {
                Log.w(TAG, "The page did not load: ${error.errorCode} ${error.description}")
            }
        }

        /**
         * The renderer died and took the page with it: drop the view, stop
         * what it drove, and load a new one.
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            Log.w(TAG, "Page renderer gone (crash=${detail.didCrash()}); loading the page again")
            // Clears web only if this is still the current view.
            if (view == web) web = null
            root.removeView(view)
            view.destroy()
            // Whatever it was doing is gone with it.
            if (navigating) {
                navigating = false
                NavigationService.stop(this@MainActivity)
            }
            location.stop()
            voice.stop()
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // No new page for an activity that is going away.
            if (!destroyed && !isFinishing) newWebView()
            // True keeps the app's process alive after the renderer is gone.
            return true
        }
    }

    private inner class PageChrome : WebChromeClient() {
        override fun onShowFileChooser(
            view: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?
        ): Boolean {
            // The app reads no files; a dialog here is an attack surface.
            callback?.onReceiveValue(null)
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            // Nothing here is worth a page granting.
            request?.deny()
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            // The bridge speaks for the GPS, never the engine.
            callback?.invoke(origin, false, false)
        }

        /** Page console messages are swallowed. */
        override fun onConsoleMessage(message: ConsoleMessage?) = true
    }

    companion object {
        private const val TAG = "Rumbo"
        private const val PREFS = "rumbo"
        private const val ASKED_NOTIFICATIONS = "asked_notifications"
        /**
         * Request codes; onRequestPermissionsResult answers only ASK_LOCATION.
         */
        private const val ASK_LOCATION = 51
        private const val ASK_NOTIFICATIONS = 52
        private const val THEME_POLL_MS = 3_000L
        private const val RETRY_EVERY_MS = 15 * 60_000L
        private const val FIRST_RETRY_MS = 8_000L
        /**
         * How long back waits for the page before acting on its own.
         */
        private const val BACK_WAIT_MS = 1_500L

        @Suppress("DEPRECATION")
        private const val LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }
}
