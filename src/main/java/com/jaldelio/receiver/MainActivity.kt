/*
 * Runs a screen-cast receiver that starts a stream server, an AirPlay engine and a DLNA renderer,
 * and shows each active session as a cell in a grid. When no cells exist it shows an idle screen
 * with the device address instead. Server sessions use their own ids, while AirPlay and DLNA use
 * fixed negative ids, so all three share the cells map. Listener callbacks add or remove cells,
 * apply sizes and display modes, relabel cells and re-layout. Those steps all read the same maps
 * and audioOwnerId. Start, stop and destroy unmute, mute and tear down the three engines.
 */
package com.jaldelio.receiver

import android.graphics.drawable.GradientDrawable
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity(), CastServerListener {

    private var server: StreamServer? = null
    private var airPlay: AirPlayEngine? = null
    private var dlna: DlnaRenderer? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private val uiHandler = Handler(Looper.getMainLooper())
    private var statusTitle: TextView? = null
    private var statusSub: TextView? = null
    private var hint: TextView? = null
    private var versionInfo: TextView? = null
    private var idle: LinearLayout? = null
    private var brand: LinearLayout? = null
    private var backdrop: AmbientBackdropView? = null

    private var grid: CastGridLayout? = null

    /** one cell per active session, keyed by session id */
    private val cells = LinkedHashMap<Int, Cell>()
    /**
     * Display mode each session asked for; only 1 means fill, and any other or missing value means
     * fit. Entries may arrive before the cell exists and are kept until removeCell.
     */
    private val requestedModes = HashMap<Int, Int>()
    /**
     * Video sizes that were reported before their cell existed; addCell consumes the entry for its
     * id.
     */
    private val pendingSizes = HashMap<Int, Pair<Int, Int>>()

    /** session id that owns audio output, or -1 for none */
    private var audioOwnerId = -1

    /**
     * Reposts itself every 2 seconds until onDestroy removes it. It rewrites the address only
     * while the idle screen is visible.
     */
    private val addressTicker = object : Runnable {
        override fun run() {
            if (idle?.visibility == View.VISIBLE) refreshAddress()
            uiHandler.postDelayed(this, 2_000L)
        }
    }

    /**
     * firstFrame switches the label from the connecting text to the plain peer name; see
     * refreshLabels.
     */
    private class Cell(
        val id: Int,
        val peer: String,
        val root: FrameLayout,
        val video: CastVideoView,
        val label: TextView,
        var firstFrame: Boolean = false,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        setContentView(R.layout.activity_main)

        statusTitle = findViewById(R.id.statusTitle)
        statusSub = findViewById(R.id.statusSub)
        hint = findViewById(R.id.hint)
        versionInfo = findViewById(R.id.versionInfo)
        idle = findViewById(R.id.idle)
        brand = findViewById(R.id.brand)
        backdrop = findViewById(R.id.backdrop)
        grid = findViewById(R.id.grid)

        versionInfo?.text = "检查更新 · v${appVersionName()}"
        versionInfo?.setOnClickListener { UpdateChecker.check(this, true) }

        /**
         * Preview mode returns before any engine or the Wi-Fi lock is created and before the
         * ticker is posted. server, airPlay and dlna stay null, so the later safe calls do
         * nothing.
         */
        if (intent.getBooleanExtra("idlePreview", false)) {
            showIdle()
            return
        }

        val dm = resources.displayMetrics
        acquireHighPerformanceWifi()

        // Stream server; session surfaces are attached as casters join.
        server = StreamServer(
            PORT,
            dm.widthPixels,
            dm.heightPixels,
            { NetworkAddress.current(applicationContext) },
            NetworkAddress.stableId(applicationContext),
            this,
        ).also { it.start() }
        /**
         * Starts the address ticker; its first run happens on the next main-looper pass.
         */
        uiHandler.post(addressTicker)

        // AirPlay receiver alongside the native caster.
        airPlay = AirPlayEngine(this, dm.widthPixels, dm.heightPixels,
            object : AirPlayEngine.Listener {
                override fun onAirPlayConnected() {
                    // A repeated connect keeps the existing cell rather than stacking a second one
                    // under the same id.
                    if (AIRPLAY_ID !in cells) addCell(AIRPLAY_ID, "AirPlay", airplay = true)
                    updateLayout()
                    // A new AirPlay cell does not change the mute state by itself; the check
                    // depends only on whether positive-id sessions are present.
                    updateAirPlayMute()
                }
                override fun onAirPlayVideoSize(w: Int, h: Int) {
                    cells[AIRPLAY_ID]?.let { it.video.setVideoSize(w, h); it.firstFrame = true; refreshLabels() }
                }
                // Unlike the DLNA close path, this also re-runs the mute check after removing the
                // cell.
                override fun onAirPlayClosed(reason: String) { removeCell(AIRPLAY_ID); updateAirPlayMute() }
            }).also { it.start() }

        // DLNA media renderer.
        dlna = DlnaRenderer(this, "CastScreen", object : DlnaRenderer.Listener {
            override fun onDlnaConnected() {
                if (DLNA_ID !in cells) addCell(DLNA_ID, "DLNA", dlnaCell = true)
                updateLayout()
            }
            override fun onDlnaVideoSize(w: Int, h: Int) {
                cells[DLNA_ID]?.let { it.video.setVideoSize(w, h); it.firstFrame = true; refreshLabels() }
            }
            override fun onDlnaClosed(reason: String) { removeCell(DLNA_ID) }
        }).also { it.start() }

        uiHandler.postDelayed({ UpdateChecker.check(this, false) }, 3500L)
    }

    /**
     * The idle screen is shown only if no cell of any kind remains, so a live AirPlay or DLNA cell
     * keeps the grid.
     */
    override fun onIdle() { if (cells.isEmpty()) showIdle() }

    override fun onJoined(id: Int, peer: String) {
        if (id in cells) return
        addCell(id, peer)
    }

    /**
     * Builds a cell with a full-size video view and a top-start label, and registers it in the map
     * and the grid. It then re-runs mode, label and layout updates, because fill mode depends on
     * the total cell count.
     */
    private fun addCell(id: Int, peer: String, airplay: Boolean = false, dlnaCell: Boolean = false) {
        val root = FrameLayout(this)
        val video = CastVideoView(this)
        root.addView(video, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        val label = TextView(this).apply {
            setTextColor(0xFFFFFFFF.toInt()); textSize = 13f
            setPadding(dp(10), dp(5), dp(10), dp(5))
            background = GradientDrawable().apply { setColor(0xB3000000.toInt()); cornerRadius = dp(8).toFloat() }
        }
        root.addView(label, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.START).apply { setMargins(dp(10), dp(10), 0, 0) })

        // Routes a new surface to the cell's owner: the AirPlay engine, the DLNA renderer, or the
        // stream server for this session id.
        video.onSurfaceReady = { s ->
            when {
                airplay -> airPlay?.attachSurface(s)
                dlnaCell -> dlna?.attachSurface(s)
                else -> server?.attachSurface(id, s)
            }
        }
        video.onSurfaceGone = { s ->
            when {
                airplay -> airPlay?.detachSurface(s)
                dlnaCell -> dlna?.clearSurface()
            }
        }

        cells[id] = Cell(id, peer, root, video, label)
        grid?.addView(root)

        // If the surface already exists, hand it to the cell's owner now.
        video.post { video.currentSurface()?.let { video.onSurfaceReady?.invoke(it) } }
        // Applies a size that arrived before the cell; for example, onVideoSize(5, 1280, 720)
        // before onJoined(5) is replayed here.
        pendingSizes.remove(id)?.let { (w, h) -> video.setVideoSize(w, h) }
        applyDisplayModes(); refreshLabels(); updateLayout()
    }

    override fun onClosed(id: Int, reason: String) {
        removeCell(id)
        updateAirPlayMute()
        Log.i(TAG, "session #$id closed: $reason")
    }

    private fun removeCell(id: Int) {
        // Unknown ids return early, so a duplicate close has no effect.
        val cell = cells.remove(id) ?: return
        grid?.removeView(cell.root)
        if (id == AIRPLAY_ID) airPlay?.clearSurface()
        if (id == DLNA_ID) dlna?.clearSurface()
        requestedModes.remove(id)
        pendingSizes.remove(id)
        // The audio mark is dropped when its session leaves; no other session takes over until
        // onAudioOwner names one.
        if (audioOwnerId == id) audioOwnerId = -1
        applyDisplayModes()
        refreshLabels()
        updateLayout()
    }

    override fun onVideoSize(id: Int, w: Int, h: Int) {
        val cell = cells[id]
        // The size is stored rather than dropped so that addCell can apply it later.
        if (cell == null) pendingSizes[id] = w to h
        else { cell.video.setVideoSize(w, h) }
    }
    override fun onDisplayMode(id: Int, mode: Int) { requestedModes[id] = mode; if (id in cells) applyDisplayModes() }
    private fun applyDisplayModes() {
        // Fill is allowed only with exactly one cell. If session 3 asked for mode 1, it fills
        // while alone, both cells fit once a second joins, and it fills again after that one
        // leaves, because its request is kept.
        val fullscreenAllowed = cells.size == 1
        for (cell in cells.values) {
            val sessionWantsFill = (requestedModes[cell.id] ?: 0) == 1
            cell.video.setFillMode(fullscreenAllowed && sessionWantsFill)
        }
    }
    override fun onFirstFrame(id: Int) { cells[id]?.let { it.firstFrame = true; refreshLabels() } }
    /**
     * Nonzero counts are ignored here, since addCell and removeCell already re-layout.
     */
    override fun onCountChanged(count: Int) { if (count == 0) updateLayout() }
    override fun onAudioOwner(id: Int) { audioOwnerId = id; refreshLabels(); updateAirPlayMute() }

    /** Keep AirPlay silent whenever any casting session (positive id) is active. */
    private fun updateAirPlayMute() {
        // With cells {-100, 3} AirPlay is muted; with {-100} alone it is not, because the AirPlay
        // and DLNA ids are negative.
        airPlay?.setMuted(cells.keys.any { it > 0 })
    }
    override fun onLog(message: String) { Log.i(TAG, message) }

    /**
     * Sets the grid's stream count from the cell map and either hides every idle-screen view or
     * shows the idle screen when the map is empty.
     */
    private fun updateLayout() {
        val n = cells.size
        grid?.setStreamCount(n); grid?.requestLayout()
        if (n == 0) {
            showIdle()
        } else {
            idle?.visibility = View.GONE
            brand?.visibility = View.GONE
            versionInfo?.visibility = View.GONE
            backdrop?.visibility = View.GONE
        }
    }

    private fun showIdle() {
        idle?.visibility = View.VISIBLE
        brand?.visibility = View.VISIBLE
        versionInfo?.visibility = View.VISIBLE
        backdrop?.visibility = View.VISIBLE
        statusTitle?.text = "等待投屏连接"
        refreshAddress()
        hint?.visibility = View.VISIBLE
        // Resets the grid count too, so onIdle and preview mode leave the grid empty even without
        // going through updateLayout.
        grid?.setStreamCount(0); grid?.requestLayout()
    }

    private fun refreshLabels() {
        for (cell in cells.values) {
            // Only the audio owner's label gets the sound prefix, and only once its first frame is
            // in; before that, the connecting text replaces it.
            val mark = if (cell.id == audioOwnerId) "声音 · " else ""
            cell.label.text = if (cell.firstFrame) "$mark${cell.peer}" else "连接中 · ${cell.peer}"
        }
    }

    /**
     * Converts dp to pixels, truncating; at density 2.0, dp(10) gives 20 and at 1.5, dp(5) gives
     * 7.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun refreshAddress() {
        statusSub?.text = "终端 ${NetworkAddress.current(applicationContext)}:$PORT"
    }

    override fun onResume() { super.onResume() }
    override fun onStart() {
        super.onStart()
        // AirPlay is not simply unmuted here; the check is re-run so it stays silent while a
        // positive-id session is active.
        server?.setMuted(false); updateAirPlayMute()
    }
    override fun onStop() {
        // Both outputs are silenced while the activity is not visible; DLNA is left as it is.
        server?.setMuted(true); airPlay?.setMuted(true)
        super.onStop()
    }
    override fun onPause() {
        super.onPause()
    }
    override fun onDestroy() {
        // Each engine is stopped and nulled, so any later safe call on it does nothing. The ticker
        // is removed so it stops reposting.
        server?.stop(); server = null
        airPlay?.stop(); airPlay = null
        dlna?.stop(); dlna = null
        cells.clear()
        uiHandler.removeCallbacks(addressTicker)
        releaseHighPerformanceWifi()
        super.onDestroy()
    }

    private fun acquireHighPerformanceWifi() {
        runCatching {
            val wifi = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            // With reference counting off, the single release in releaseHighPerformanceWifi frees
            // the lock. Any failure is only logged and leaves wifiLock null.
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CastScreen:receiver-high-perf")
                .apply { setReferenceCounted(false); acquire() }
            Log.i(TAG, "high-performance Wi-Fi lock acquired")
        }.onFailure {
            Log.w(TAG, "high-performance Wi-Fi lock unavailable", it)
        }
    }

    private fun releaseHighPerformanceWifi() {
        runCatching {
            wifiLock?.release()
            Log.i(TAG, "high-performance Wi-Fi lock released")
        }.onFailure {
            Log.w(TAG, "release Wi-Fi lock failed", it)
        }.also { wifiLock = null }
    }

    private fun appVersionName(): String {
        return runCatching {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrNull() ?: "—"
    }

    companion object {
        private const val TAG = "CastReceiver"
        const val PORT = 8555
        /**
         * Negative so the positive-id test in updateAirPlayMute never counts the AirPlay or DLNA
         * cells as casting sessions.
         */
        private const val AIRPLAY_ID = -100
        private const val DLNA_ID = -200
    }
}
