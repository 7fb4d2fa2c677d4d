package com.moengage.core.internal.rest

/**
 * The response to a network request.
 */
interface NetworkResponse
