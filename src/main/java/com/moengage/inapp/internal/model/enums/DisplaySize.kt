/*
 * The two sizes a resizeable nudge switches between through its controls.
 */
package com.moengage.inapp.internal.model.enums

enum class DisplaySize {
    FULLSCREEN,
    MINIMISED
}
