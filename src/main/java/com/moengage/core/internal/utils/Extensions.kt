/*
 * Extension helpers for org.json values, module names and package lookups. The two filterNonNull
 * functions call each other recursively, so nested arrays and objects are cleaned all the way
 * down. A JSON container is kept only when something is left in it after filtering. The
 * module-name mapper builds a new ModuleInfo rather than changing the receiver, and the package
 * lookup picks the API overload that suits the running SDK level.
 */
package com.moengage.core.internal.utils

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP
import com.moengage.core.internal.model.ModuleInfo
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.filterNonNull(): JSONArray {
    val filteredArray = JSONArray()
    for (i in 0 until length()) {
        if (!isNull(i)) {
            // Cleaned child containers that end up empty become null and are skipped. For example,
            // [1, null, [], {"a":null}] becomes [1].
            val value = when (val item = this[i]) {
                is JSONArray -> item.filterNonNull()
                    .takeIf { it.length() > 0 }

                is JSONObject -> item.filterNonNull()
                    .takeIf { it.length() > 0 }

                else -> item
            }
            if (value != null) {
                filteredArray.put(value)
            }
        }
    }
    return filteredArray
}

fun JSONObject.filterNonNull(): JSONObject {
    val filteredJsonObject = JSONObject()
    val jsonKeys = keys()
    while (jsonKeys.hasNext()) {
        val jsonKey = jsonKeys.next()
        val value = opt(jsonKey)
        // opt returns JSONObject.NULL for explicit JSON nulls, so both forms are dropped.
        if (value == null || value == JSONObject.NULL) {
            continue
        }
        if (value is JSONObject) {
            // `continue` drops the key when the nested object is empty after filtering.
            val jsonObjectValue = value.filterNonNull().takeIf { it.length() != 0 } ?: continue
            filteredJsonObject.put(jsonKey, jsonObjectValue)
            continue
        }
        if (value is JSONArray) {
            val finalJsonArray = value.filterNonNull().takeIf { it.length() > 0 } ?: continue
            filteredJsonObject.put(jsonKey, finalJsonArray)
            continue
        }
        filteredJsonObject.put(jsonKey, value)
    }
    return filteredJsonObject
}

@RestrictTo(LIBRARY_GROUP)
fun JSONObject?.isNullOrBlank(): Boolean {
    // An object with no keys counts as blank, just like a null reference.
    return this == null || length() == 0
}

@RestrictTo(LIBRARY_GROUP)
fun JSONObject.formattedString(): String {
    // Pretty-prints with four-space indentation.
    return toString(4)
}

/**
 * Maps the module name via [customIntegratedModuleMapper]; unmapped dash separated names
 * are converted to camel case.
 */
@RestrictTo(LIBRARY_GROUP)
fun ModuleInfo.mapModuleInfoWithName(customIntegratedModuleMapper: Map<String, String>): ModuleInfo {
    val moduleName = customIntegratedModuleMapper[name]

    if (moduleName == null) {
        // A name with no mapping is split on dashes and the segments after the first are
        // capitalised, so "moe-push-kit" becomes "moePushKit". Empty segments add nothing, so
        // "a--b" becomes "aB".
        val updatedName = name.split("-").mapIndexed { index, item ->
            if (index == 0) {
                item
            } else {
                if (item.isEmpty()) {
                    item
                } else {
                    val update = if (item[0].isLowerCase()) {
                        item[0].titlecase(Locale.getDefault())
                    } else {
                        item[0].toString()
                    }
                    update + item.substring(1)
                }
            }
        }.joinToString(separator = "")
        return ModuleInfo(updatedName, version, isNestedModule)
    }
    return ModuleInfo(moduleName, this.version, isNestedModule = isNestedModule)
}

internal fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int): PackageInfo {
    // On TIRAMISU and later the int-flags overload is deprecated, so the flags are wrapped in
    // PackageInfoFlags.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getPackageInfo(
            packageName,
            PackageManager.PackageInfoFlags.of(flags.toLong())
        )
    } else {
        @Suppress("DEPRECATION")
        getPackageInfo(packageName, flags)
    }
}
