/*
 * Full-screen player for the channel list in Repo.queue, opened at an index taken from saved state
 * or from the launching intent. Each onStart builds a fresh ExoPlayer and each onStop releases it,
 * so playback exists only while the screen is visible. playCurrent is the one path that refreshes
 * the title, favourite icon and drawer highlight, then hands the stream to Streams.play. Gestures,
 * buttons, remote keys and the drawer list change index, through zap or directly, and then call
 * playCurrent. A listener on the player retries a failing stream once as HLS before showing the
 * error panel.
 */
package com.personal.khata

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Dedicated player screen.
 */
class PlayerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_INDEX = "index"
        /**
         * Shares its text with EXTRA_INDEX but is read from the saved-state bundle, not the
         * intent.
         */
        private const val STATE_INDEX = "index"
        private const val OVERLAY_TIMEOUT_MS = 4500L
    }

    private var queue: List<Channel> = emptyList()
    /**
     * Position in queue; the onCreate check, zap's wrap-around and the drawer's bounds check keep
     * it inside queue.indices, which currentChannel relies on.
     */
    private var index = 0

    private var player: ExoPlayer? = null
    /**
     * Cleared by every playCurrent, so each channel gets at most one forced-HLS retry in
     * onPlayerError.
     */
    private var triedForcedHls = false
    /**
     * Cycles 0, 1, 2 for Fit, Stretch, Zoom; the first tap moves it to 1, which is Stretch.
     */
    private var resizeStep = 0

    private lateinit var playerView: PlayerView
    private lateinit var overlay: View
    private lateinit var drawer: RecyclerView
    private lateinit var errorPanel: View
    private lateinit var errorText: TextView
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var playPause: ImageView
    private lateinit var favorite: ImageView

    private val drawerAdapter = DrawerAdapter()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending hide before a new one is
     * posted.
     */
    private val hideOverlay = Runnable { overlay.visibility = View.GONE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        queue = Repo.queue
        // Saved state wins over the intent, so a recreated screen reopens on the channel last
        // shown, not the one it was launched with.
        index = savedInstanceState?.getInt(STATE_INDEX)
            ?: intent.getIntExtra(EXTRA_INDEX, 0)
        // Returns before any lateinit view is assigned, so nothing below may run on this path.
        if (queue.isEmpty() || index !in queue.indices) {
            finish()
            return
        }

        playerView = findViewById(R.id.playerView)
        overlay = findViewById(R.id.overlay)
        drawer = findViewById(R.id.drawer)
        errorPanel = findViewById(R.id.errorPanel)
        errorText = findViewById(R.id.errorText)
        title = findViewById(R.id.playerTitle)
        subtitle = findViewById(R.id.playerSubtitle)
        playPause = findViewById(R.id.playPause)
        favorite = findViewById(R.id.favorite)

        drawer.layoutManager = LinearLayoutManager(this)
        drawer.adapter = drawerAdapter

        val gestures = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true on down makes the touch listener claim the gesture; otherwise later
            // events, and so taps and flings, are never seen.
            override fun onDown(e: MotionEvent) = true

            // Uses the confirmed tap so a double tap does not also toggle. The drawer is closed
            // first, then the overlay, and only then is the overlay shown.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                when {
                    drawer.isVisible -> drawer.visibility = View.GONE
                    overlay.isVisible -> overlay.visibility = View.GONE
                    else -> showOverlay()
                }
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                // Reuses the aspect button's handler, so a double tap gives the same mode cycle
                // and toast.
                findViewById<View>(R.id.aspect).performClick()
                return true
            }

            override fun onFling(
                e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float
            ): Boolean {
                e1 ?: return false
                val dx = e2.x - e1.x
                val dy = e2.y - e1.y
                // Needs a mainly horizontal swipe of over 120 px at over 600 px/s; e.g. x from 500
                // to 300 with dy 40 gives dx -200, a left swipe, so zap(1) moves to the next
                // channel.
                if (abs(dx) > abs(dy) && abs(dx) > 120 && abs(vx) > 600) {
                    zap(if (dx < 0) 1 else -1)
                    return true
                }
                return false
            }
        })
        findViewById<View>(R.id.touch).setOnTouchListener { _, ev -> gestures.onTouchEvent(ev) }

        findViewById<View>(R.id.playerBack).setOnClickListener { finish() }
        findViewById<View>(R.id.previous).setOnClickListener { zap(-1) }
        findViewById<View>(R.id.next).setOnClickListener { zap(1) }
        findViewById<View>(R.id.errorNext).setOnClickListener { zap(1) }
        findViewById<View>(R.id.errorRetry).setOnClickListener { playCurrent() }

        playPause.setOnClickListener {
            player?.let {
                if (it.isPlaying) it.pause() else {
                    // A player left idle, such as after an error, must be prepared again before
                    // play has any effect.
                    if (it.playbackState == Player.STATE_IDLE) it.prepare()
                    it.play()
                }
            }
            showOverlay()
        }

        favorite.setOnClickListener {
            // The returned new state chooses the toast text.
            val on = Store.toggleFavorite(this, currentChannel)
            updateFavoriteIcon()
            Toast.makeText(
                this,
                if (on) "Added to favourites" else "Removed from favourites",
                Toast.LENGTH_SHORT,
            ).show()
            showOverlay()
        }

        findViewById<View>(R.id.aspect).setOnClickListener {
            // Example: step 2 becomes (2 + 1) % 3 = 0, so the mode goes back to Fit.
            resizeStep = (resizeStep + 1) % 3
            val (mode, label) = when (resizeStep) {
                1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL to "Stretch"
                2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM to "Zoom"
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT to "Fit"
            }
            playerView.resizeMode = mode
            Toast.makeText(this, label, Toast.LENGTH_SHORT).show()
            showOverlay()
        }

        findViewById<View>(R.id.openDrawer).setOnClickListener {
            overlay.visibility = View.GONE
            // The overlay is already hidden and the drawer has no timeout, so a pending hide is
            // dropped.
            handler.removeCallbacks(hideOverlay)
            drawer.visibility = View.VISIBLE
            drawer.scrollToPosition(index)
        }

        // Back closes an open drawer first and only finishes when no drawer is showing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (drawer.isVisible) drawer.visibility = View.GONE else finish()
            }
        })

        hideSystemBars()
    }

    override fun onStart() {
        super.onStart()
        if (queue.isEmpty()) return

        // The listener is attached before playCurrent, so errors from the first prepare reach
        // onPlayerError.
        val p = ExoPlayer.Builder(this).build()
        p.addListener(listener)
        playerView.player = p
        player = p

        playCurrent()
        showOverlay()
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(hideOverlay)
        // Nulling player makes startStream and onPlayerError return early until the next onStart.
        player?.let {
            it.removeListener(listener)
            it.release()
            playerView.player = null
            player = null
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Swiped-in bars stay transient, and regaining focus hides them again.
        if (hasFocus) hideSystemBars()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_INDEX, index)
    }

    private fun hideSystemBars() {
        // Lets the layout draw behind the system bars while they are hidden.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private val currentChannel: Channel get() = queue[index]

    private fun playCurrent() {
        val ch = currentChannel
        triedForcedHls = false
        errorPanel.visibility = View.GONE
        // Numbering is one-based: index 0 shows as "1. " followed by the name.
        title.text = "${index + 1}. ${ch.name}"
        subtitle.text = ch.group
        subtitle.visibility = if (ch.group.isEmpty()) View.GONE else View.VISIBLE
        updateFavoriteIcon()
        // Rebinds every row so the selected highlight moves to the new index.
        drawerAdapter.notifyDataSetChanged()

        startStream(ch, forceHls = false)
        // Recently watched is recorded at play time, not on exit.
        Store.addRecent(this, ch)
        Repo.lastPlayed = ch
    }

    private fun startStream(ch: Channel, forceHls: Boolean) {
        // Does nothing while no player exists, for example after onStop.
        val p = player ?: return
        Streams.play(this, p, ch, forceHls)
    }

    private fun zap(step: Int) {
        if (queue.isEmpty()) return
        // Adding queue.size keeps the left side non-negative for step -1, because Kotlin's % keeps
        // the dividend's sign; with 10 channels, (0 - 1 + 10) % 10 = 9 and (9 + 1 + 10) % 10 = 0.
        index = (index + step + queue.size) % queue.size
        playCurrent()
        showOverlay()
    }

    private fun updateFavoriteIcon() {
        // Favourites are looked up by the channel's url.
        val fav = Store.isFavorite(this, queue[index].url)
        favorite.setImageResource(
            if (fav) R.drawable.ic_star else R.drawable.ic_star_border
        )
    }

    private fun showOverlay() {
        overlay.visibility = View.VISIBLE
        // Removing before posting restarts the 4500 ms countdown instead of stacking several
        // hides.
        handler.removeCallbacks(hideOverlay)
        handler.postDelayed(hideOverlay, OVERLAY_TIMEOUT_MS)
    }

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            playPause.setImageResource(
                if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
            )
        }

        override fun onPlayerError(error: PlaybackException) {
            val p = player ?: return
            val ch = currentChannel
            when {
                // Falling behind the live window jumps to the live edge and prepares again,
                // without using the HLS retry or showing the error panel.
                error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> {
                    p.seekToDefaultPosition()
                    p.prepare()
                }

                // Only tried when the channel allows it and no forced retry has run since the last
                // playCurrent.
                !triedForcedHls && Streams.canRetryAsHls(ch) -> {
                    // Retry once with the format forced to HLS before giving up.
                    triedForcedHls = true
                    startStream(ch, forceHls = true)
                }

                else -> {
                    // Reached once both recovery paths are used up; Retry calls playCurrent, which
                    // clears triedForcedHls.
                    errorText.text = "This channel is not working right now.\n${ch.name}"
                    errorPanel.visibility = View.VISIBLE
                }
            }
        }
    }

    // ---------- D-pad / remote ----------

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the overlay or drawer is showing, the arrows, centre and enter keys go to super so
        // focus can move among the controls.
        val overlayOpen = overlay.isVisible || drawer.isVisible
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP ->
                if (!overlayOpen) { zap(-1); return true }
            KeyEvent.KEYCODE_DPAD_DOWN ->
                if (!overlayOpen) { zap(1); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                if (!overlayOpen) {
                    showOverlay()
                    playPause.requestFocus()
                    return true
                }
            // Channel and media keys always zap, whether or not the overlay is open.
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_MEDIA_NEXT -> {
                zap(1); return true
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                zap(-1); return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private inner class DrawerAdapter : RecyclerView.Adapter<DrawerHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DrawerHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_drawer, parent, false)
            return DrawerHolder(v)
        }

        override fun getItemCount() = queue.size

        override fun onBindViewHolder(holder: DrawerHolder, position: Int) {
            holder.name.text = "${position + 1}.  ${queue[position].name}"
            // The selected state marks the row of the channel now playing.
            holder.itemView.isSelected = position == index
            holder.itemView.setOnClickListener {
                // Reads the position at click time, not the bound one, and NO_POSITION fails the
                // indices check below.
                val pos = holder.bindingAdapterPosition
                if (pos !in queue.indices) return@setOnClickListener
                index = pos
                drawer.visibility = View.GONE
                playCurrent()
                showOverlay()
            }
        }
    }

    private inner class DrawerHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.drawerName)
    }
}
