/*
 * Sizes and positions the primary container of a nudge on screen. setPrimaryContainerDimensions
 * picks layout params by display size, writes the full-screen size back into the caller's
 * campaignDimensions, then applies gravity and margins for the payload position.
 * transformMarginForInAppPosition adds the status bar height to the top margin or the navigation
 * bar height to the bottom. It throws CouldNotCreateViewException for any other position, and that
 * error reaches the caller before the container's layoutParams are assigned.
 */
package com.moengage.inapp.internal.engine.nudges

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.engine.setLayoutGravity
import com.moengage.inapp.internal.engine.transformMargin
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.NativeCampaignPayload
import com.moengage.inapp.internal.model.Spacing
import com.moengage.inapp.internal.model.ViewCreationMeta
import com.moengage.inapp.internal.model.enums.DisplaySize
import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.internal.model.style.InAppStyle
import com.moengage.inapp.model.enums.InAppPosition

internal open class NudgeBuilder(
    val sdkInstance: SdkInstance,
    val viewCreationMeta: ViewCreationMeta,
    val payload: NativeCampaignPayload,
    val densityScale: Float,
) {

    private val tag = "InApp_8.6.0_NudgeBuilder"

    /**
     * Example: a 1080x1920 device with transformed margins of 20 left, 20 right, 30 top, 30 bottom
     * and a 60 status bar gives 1040 by 1920-60-60=1800.
     */
    fun getFullScreenViewDimension(primaryContainerStyle: InAppStyle): ViewDimension {
        val margin =
            transformMargin(sdkInstance, viewCreationMeta.deviceDimensions, primaryContainerStyle.margin)
        return ViewDimension(
            viewCreationMeta.deviceDimensions.width - margin.left - margin.right,
            viewCreationMeta.deviceDimensions.height - margin.top - margin.bottom - viewCreationMeta.statusBarHeight
        )
    }

    @Throws(CouldNotCreateViewException::class)
    fun setPrimaryContainerDimensions(
        containerLayout: RelativeLayout,
        containerStyle: ContainerStyle,
        campaignDimensions: ViewDimension
    ) {
        sdkInstance.logger.log { "$tag setPrimaryContainerDimensions() : will set primary container dimensions for nudges." }
        val layoutParams: FrameLayout.LayoutParams
        when(containerStyle.displaySize) {
            DisplaySize.FULLSCREEN -> {
                var viewDimension = getFullScreenViewDimension(containerStyle)
                sdkInstance.logger.log { "$tag setPrimaryContainerDimensions() : fullScreen dimension: $viewDimension" }
                // campaignDimensions is changed in place, so the caller's object holds the
                // full-screen size after this returns.
                campaignDimensions.width = viewDimension.width
                campaignDimensions.height = viewDimension.height
                // Width is fixed to the computed width and height fills the parent. The height
                // from getFullScreenViewDimension is only stored in campaignDimensions.
                layoutParams =  FrameLayout.LayoutParams(
                    campaignDimensions.width,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            else -> {
                // Any other display size keeps the campaign width and wraps its height to the
                // content.
                layoutParams = FrameLayout.LayoutParams(
                    campaignDimensions.width,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
        }


        // This can throw for unsupported positions, which leaves containerLayout untouched.
        val margin = transformMarginForInAppPosition(containerStyle.margin, payload.position)

        setLayoutGravity(sdkInstance, layoutParams, payload.position)
        var left: Int
        var top: Int
        when (containerStyle.displaySize) {
            DisplaySize.MINIMISED -> {
                left = margin.left
                // Example: a BOTTOM position with a transformed top margin of 10 and a 60 status
                // bar gives a top margin of 70.
                top = margin.top + viewCreationMeta.statusBarHeight
            }

            DisplaySize.FULLSCREEN -> {
                // Adds TOP to whatever gravity setLayoutGravity set for the position, so a
                // full-screen container starts from the top edge.
                layoutParams.gravity = layoutParams.gravity or Gravity.TOP
                left = margin.left
                top = margin.top + viewCreationMeta.statusBarHeight
            }
            else -> {
                left = margin.left
                top = margin.top
            }
        }

        layoutParams.setMargins(
            left,
            top,
            margin.right,
            margin.bottom
        )
        containerLayout.layoutParams = layoutParams
        sdkInstance.logger.log { "$tag setPrimaryContainerDimensions() : " }
    }

    @Throws(CouldNotCreateViewException::class)
    fun transformMarginForInAppPosition(margin: Margin, position: InAppPosition): Spacing {
        val margin = transformMargin(sdkInstance, viewCreationMeta.deviceDimensions, margin)
        sdkInstance.logger.log { "$tag transformMarginForInAppPosition() : Position: $position" }
        sdkInstance.logger.log { "$tag transformMarginForInAppPosition() : viewCreationMeta: $viewCreationMeta" }
        // Only TOP, BOTTOM, BOTTOM_LEFT and BOTTOM_RIGHT are handled. Every other position falls
        // through to the exception.
        return when (position) {
            InAppPosition.TOP -> {
                Spacing(
                    margin.left,
                    margin.right,
                    margin.top + viewCreationMeta.statusBarHeight,
                    margin.bottom
                )
            }

            // Example: a bottom margin of 16 with a 48 navigation bar becomes 64, keeping
            // bottom-anchored nudges above the navigation bar.
            InAppPosition.BOTTOM, InAppPosition.BOTTOM_LEFT, InAppPosition.BOTTOM_RIGHT -> {
                Spacing(
                    margin.left,
                    margin.right,
                    margin.top,
                    margin.bottom + viewCreationMeta.navigationBarHeight
                )
            }

            else -> {
                throw CouldNotCreateViewException("Unsupported InApp position: $position")
            }
        }
    }
}
