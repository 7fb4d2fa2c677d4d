/*
 * Robolectric tests of core extension functions: stripping nulls from org.json values, blank
 * checks and pretty printing, module name mapping, package info lookup, and kotlinx.serialization
 * round trips of two models.
 */
package com.moengage.core.internal.utils

import android.content.pm.PackageManager
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.core.model.GeoLocation
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreUtilitiesTest {

    @Test
    fun arrayFilterNonNullDropsNullsAndEmptiedNestedValues() {
        // Nulls go, and so does any nested array or object that this leaves empty: [null] and the
        // object holding only c vanish, while [2, null] keeps 2.
        val array = JSONArray("""[1, null, [null], {"a": null}, [2, null], {"b": {"c": null}, "d": 3}]""")
        assertEquals("""[1,[2],{"d":3}]""", array.filterNonNull().toString())
    }

    @Test
    fun objectFilterNonNullDropsNullsAndEmptiedNestedValues() {
        // Objects follow the same rule: a and d vanish, b empties and vanishes, and e keeps f with
        // only 1.
        val json = JSONObject("""{"a": null, "b": {"c": null}, "d": [null], "e": {"f": [1, null]}, "g": "x"}""")
        assertEquals("""{"e":{"f":[1]},"g":"x"}""", json.filterNonNull().toString())
    }

    @Test
    fun blankAndFormattedJson() {
        assertTrue((null as JSONObject?).isNullOrBlank())
        assertTrue(JSONObject().isNullOrBlank())
        assertFalse(JSONObject("""{"a": 1}""").isNullOrBlank())
        // formattedString indents each nesting level by four spaces.
        assertEquals("{\n    \"a\": {\n        \"b\": 1\n    }\n}", JSONObject("""{"a": {"b": 1}}""").formattedString())
    }

    @Test
    fun moduleNameIsMappedElseCamelCased() {
        // A name found in the map replaces the module's name; version and nesting flag carry over.
        val mapped = ModuleInfo("push-amp", "1.2.0", true).mapModuleInfoWithName(mapOf("push-amp" to "PushAmp"))
        assertEquals("PushAmp", mapped.name)
        assertEquals("1.2.0", mapped.version)
        assertTrue(mapped.isNestedModule)
        // Unmapped names are camel-cased at hyphens. As richNotificationXY shows, a doubled hyphen
        // adds no empty part and later letters keep their case.
        assertEquals("pushAmpPlus", ModuleInfo("push-amp-plus", "1", false).mapModuleInfoWithName(emptyMap()).name)
        assertEquals("richNotificationXY", ModuleInfo("rich--notification-XY", "1", false).mapModuleInfoWithName(emptyMap()).name)
    }

    @Test
    fun packageInfoCompatPassesFlags() {
        val context = RuntimeEnvironment.getApplication()
        // Passing GET_PERMISSIONS is what fills requestedPermissions.
        val info = context.packageManager.getPackageInfoCompat(context.packageName, PackageManager.GET_PERMISSIONS)
        assertEquals("com.mellalix.payment.kit", info.packageName)
        assertTrue(info.requestedPermissions!!.contains("android.permission.ACCESS_NETWORK_STATE"))
    }

    @Test
    fun modelsRoundTripThroughSerialization() {
        // Encoding then decoding must give an equal data class, checked through its toString.
        val location = Json.decodeFromString<GeoLocation>(Json.encodeToString(GeoLocation(12.5, 77.25)))
        assertEquals("GeoLocation(latitude=12.5, longitude=77.25)", location.toString())
        // ResponseSuccess decodes and is held as a NetworkResponse, then encodes back to the same
        // JSON.
        val response: NetworkResponse = Json.decodeFromString<ResponseSuccess>("""{"data":"ok"}""")
        assertEquals("""{"data":"ok"}""", Json.encodeToString(response as ResponseSuccess))
    }
}
