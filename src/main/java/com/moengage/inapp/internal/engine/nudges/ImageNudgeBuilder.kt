/*
 * Builds the media area of an image nudge by wrapping the supplied ImageView in a FrameLayout and
 * stacking a controller layer over it. createView records the current display size first, then has
 * getImageController build the controller from the image's layout size and that display size. The
 * controller starts GONE and is passed to showMediaController at once and again on every tap of
 * the image area. The returned layout is weighted at 0.9 of a LinearLayout parent.
 */
package com.moengage.inapp.internal.engine.nudges

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.enums.Orientation

internal class ImageNudgeBuilder(
    context: Context,
    sdkInstance: SdkInstance,
    viewCreationMeta: ViewCreationMeta,
    payload: NativeCampaignPayload,
    densityScale: Float,
    private val imageView: ImageView
) : ResizeableNudgeBuilder(sdkInstance, context, viewCreationMeta, payload, densityScale) {

    private val tag: String = "InApp_8.6.0_ImageNudgeBuilder"

    override fun createView(
        parentOrientation: Orientation,
        primaryContainerLayout: RelativeLayout,
        toExclude: ViewDimension
    ): FrameLayout {
        sdkInstance.logger.log { "$tag createView() : will create image view" }
        val viewLayout = FrameLayout(context)
        viewLayout.addView(imageView)
        // Set before the controller is built, so the controllers attached in getImageController
        // match the size the nudge shows now.
        currentDisplaySize = displaySize

        // Reading the image's layoutParams is only done after the addView above, which assigns
        // default params to a child that has none, so width and height are never read from null.
        val controller = getImageController(
            primaryContainerLayout, viewLayout, ViewDimension(
                imageView.layoutParams.width,
                imageView.layoutParams.height
            ), currentDisplaySize, imageView
        )
        // Added after the image so FrameLayout draws the controller on top of it.
        viewLayout.addView(controller)
        // Each tap on the image area brings the controller back, in case it was hidden.
        viewLayout.setOnClickListener {
            showMediaController(controller, true)
        }

        showMediaController(controller, true)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The weight only has effect when the parent is a LinearLayout. With MATCH_PARENT it
        // decides how much space this view gets next to its siblings.
        params.weight = 0.9f
        viewLayout.layoutParams = params
        sdkInstance.logger.log { "$tag createView() : completed" }
        return viewLayout
    }

    /**
     * Returns a full-size overlay pinned to the bottom, holding whatever
     * attachDisplaySizeControllers added for the given layouts, dimension and display size.
     */
    private fun getImageController(
        layout: RelativeLayout,
        imageLayout: FrameLayout,
        dimension: ViewDimension,
        displaySize: DisplaySize,
        view: ImageView
    ): FrameLayout {
        sdkInstance.logger.log { "$tag getImageController(): Will create the image/gif controller" }
        val controller = FrameLayout(context)
        attachDisplaySizeControllers(layout, imageLayout, dimension, displaySize, controller, view)
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
            gravity = Gravity.BOTTOM
        }
        controller.layoutParams = layoutParams
        // Hidden by default. Callers must use showMediaController to make it visible.
        controller.visibility = View.GONE
        sdkInstance.logger.log { "$tag getImageController(): Will create the image/gif controller" }
        return controller
    }
}
