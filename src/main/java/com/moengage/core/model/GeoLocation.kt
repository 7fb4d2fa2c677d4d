/*
 * Serializable latitude and longitude pair with a readable toString.
 */
package com.moengage.core.model

import kotlinx.serialization.Serializable

@Serializable
class GeoLocation(val latitude: Double, val longitude: Double) {

    override fun toString(): String {
        return "GeoLocation(latitude=$latitude, longitude=$longitude)"
    }
}
