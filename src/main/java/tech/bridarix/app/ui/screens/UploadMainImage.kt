/*
 * Uploads the prepared photo's bytes and MIME type with the flag false, unlike banners.
 */
package tech.bridarix.app.ui.screens

import tech.bridarix.app.data.api.LumaApi

internal suspend fun uploadMainImage(api: LumaApi, photo: PendingPhoto) =
    api.uploadImage(false, photo.prepared.bytes, photo.prepared.mime)
