package com.moengage.core.internal.model

/**
 * An integrated module, with its [version] and whether it is nested in another module.
 */
class ModuleInfo(val name: String, val version: String, val isNestedModule: Boolean)
