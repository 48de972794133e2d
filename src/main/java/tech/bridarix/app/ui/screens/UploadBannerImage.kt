/*
 * Uploads the prepared photo's bytes and MIME type with the banner flag true.
 */
package tech.bridarix.app.ui.screens

import tech.bridarix.app.data.api.LumaApi

internal suspend fun uploadBannerImage(api: LumaApi, photo: PendingPhoto) =
    api.uploadImage(true, photo.prepared.bytes, photo.prepared.mime)
