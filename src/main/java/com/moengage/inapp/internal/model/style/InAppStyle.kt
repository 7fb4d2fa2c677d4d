/*
 * Base style holding a container's margin in percent, which ContainerStyle extends.
 */
package com.moengage.inapp.internal.model.style

import com.moengage.inapp.internal.model.Margin

open class InAppStyle(val margin: Margin)
