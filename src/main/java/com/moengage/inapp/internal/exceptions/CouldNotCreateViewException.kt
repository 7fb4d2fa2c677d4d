package com.moengage.inapp.internal.exceptions

/**
 * Thrown when a view of an in-app campaign cannot be built.
 */
class CouldNotCreateViewException(detailMessage: String) : Exception(detailMessage)
