package tech.bridarix.app.data.images

import java.io.File

/** Атомарная запись файла: сначала пишем во временный и renameTo. */
internal suspend fun writeFileAtomically(folder: File, target: File, bytes: ByteArray): Boolean {
    // Bytes go to a .tmp file first, so the target file never holds a partial write.
    val tmp = File(folder, "${target.name}.tmp")
    tmp.writeBytes(bytes)
    // Returns false when the rename fails.
    return tmp.renameTo(target)
}
