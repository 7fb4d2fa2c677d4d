package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Margin
import com.moengage.inapp.internal.model.enums.DisplaySize

/**
 * The style of a container; [displaySize] is null for a campaign that cannot be resized.
 */
class ContainerStyle(margin: Margin, val displaySize: DisplaySize?) : InAppStyle(margin)
