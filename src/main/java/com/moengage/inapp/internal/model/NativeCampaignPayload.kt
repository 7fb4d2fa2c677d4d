package com.moengage.inapp.internal.model

import com.moengage.inapp.internal.model.style.ContainerStyle
import com.moengage.inapp.model.enums.InAppPosition

/**
 * A campaign drawn with native views: where it shows and the style of its primary container.
 */
class NativeCampaignPayload(val position: InAppPosition, val primaryContainerStyle: ContainerStyle)
