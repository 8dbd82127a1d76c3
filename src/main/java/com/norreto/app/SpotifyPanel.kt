package com.norreto.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayInputStream
import kotlin.math.max

/**
 * The music panel on the phone: a strip over the bottom of the map with a
 * Spotify web player inside it. Hide collapses the player to a thin bar while
 * the music keeps playing; Close removes the panel and the music stops.
 *
 * Everything the web player tries to reach outside Spotify is refused or sent
 * to the browser (see Spotify).
 */
class SpotifyPanel(
    private val activity: Activity,
    private val root: FrameLayout,
    private val browse: (String) -> Unit,
    private val changed: (String) -> Unit,
    private val lift: (Double) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * The last player is kept in private preferences, so it outlasts a close.
     */
    private val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val density = activity.resources.displayMetrics.density

    private var box: LinearLayout? = null
    private var web: WebView? = null
    private lateinit var hint: TextView
    private lateinit var status: TextView
    private lateinit var playBtn: Button
    private lateinit var signBtn: Button
    private lateinit var actions: LinearLayout
    private lateinit var sizeBtn: Button

    /** Whether the player is shown at full height rather than collapsed to a bar. */
    private var expanded = true

    private var current = ""

    private var bottomPx = 0
    private var topPx = 0

    /** Speed from the last location fix, and when that fix arrived. */
    private var lastSpeed: Double? = null
    private var lastFixAt: Long = 0L

    /** When a page-leaving tap was last refused; the hint says so for [REFUSED_SHOWN_MS]. */
    private var refusedAt: Long = 0L

    private val tick: Runnable = object : Runnable {
        override fun run() {
            if (box == null) return
            // Repaints the status line while the panel is open.
            paint()
            tell()
            // The repaint every 5 s lets the moving status and the refused hint expire without any
            // page event. The refused hint goes at the first repaint after 6 s.
            main.postDelayed(this, TICK_MS)
        }
    }

    /** Whether the panel is on the screen. */
    @Volatile
    private var openNow = false

    /** Whether the panel is open and expanded. */
    @Volatile
    private var expandedNow = false

    /** Whether the web view holds a Spotify session, as last read. */
    @Volatile
    private var signedNow = false

    /** The car appears to be moving, at the moment of the last look. */
    @Volatile
    private var movingNow = false

    /** The panel's state, as reported to [changed]. */
    fun state(): String =
        Spotify.state(openNow, expandedNow, signedNow, movingNow)

    /** Reads the sign-in state again and repaints. */
    fun refresh() {
        signedNow = readSignedIn()
        paint()
        tell()
    }

    /** Opens the panel expanded, at the sign-in page, the last player, or the Spotify home. */
    fun open(signIn: Boolean) {
        if (box == null) build()
        val w = web ?: return
        expanded = true
        // A web view that already has a page keeps it unless sign-in is asked for.
        if (signIn) {
            w.loadUrl(Spotify.LOGIN)
        } else if (w.url == null) {
            // Reopening goes back to the last player, if there was one.
            val last = prefs.getString(LAST_PLAYER, null)
            // The saved value is checked again. Anything that is not a player falls back to the
            // home page.
            w.loadUrl(if (last != null && Spotify.isPlayer(last)) last else Spotify.HOME)
        }
        layout()
        tell()
    }

    /** Removes the panel and its web view. */
    fun close() {
        // The fields are cleared before teardown. A tick, a layout callback or onRenderProcessGone
        // that arrives during or after close then finds no panel and does nothing.
        val b = box ?: return
        box = null
        val w = web
        web = null
        // Save the cookies before the web view goes.
        CookieManager.getInstance().flush()
        if (w != null) {
            w.stopLoading()
            (w.parent as? ViewGroup)?.removeView(w)
            w.destroy()
        }
        root.removeView(b)
        // Without this the tick would stay queued. It stops on its own only at its next run, when
        // it sees box is null.
        main.removeCallbacks(tick)
        // Clearing the URL means a reopened panel shows no Play here button until a page loads.
        current = ""
        // A closed panel must leave the map unlifted.
        lift(0.0)
        tell()
    }

    /**
     * Forgets the Spotify session on the phone: its cookies and its web storage.
     */
    fun signOut() {
        val jar = CookieManager.getInstance()
        for (site in Spotify.SITES) {
            // Each cookie name found at a site is written back in an expired form for that same
            // site.
            for (c in Spotify.expiries(Spotify.cookieNames(jar.getCookie(site)))) {
                jar.setCookie(site, c)
            }
        }
        val storage = WebStorage.getInstance()
        for (o in Spotify.origins()) storage.deleteOrigin(o)
        // If expiring the known cookies still left a session, clear all cookies.
        if (Spotify.signedIn(jar.getCookie(Spotify.HOME))) jar.removeAllCookies(null)
        jar.flush()
        // Without a saved player, the next open goes to the Spotify home.
        prefs.edit().remove(LAST_PLAYER).apply()
        web?.loadUrl(Spotify.HOME)
        // The page is still loading; onPageFinished reads this again.
        signedNow = readSignedIn()
        paint()
        tell()
    }

    /**
     * Walks back in the player before collapsing it. Opening an album inside
     * the web player should not throw away the player.
     *
     * @return true when this consumed the key
     */
    fun back(): Boolean {
        val w = web ?: return false
        // A collapsed panel leaves the key to whatever handles it next.
        if (!expanded) return false
        // The key walks the web history first. The player collapses only once there is nothing to
        // go back to.
        if (w.canGoBack()) w.goBack() else setExpanded(false)
        return true
    }

    private fun setExpanded(on: Boolean) {
        if (box == null) return
        expanded = on
        layout()
        tell()
    }

    /** Takes a location fix as JSON; only its speed is kept. */
    fun fix(json: String) {
        val m = JsonCheck.members(json)
        // Input that is not JSON, or a speed that is missing or not a number, leaves the speed
        // null. The fix time is still taken.
        lastSpeed = m?.get("speed")?.toDoubleOrNull()
        // The elapsed-realtime clock keeps counting through wall-clock changes, so the age of a
        // fix stays right.
        lastFixAt = SystemClock.elapsedRealtime()
        if (box != null) {
            paint()
            tell()
        }
    }

    /** The keyboard, when it is up, takes the place of the bottom inset. */
    fun insets(top: Int, bottom: Int, keyboard: Int) {
        topPx = top
        // A keyboard height of zero or less means no keyboard, so the system bottom inset applies.
        bottomPx = if (keyboard <= 0) bottom else keyboard
        if (box != null) layout()
    }

    fun destroy() {
        // This drops every pending post, including the relift posted by the layout listener,
        // before close tears the views down.
        main.removeCallbacksAndMessages(null)
        close()
    }

    // -- layout ----------------------------------------------------------

    private fun dp(n: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n.toFloat(), activity.resources.displayMetrics).toInt()

    private fun label(size: Float, bold: Boolean = false): TextView =
        TextView(activity).apply {
            setTextColor(activity.getColor(R.color.paper))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            if (bold) setTypeface(Typeface.DEFAULT_BOLD)
        }

    private fun button(text: String, primary: Boolean, onClick: () -> Unit): Button =
        Button(activity).apply {
            this.text = text
            isAllCaps = false
            stateListAnimator = null
            gravity = Gravity.CENTER
            minHeight = dp(48)
            minWidth = dp(64)
            setPadding(dp(14), 0, dp(14), 0)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(activity.getColor(if (primary) R.color.ink else R.color.paper))
            background = GradientDrawable().apply {
                cornerRadius = dp(24).toFloat()
                if (primary) setColor(activity.getColor(R.color.mint)) else {
                    setColor(Color.TRANSPARENT)
                    setStroke(dp(1), activity.getColor(R.color.mint))
                }
            }
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

    private fun row(): LinearLayout =
        LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }

    private fun gap(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(8)
        }

    @SuppressLint("SetJavaScriptEnabled")
    private fun build() {
        val w = WebView(activity).apply {
            setBackgroundColor(activity.getColor(R.color.ink))
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                setGeolocationEnabled(false)
                // An https page may not load http content.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                // Playback starts only after a tap inside the page.
                mediaPlaybackRequiresUserGesture = true
            }
            val jar = CookieManager.getInstance()
            jar.setAcceptCookie(true)
            // Third-party cookies are refused for this web view only.
            jar.setAcceptThirdPartyCookies(this, false)
            webViewClient = Client()
            webChromeClient = Chrome()
        }
        web = w

        val title = label(17f, true).apply { text = "Music \u00b7 Spotify" }
        status = label(13f)

        sizeBtn = button("Hide", false) { setExpanded(!expanded) }
        val closeBtn = button("Close", false) { close() }.apply {
            // The TalkBack label says that closing stops the music.
            contentDescription = "Close Music: the music stops"
        }
        val head = row().apply {
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(title)
                addView(status)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(sizeBtn, gap())
            addView(closeBtn, gap())
        }

        val home = button("Spotify home", false) { web?.loadUrl(Spotify.HOME) }
        val play = button("Play here", true) { playHere() }.apply {
            contentDescription = "Put this in Spotify's player here; then tap play"
        }
        playBtn = play
        val sign = button("Sign in", true) {
            // The same button signs out while a session is present.
            if (signedNow) signOut()
            else web?.loadUrl(Spotify.LOGIN)
        }
        signBtn = sign
        actions = row().apply {
            addView(home)
            addView(play, gap())
            addView(sign, gap())
        }

        hint = label(13f).apply { alpha = 0.85f }

        val tray = GradientDrawable().apply {
            setColor(activity.getColor(R.color.ink))
            val r = dp(18).toFloat()
            // The eight values are x/y radius pairs clockwise from top-left. The top corners are
            // rounded and the bottom ones stay square against the screen edge.
            cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        }

        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(10))
            background = tray
            // The page behind must not take these taps.
            elevation = dp(12).toFloat()
            isClickable = true
            addView(head)
            addView(actions, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) })
            addView(hint, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(6) })
            // The player starts at bar height. layout sets the real height.
            addView(w, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(MINI_DP),
            ).apply { topMargin = dp(8) })
        }
        // The box changes height as [hint] appears and disappears; lift the
        // page again whenever its height changes.
        panel.addOnLayoutChangeListener { v, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (bottom - top != oldBottom - oldTop) main.post { if (box === v) liftPage() }
        }
        root.addView(panel, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM,
        ))
        box = panel
        // Clearing first keeps a rebuilt panel to a single tick loop.
        main.removeCallbacks(tick)
        main.postDelayed(tick, TICK_MS)
    }

    private fun layout() {
        val b = box ?: return
        val w = web ?: return
        (b.layoutParams as FrameLayout.LayoutParams).apply { bottomMargin = bottomPx }.also { b.layoutParams = it }
        val avail = root.height - topPx - bottomPx
        // The expanded player gets 58% of the free height less 120 dp, but never less than 220 dp.
        // Before the root is measured (avail ≤ 0) it uses 360 dp. Example: root 2000 px, insets
        // 100 + 100, density 2.75: avail is 1800; 1800 × 0.58 = 1044, minus 330 gives 714 px,
        // which beats 605 px.
        val expandedH = if (avail > 0) max(dp(220), (avail * 0.58).toInt() - dp(120)) else dp(360)
        (w.layoutParams as LinearLayout.LayoutParams).apply {
            height = if (expanded) expandedH else dp(MINI_DP)
        }.also { w.layoutParams = it }
        actions.visibility = if (expanded) View.VISIBLE else View.GONE
        paint()
        // Keeps the map clear of the collapsed strip.
        liftPage()
    }

    /** Lifts the page by the strip's height, in dp, but only while it is collapsed. */
    private fun liftPage() {
        val b = box
        // The lift is in dp. A 330 px strip at density 2.75 lifts the page 120 dp. The expanded
        // player covers the map and lifts nothing.
        lift(if (b == null || expanded) 0.0 else b.height.toDouble() / density)
    }

    // -- what the player is doing ------------------------------------------

    private fun moving(): Boolean = Spotify.moving(lastSpeed, SystemClock.elapsedRealtime() - lastFixAt)

    /** Whether the web view's cookies hold a Spotify session. */
    private fun readSignedIn(): Boolean =
        try {
            // Any runtime failure reading cookies counts as signed out.
            Spotify.signedIn(CookieManager.getInstance().getCookie(Spotify.HOME))
        } catch (e: RuntimeException) {
            false
        }

    private fun paint() {
        // This is set before the early return, so tell sees a fresh value even with the panel
        // closed.
        movingNow = moving()
        if (box == null) return

        sizeBtn.text = if (expanded) "Hide" else "Show"
        // TalkBack is told that hiding leaves the music playing.
        sizeBtn.contentDescription = if (expanded) "Hide Music: the music keeps playing" else "Show Music"

        status.text = if (movingNow) "Moving: choose music when parked. Pause, Hide and Close work any time."
            else if (signedNow) "Signed in to Spotify on this phone" else "Not signed in to Spotify on this phone"

        signBtn.text = if (signedNow) "Sign out" else "Sign in"
        signBtn.contentDescription = if (signedNow) "Sign out of Spotify on this phone" else "Sign in to Spotify"

        // Shown only where there is a player to go to.
        playBtn.visibility = if (Spotify.playerFor(current) != null) View.VISIBLE else View.GONE

        // A URL that cannot be parsed counts as no host, so no sign-in hint is shown.
        val host = try {
            Uri.parse(current).host.orEmpty()
        } catch (e: RuntimeException) {
            ""
        }
        hint.text = when {
            !expanded -> ""
            // A tap on the page was refused just now.
            SystemClock.elapsedRealtime() - refusedAt < REFUSED_SHOWN_MS ->
                "That link leaves Spotify, so it does not open here."
            host == "accounts.spotify.com" ->
                "Sign in with your Spotify email or username and password. Buttons that sign in through another company do not work here. The phone remembers you until Sign out."
            else -> ""
        }
        // Hiding an empty hint changes the box height. The layout listener then lifts the page
        // again.
        hint.visibility = if (hint.text.isEmpty()) View.GONE else View.VISIBLE
    }

    private var lastSaid: String = ""

    private fun tell() {
        // These are worked out before state() builds the reported string.
        openNow = box != null
        expandedNow = openNow && expanded
        // Written before [changed] reads it.
        movingNow = moving()
        val now = state()
        // Only a changed state reaches the callback. Repeats are dropped.
        if (now == lastSaid) return
        lastSaid = now
        changed(now)
    }

    private fun playHere() {
        // Off a page with a player this does nothing. The player is saved before it loads so that
        // reopening returns to it.
        val play = Spotify.playerFor(current) ?: return
        prefs.edit().putString(LAST_PLAYER, play).apply()
        web?.loadUrl(play)
    }

    private fun refused(): WebResourceResponse =
        WebResourceResponse(
            "text/plain", "utf-8", 403, "Forbidden",
            mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(ByteArray(0)),
        )

    private inner class Client : WebViewClient() {

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val u = request.url
            // Returning null lets the web view fetch the request as usual. Anything
            // Spotify.allowed rejects gets an empty 403 instead. This runs off the main thread, so
            // it must not touch the views.
            return if (Spotify.allowed(u.scheme, u.host)) null else refused()
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val u = request.url
            return when (Spotify.navigate(u.scheme, u.host, request.isForMainFrame, request.hasGesture(), request.isRedirect)) {
                Spotify.Go.STAY -> false
                // Returning true keeps the web view from loading the link itself.
                Spotify.Go.BROWSER -> { browse(u.toString()); true }
                Spotify.Go.REFUSE -> {
                    // Only a refused main-frame load is explained on the hint line.
                    if (request.isForMainFrame) {
                        refusedAt = SystemClock.elapsedRealtime()
                        paint()
                    }
                    true
                }
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            current = url ?: ""
            paint()
        }

        // In-page history changes that start no new page load still update the current URL here.
        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            current = url ?: ""
            paint()
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Saved before the sign-in state is read from the cookies.
            CookieManager.getInstance().flush()
            signedNow = readSignedIn()
            paint()
            tell()
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // The page's renderer is gone; drop the panel rather than the app.
            if (view === web) close()
            // Returning true tells the system the app handled the lost renderer. It does so even
            // when the view is no longer the panel's, so the app process is not killed.
            return true
        }
    }

    private inner class Chrome : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            // The page never gets the location.
            callback?.invoke(origin, false, false)
        }
        /**
         * Camera, microphone and other page permission requests are always denied.
         */
        override fun onPermissionRequest(request: PermissionRequest?) { request?.deny() }
        override fun onShowFileChooser(view: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
            // Passing null cancels the chooser, so the page gets no files.
            callback?.onReceiveValue(null); return true
        }
        /**
         * Returning true consumes page console messages so they are not logged.
         */
        override fun onConsoleMessage(m: ConsoleMessage?): Boolean = true
    }

    companion object {
        /** The player to come back to on reopening (see [Spotify.isPlayer]). */
        private const val LAST_PLAYER = "last_player"
        private const val MINI_DP = 80
        private const val PREFS = "rumbo_music"
        private const val REFUSED_SHOWN_MS = 6000L
        private const val TICK_MS = 5000L
    }
}
