/*
 * Helpers for laying out native in-app views. setLayoutGravity writes the FrameLayout gravity for
 * a campaign position and throws CouldNotCreateViewException for a position it cannot place.
 * transformMargin turns percent margins into pixel Spacing from the device size.
 */
package com.moengage.inapp.internal.engine

import android.view.Gravity
import android.widget.FrameLayout
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.inapp.internal.exceptions.CouldNotCreateViewException
import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.Spacing
import com.moengage.inapp.model.enums.InAppPosition

private const val TAG = "InApp_8.6.0_ViewEngineUtils"

@Throws(CouldNotCreateViewException::class)
internal fun setLayoutGravity(
    sdkInstance: SdkInstance,
    layoutParams: FrameLayout.LayoutParams,
    position: InAppPosition
) {
    // Passed as a lambda, so the string is built only when the tag logs at DEBUG.
    sdkInstance.logger.log { "$TAG setLayoutGravity() : position: $position" }
    // ANY falls to else and throws, leaving the gravity unset.
    layoutParams.gravity = when (position) {
        InAppPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        InAppPosition.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        InAppPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.LEFT
        InAppPosition.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.RIGHT
        else -> throw CouldNotCreateViewException("Unsupported InApp position: $position")
    }
}

/**
 * Turns a [margin] in percent into pixels: left and right of the device's width, top and bottom
 * of its height.
 */
internal fun transformMargin(
    sdkInstance: SdkInstance,
    deviceDimensions: ViewDimension,
    margin: Margin
): Spacing {
    // Each side is percent times pixels, divided by 100 and truncated toward zero: 1.5% of a 2000
    // px height gives 30, and 2% of a 1000 px width gives 20.
    val spacing = Spacing(
        (margin.left * deviceDimensions.width / 100).toInt(),
        (margin.right * deviceDimensions.width / 100).toInt(),
        (margin.top * deviceDimensions.height / 100).toInt(),
        (margin.bottom * deviceDimensions.height / 100).toInt()
    )
    sdkInstance.logger.log { "$TAG transformMargin() : device dimensions: $deviceDimensions" }
    return spacing
}
