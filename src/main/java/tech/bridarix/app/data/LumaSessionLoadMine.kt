package tech.bridarix.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tech.bridarix.app.data.api.ApiResult
import tech.bridarix.app.data.api.PublicLibraryDto

/** Carga la biblioteca (DB pública + Steam) y el muro del usuario. */
suspend fun loadMine(id: Int) {
    // Las tres llamadas van en paralelo; si una falla se usa lo que haya.
    coroutineScope {
        val dbDeferred = async { LumaSession.api.library(id) }
        val steamDeferred = async { LumaSession.api.steamStats(id) }
        val wallDeferred = async { LumaSession.api.comments(id) }
        val dbStats = (dbDeferred.await() as? ApiResult.Ok)?.value
        val steamStats = (steamDeferred.await() as? ApiResult.Ok)?.value
        // If both the library and Steam calls fail, the previous myLibrary is kept rather than
        // cleared.
        if (dbStats != null || steamStats != null) {
            // A missing database side becomes an empty PublicLibraryDto, so merge always receives
            // one; Steam stats may still be null.
            LumaSession.myLibrary = LibraryRepository.merge(dbStats ?: PublicLibraryDto(), steamStats)
        }
        // Del muro se guardan solo los 3 primeros comentarios.
        (wallDeferred.await() as? ApiResult.Ok)?.let { comments ->
            LumaSession.myWall = comments.value.take(3)
        }
    }
}
