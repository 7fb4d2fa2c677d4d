package com.moengage.inapp.internal.model

/**
 * Spacing on each side, in pixels.
 */
class Spacing(val left: Int, val right: Int, val top: Int, val bottom: Int)
