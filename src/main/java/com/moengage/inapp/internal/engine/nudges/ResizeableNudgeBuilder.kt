package com.moengage.inapp.internal.engine.nudges

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.R
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.Orientation

/**
 * Controls are square. At a density scale of 2, that is 48 px.
 */
private const val CONTROL_SIZE_DP = 24
/**
 * The countdown restarts from the latest showMediaController call made with autoHide.
 */
private const val CONTROLLER_AUTO_HIDE_DELAY_MS = 3000L

/**
 * A nudge whose media the user can switch between [DisplaySize.MINIMISED] and
 * [DisplaySize.FULLSCREEN] through a control drawn over it.
 */
internal abstract class ResizeableNudgeBuilder(
    sdkInstance: SdkInstance,
    val context: Context,
    viewCreationMeta: ViewCreationMeta,
    payload: NativeCampaignPayload,
    densityScale: Float
) : NudgeBuilder(sdkInstance, viewCreationMeta, payload, densityScale) {

    private val tag = "InApp_8.6.0_ResizeableNudgeBuilder"
    /**
     * Bound to the main looper, so the hide always runs on the UI thread, whichever thread
     * schedules it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** The size that the campaign asks for. */
    val displaySize: DisplaySize = payload.primaryContainerStyle.displaySize
        ?: throw CouldNotCreateViewException("A resizeable nudge needs a display size")

    /** The size that the nudge shows in now; the resize controls switch it. */
    var currentDisplaySize: DisplaySize = displaySize

    @Throws(CouldNotCreateViewException::class)
    abstract fun createView(
        parentOrientation: Orientation,
        primaryContainerLayout: RelativeLayout,
        toExclude: ViewDimension
    ): FrameLayout

    /**
     * Puts into [controller] the control for the other size: a MINIMISED nudge gets one that makes
     * the primary container and the media fullscreen, a FULLSCREEN nudge starts fullscreen with one
     * that brings the media back to [dimension]. Each switch shows the control for the way back.
     */
    fun attachDisplaySizeControllers(
        layout: RelativeLayout,
        imageLayout: FrameLayout,
        dimension: ViewDimension,
        displaySize: DisplaySize,
        controller: FrameLayout,
        view: View
    ) {
        sdkInstance.logger.log { "$tag attachDisplaySizeControllers() : displaySize: $displaySize" }
        val fullscreenControl = createControl(R.drawable.inapp_ic_fullscreen)
        val minimiseControl = createControl(R.drawable.inapp_ic_minimise)
        // Within this class, this is the only writer of currentDisplaySize, so it matches the
        // visible control.
        fun showControlFor(size: DisplaySize) {
            currentDisplaySize = size
            // Exactly one of the two controls is visible after every switch.
            fullscreenControl.visibility = if (size == DisplaySize.MINIMISED) View.VISIBLE else View.GONE
            minimiseControl.visibility = if (size == DisplaySize.FULLSCREEN) View.VISIBLE else View.GONE
        }
        fun showFullscreen() {
            val fullScreenDimension = getFullScreenViewDimension(payload.primaryContainerStyle)
            // MATCH_PARENT lets the container fill its parent's height while the media takes the
            // fullscreen size.
            resize(layout, view, fullScreenDimension, ViewGroup.LayoutParams.MATCH_PARENT)
            showControlFor(DisplaySize.FULLSCREEN)
        }
        fullscreenControl.setOnClickListener { showFullscreen() }
        minimiseControl.setOnClickListener {
            // This goes back to the dimension given at attach time. WRAP_CONTENT lets the
            // container shrink back to the media.
            resize(layout, view, dimension, ViewGroup.LayoutParams.WRAP_CONTENT)
            showControlFor(DisplaySize.MINIMISED)
        }
        // Order matters: child 0 is the fullscreen control and child 1 the minimise control.
        controller.addView(fullscreenControl)
        controller.addView(minimiseControl)
        // A fullscreen campaign starts as the fullscreen control leaves it.
        if (displaySize == DisplaySize.FULLSCREEN) showFullscreen() else showControlFor(displaySize)
    }

    /**
     * Shows [controller]; with [autoHide] it is hidden again after a short delay, counted from the
     * latest call.
     */
    fun showMediaController(controller: View, autoHide: Boolean) {
        sdkInstance.logger.log { "$tag showMediaController() : autoHide: $autoHide" }
        controller.visibility = View.VISIBLE
        // The controller is the token, so only its own pending hide is dropped and the delay
        // restarts. Other controllers' hides stay queued.
        handler.removeCallbacksAndMessages(controller)
        if (autoHide) {
            // postAtTime takes a token on every API level. postDelayed only gains one at API 28.
            handler.postAtTime(
                { controller.visibility = View.GONE },
                controller,
                SystemClock.uptimeMillis() + CONTROLLER_AUTO_HIDE_DELAY_MS
            )
        }
    }

    private fun createControl(drawable: Int): ImageView {
        // Truncated to whole pixels, so 24 dp at 2.0 gives 48 px.
        val size = (CONTROL_SIZE_DP * densityScale).toInt()
        return ImageView(context).apply {
            setImageResource(drawable)
            // Both controls share the bottom end corner. END follows the layout direction.
            layoutParams = FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END)
        }
    }

    // The container takes the media's width; its height follows setPrimaryContainerDimensions.
    private fun resize(layout: RelativeLayout, view: View, dimension: ViewDimension, containerHeight: Int) {
        // Assigning layoutParams back requests a new layout, which mutating them alone would not
        // do. The view must already have params.
        layout.layoutParams = layout.layoutParams.apply {
            width = dimension.width
            height = containerHeight
        }
        view.layoutParams = view.layoutParams.apply {
            width = dimension.width
            height = dimension.height
        }
    }
}
