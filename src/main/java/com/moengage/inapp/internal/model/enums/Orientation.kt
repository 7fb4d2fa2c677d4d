/*
 * The direction a layout runs in, passed to createView when a nudge is built.
 */
package com.moengage.inapp.internal.model.enums

enum class Orientation {
    VERTICAL,
    HORIZONTAL
}
