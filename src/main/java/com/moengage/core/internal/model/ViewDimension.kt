package com.moengage.core.internal.model

/**
 * A width and height in pixels; builders update them in place.
 */
data class ViewDimension(var width: Int, var height: Int)
