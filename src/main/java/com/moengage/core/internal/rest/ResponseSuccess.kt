/*
 * Serializable network response carrying a successful call's payload as text.
 */
package com.moengage.core.internal.rest

import kotlinx.serialization.Serializable

@Serializable
class ResponseSuccess(val data: String) : NetworkResponse
