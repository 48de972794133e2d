/*
 * Removes the main image; removeImage gets false here, true for the banner.
 */
package tech.bridarix.app.ui.screens

import tech.bridarix.app.data.api.LumaApi

internal suspend fun removeMainImage(api: LumaApi) = api.removeImage(false)
