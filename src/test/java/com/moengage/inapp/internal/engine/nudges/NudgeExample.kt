/*
 * Builds an image nudge under Robolectric from the "device", "position" and "size" system
 * properties, lays it out at the device size and prints its sizes. It then clicks a resize control
 * and prints the sizes again. The builder sets the container's size before createView. The nudge
 * goes into that container, and the container goes into a root FrameLayout that print measures.
 */
package com.moengage.inapp.internal.engine.nudges

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.Orientation
import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.model.enums.InAppPosition
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The library caller's part, run on demand (see README): builds an image nudge for the "device"
 * (WIDTHxHEIGHT), "position" and "size" system properties, prints its sizes, taps the resize
 * control and prints them again.
 */
@RunWith(RobolectricTestRunner::class)
class NudgeExample {

    @Test
    fun run() {
        // "device" must be WIDTHxHEIGHT: "720x1280" gives 720 and 1280, a value without "x" fails
        // destructuring, and non-numeric parts throw NumberFormatException.
        val (width, height) = System.getProperty("device", "1080x1920").split("x").map { it.toInt() }
        // An unknown position name makes valueOf throw IllegalArgumentException.
        val position = InAppPosition.valueOf(System.getProperty("position", "BOTTOM"))
        val style = ContainerStyle(Margin(2.0, 2.0, 1.0, 1.0), DisplaySize.valueOf(System.getProperty("size", "MINIMISED")))
        val context = RuntimeEnvironment.getApplication()
        // The image is half the device width by a quarter of its height, so 1080x1920 gives
        // 540x480.
        val image = ImageView(context).apply { layoutParams = FrameLayout.LayoutParams(width / 2, height / 4) }
        val builder = ImageNudgeBuilder(
            context, SdkInstance(Logger("NudgeExample")), ViewCreationMeta(ViewDimension(width, height), 60, 120),
            NativeCampaignPayload(position, style), context.resources.displayMetrics.density, image
        )
        val container = RelativeLayout(context)
        builder.setPrimaryContainerDimensions(container, style, ViewDimension(width / 2, height / 4))
        val nudge = builder.createView(Orientation.VERTICAL, container, ViewDimension(0, 0))
        container.addView(nudge)
        val root = FrameLayout(context).apply { addView(container) }
        // The nudge's second child is taken as the resize controller, and the cast throws if it is
        // not a ViewGroup.
        val controller = nudge.getChildAt(1) as ViewGroup

        fun print(step: String) {
            // Views report a width and height of 0 until measured and laid out, so each print
            // first runs both passes at the exact device size.
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, width, height)
            println("$step: ${builder.currentDisplaySize}, container ${container.width}x${container.height}, " +
                "media ${image.width}x${image.height}, controller shows: ${controller.visibility == View.VISIBLE}")
        }
        print("Built")
        (0 until controller.childCount).map(controller::getChildAt).first { it.visibility == View.VISIBLE }.performClick()
        print("After tapping the resize control")
    }
}
