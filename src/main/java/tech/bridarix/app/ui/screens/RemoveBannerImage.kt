/*
 * Removes the banner image; removeImage gets true here, false for the main image.
 */
package tech.bridarix.app.ui.screens

import tech.bridarix.app.data.api.LumaApi

internal suspend fun removeBannerImage(api: LumaApi) = api.removeImage(true)
