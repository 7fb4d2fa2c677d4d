package com.moengage.core.internal.model

import com.moengage.core.internal.logger.Logger

/**
 * One instance of the SDK, handed to every part that works for it.
 */
class SdkInstance(val logger: Logger)
