/*
 * Robolectric tests of nudge layout on a 1000x2000 px device with a 60 px status bar and a 120 px
 * navigation bar. They cover the full-screen size, position-dependent margins, the primary
 * container's layout for each display size, and the resize control of an image nudge. Each test
 * gets a fresh image and container, since JUnit makes a new instance per test.
 */
package com.moengage.inapp.internal.engine.nudges

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.model.enums.InAppPosition
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NudgeBuilderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sdkInstance = SdkInstance(Logger("NudgeBuilderTest"))
    private val meta = ViewCreationMeta(ViewDimension(1000, 2000), 60, 120)

    // 20 px left, 30 px right, 20 px top and 30 px bottom on a 1000x2000 device.
    private val margin = Margin(2.0, 3.0, 1.0, 1.5)

    /**
     * The media starts at 400x300, the size that minimising returns it to.
     */
    private val image = ImageView(context).apply { layoutParams = FrameLayout.LayoutParams(400, 300) }
    private val container = RelativeLayout(context)

    private fun builder(position: InAppPosition, displaySize: DisplaySize?) =
        NudgeBuilder(sdkInstance, meta, NativeCampaignPayload(position, ContainerStyle(margin, displaySize)), 2f)

    private fun containerFor(position: InAppPosition, displaySize: DisplaySize?, dimension: ViewDimension) =
        RelativeLayout(context).also {
            // The builder sets FrameLayout params on the new layout, and these are read back for
            // the asserts.
            builder(position, displaySize).setPrimaryContainerDimensions(it, ContainerStyle(margin, displaySize), dimension)
        }.layoutParams as FrameLayout.LayoutParams

    @Test
    fun fullScreenDimensionIsDeviceLessMarginsAndStatusBar() {
        val style = ContainerStyle(margin, DisplaySize.FULLSCREEN)
        // 950 = 1000 - 20 - 30 and 1890 = 2000 - 20 - 30 - 60, so the navigation bar is not
        // subtracted.
        assertEquals(ViewDimension(950, 1890), builder(InAppPosition.TOP, DisplaySize.FULLSCREEN).getFullScreenViewDimension(style))
    }

    @Test
    fun marginsMakeRoomForSystemBarsByPosition() {
        val top = builder(InAppPosition.TOP, null).transformMarginForInAppPosition(margin, InAppPosition.TOP)
        // TOP adds the 60 px status bar to the 20 px top margin.
        assertEquals(listOf(20, 30, 80, 30), listOf(top.left, top.right, top.top, top.bottom))
        val bottom = builder(InAppPosition.BOTTOM_LEFT, null).transformMarginForInAppPosition(margin, InAppPosition.BOTTOM_LEFT)
        // A bottom position adds the 120 px navigation bar to the 30 px bottom margin.
        assertEquals(listOf(20, 30, 20, 150), listOf(bottom.left, bottom.right, bottom.top, bottom.bottom))
        // ANY has no placement and throws.
        assertThrows(CouldNotCreateViewException::class.java) {
            builder(InAppPosition.ANY, null).transformMarginForInAppPosition(margin, InAppPosition.ANY)
        }
    }

    @Test
    fun primaryContainerFollowsDisplaySize() {
        val dimension = ViewDimension(500, 300)
        val fullscreen = containerFor(InAppPosition.BOTTOM, DisplaySize.FULLSCREEN, dimension)
        // For FULLSCREEN, the passed dimension is overwritten in place with the full-screen size.
        assertEquals(ViewDimension(950, 1890), dimension)
        assertEquals(listOf(950, ViewGroup.LayoutParams.MATCH_PARENT), listOf(fullscreen.width, fullscreen.height))
        // TOP combined with BOTTOM is Gravity.FILL_VERTICAL, so the container fills the height
        // between its margins.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL or Gravity.TOP, fullscreen.gravity)
        // Full screen makes room for both bars whatever the position: top is 20 + 60, bottom is 30
        // + 120.
        assertEquals(listOf(20, 80, 30, 150), listOf(fullscreen.leftMargin, fullscreen.topMargin, fullscreen.rightMargin, fullscreen.bottomMargin))

        val minimised = containerFor(InAppPosition.TOP, DisplaySize.MINIMISED, ViewDimension(500, 300))
        // A minimised container keeps the given width and wraps its height.
        assertEquals(listOf(500, ViewGroup.LayoutParams.WRAP_CONTENT), listOf(minimised.width, minimised.height))
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, minimised.gravity)
        // Its top margin of 140 is larger than the 80 that transformMarginForInAppPosition gives
        // for TOP.
        assertEquals(listOf(20, 140, 30, 30), listOf(minimised.leftMargin, minimised.topMargin, minimised.rightMargin, minimised.bottomMargin))

        val other = containerFor(InAppPosition.BOTTOM_RIGHT, null, ViewDimension(500, 300))
        assertEquals(listOf(500, ViewGroup.LayoutParams.WRAP_CONTENT), listOf(other.width, other.height))
        // Without a display size, gravity and margins match a bottom position's, with 150 below
        // for the navigation bar.
        assertEquals(Gravity.BOTTOM or Gravity.RIGHT, other.gravity)
        assertEquals(listOf(20, 20, 30, 150), listOf(other.leftMargin, other.topMargin, other.rightMargin, other.bottomMargin))
    }

    private fun imageNudge(displaySize: DisplaySize): Pair<ImageNudgeBuilder, FrameLayout> {
        val style = ContainerStyle(margin, displaySize)
        val builder = ImageNudgeBuilder(context, sdkInstance, meta, NativeCampaignPayload(InAppPosition.BOTTOM, style), 2f, image)
        builder.setPrimaryContainerDimensions(container, style, ViewDimension(400, 300))
        // Container dimensions are set before createView, and nothing is excluded from the size.
        return builder to builder.createView(Orientation.VERTICAL, container, ViewDimension(0, 0))
    }

    @Test
    fun imageNudgeResizeControlSwitchesBetweenMinimisedAndFullscreen() {
        val (builder, view) = imageNudge(DisplaySize.MINIMISED)

        // The built frame holds the image first and the resize controller second.
        assertSame(image, view.getChildAt(0))
        val controller = view.getChildAt(1) as FrameLayout
        assertEquals(View.VISIBLE, controller.visibility)
        // Three seconds is the auto-hide delay, so the controller is gone by now; a click on the
        // view brings it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, controller.visibility)
        view.performClick()
        assertEquals(View.VISIBLE, controller.visibility)

        // Children follow the order in which attachDisplaySizeControllers adds them: the
        // fullscreen control, then the minimise one.
        val toFullscreen = controller.getChildAt(0)
        val toMinimised = controller.getChildAt(1)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(toFullscreen.visibility, toMinimised.visibility))
        assertEquals(48, toFullscreen.layoutParams.width)
        toFullscreen.performClick()
        assertEquals(DisplaySize.FULLSCREEN, builder.currentDisplaySize)
        // Full screen sets the image to 950x1890 and the container to the same width.
        assertEquals(listOf(950, 1890, 950), listOf(image.layoutParams.width, image.layoutParams.height, container.layoutParams.width))
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(toFullscreen.visibility, toMinimised.visibility))

        toMinimised.performClick()
        assertEquals(DisplaySize.MINIMISED, builder.currentDisplaySize)
        // Minimising restores the 400x300 given to setPrimaryContainerDimensions.
        assertEquals(listOf(400, 300, 400), listOf(image.layoutParams.width, image.layoutParams.height, container.layoutParams.width))
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(toFullscreen.visibility, toMinimised.visibility))
    }

    @Test
    fun fullscreenImageNudgeStartsWithFullscreenMedia() {
        val (builder, view) = imageNudge(DisplaySize.FULLSCREEN)
        // A FULLSCREEN campaign starts at full size with only the minimise control visible.
        assertEquals(DisplaySize.FULLSCREEN, builder.currentDisplaySize)
        assertEquals(listOf(950, 1890), listOf(image.layoutParams.width, image.layoutParams.height))
        val controller = view.getChildAt(1) as FrameLayout
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(controller.getChildAt(0).visibility, controller.getChildAt(1).visibility))
    }
}
