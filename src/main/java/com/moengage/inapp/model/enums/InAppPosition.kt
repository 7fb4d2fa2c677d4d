/*
 * Where an in-app shows; setLayoutGravity places four of these and rejects ANY.
 */
package com.moengage.inapp.model.enums

enum class InAppPosition {
    TOP,
    BOTTOM,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    ANY
}
