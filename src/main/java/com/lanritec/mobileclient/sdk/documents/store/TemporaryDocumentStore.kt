/*
 * Keeps documents in a cache subdirectory that is wiped when the store is built, handing out ids
 * mapped to files moved into it. Each operation runs as a coroutine on the default dispatcher and
 * reports through its completion callback. Adding moves a file in, opening looks up its id, and
 * closing drops the id and deletes the file.
 */
package com.lanritec.mobileclient.sdk.documents.store

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import splitties.init.appCtx

/**
 * A document store which is backed by Android's temporary/cache-dir.
 *
 *  * Documents are removed on close automatically
 *  * The store is cleared on initialization
 */
class TemporaryDocumentStore(context: Context = appCtx) : DocumentStore(), CoroutineScope {

  /**
   * The directory is wiped and recreated on construction, so files left by an earlier store for
   * the same context are lost.
   */
  private val directory = resolveStoreDirectory(context).also {
    it.deleteRecursively()
    it.mkdirs()
  }

  /**
   * A supervisor job keeps one failed operation from cancelling the others.
   */
  private val job = SupervisorJob()
  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Default + job

  private val files = ConcurrentHashMap<String, File>()

  override fun addDocument(file: File, completion: (Result<String>) -> Unit) {
    launch {
      try {
        // Any stored file with the same name is deleted first, so adding two files with the same
        // name keeps only the second on disk.
        val destinationFile = File(directory, file.name).apply {
          delete()
        }
        completion.invoke(
            if (file.renameTo(destinationFile)) {
              // The id is built from the moved file and recorded only after the move succeeds.
              createDocumentUri(destinationFile).also { id ->
                files[id] = destinationFile
              }.let { Result.success(it) }
            } else {
              Result.failure(DocumentException(CannotAddDocumentException))
            }
        )
      } catch (exception: Exception) {
        completion.invoke(
            Result.failure(DocumentException(InternalDocumentError("Failed to add document"), exception))
        )
      }
    }
  }

  override fun closeDocument(id: String, completion: (Result<Unit>) -> Unit) {
    launch {
      // The mapping is removed first, so closing the same id a second time reports not found.
      val file = files.remove(id)
      if (file != null) {
        file.delete()
        completion.invoke(Result.success(Unit))
      } else {
        completion.invoke(Result.failure(DocumentException(DocumentNotFoundException)))
      }
    }
  }

  override fun openDocument(id: String, completion: (Result<File>) -> Unit) {
    launch {
      val file = files[id]
      if (file != null) {
        completion.invoke(Result.success(file))
      } else {
        completion.invoke(Result.failure(DocumentException(DocumentNotFoundException)))
      }
    }
  }

  companion object {

    /**
     * Resolves the directory where the store (for the given Android context) should store its files.
     */
    fun resolveStoreDirectory(context: Context) = File(
        context.cacheDir.path,
        "com.lanritec.mobileclient.sdk.documents/DocumentStore"
    )

  }
}
