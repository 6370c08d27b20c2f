/*
 * Builds POST requests for the binary transfer service. buildRequest sets installation,
 * file-reference, start-offset and protocol-version headers, checks the service URL from
 * ServiceConfig, and attaches an empty body for downloads or a streaming body for uploads. The
 * upload body finds the file through ClientStoreFiles only when OkHttp writes it. It then copies
 * the file from startByte until end of file, or until ServiceConfig reports the transfer blocked
 * or paused.
 */
package com.lanritec.mobile.offline.clientstore.net

import com.lanritec.mobile.offline.clientstore.app.injection.ClientStoreHolder
import com.lanritec.mobile.offline.clientstore.core.ServiceConfig
import com.lanritec.mobile.offline.clientstore.errors.ClientStoreFiles
import com.lanritec.mobile.offline.clientstore.errors.StoreException
import com.lanritec.mobile.offline.clientstore.storage.settings.SettingsStore
import com.lanritec.mobileclient.sdk.log.Logger
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URISyntaxException
import javax.inject.Inject

/**
 * Class is responsible for creating requests to Binaries service.
 */
class BinaryRequestBuilder internal constructor(private val context: ServiceConfig) {

    @Inject
    internal lateinit var preferences: SettingsStore

    @Inject
    internal lateinit var fileStorageManager: ClientStoreFiles


    /**
     * Fills the lateinit fields. buildRequest reads preferences and the upload body reads
     * fileStorageManager, so using either before this runs would throw.
     */
    init {
        ClientStoreHolder.component.injectValidator(this);

    }

    /**
     * Creates a request for the binaries service.
     *
     * @param installationId  Installation ID.
     * @param fileReferenceId Unique identifier of the file.
     * @param startByte       Start position of the file.
     * @param upload          True if a file should be uploaded, false for download.
     * @return A request for binaries service.
     */
    @Throws(URISyntaxException::class)
    fun buildRequest(
        installationId: String,
        fileReferenceId: String,
        startByte: Long,
        upload: Boolean
    ): Request {
        val headersBuilder = Headers.Builder()
            .add("Pega-Skip-Stream", "true")
            .add("Pega-Client-Installation-Id", installationId)
            .add("Pega-File-Reference-Id", fileReferenceId.substringBeforeLast("."))
            .add("Pega-File-Byte-Start", startByte.toString())

        headersBuilder.add(
            "Pega-DataSync-Protocol-Version",
            preferences.clientProtocolVersion.toString()
        )

        // toHttpUrlOrNull yields null for malformed or non-http(s) input, and that null is turned
        // into a URISyntaxException.
        val url = context.service.binaryServiceUrl.toHttpUrlOrNull()?.let {
            val urlBuilder = it.newBuilder()
            urlBuilder.build()
        } ?: throw URISyntaxException(
            context.service.binaryServiceUrl, "Binary Service url is not well-formed URL"
        )

        val requestBuilder = Request.Builder()
            .url(url)
            .post(if (upload) BinaryUploadBody(context, fileReferenceId, startByte) else EmptyBody())
            .headers(headersBuilder.build())

        return requestBuilder.build()
    }

    inner class EmptyBody : RequestBody() {

        override fun contentType(): MediaType? {
            return "application/octet-stream".toMediaType()
        }

        override fun writeTo(bufferedSink: BufferedSink) {}
    }

    inner class BinaryUploadBody(
        private val context: ServiceConfig,
        private val fileReferenceId: String,
        private val startByte: Long
    ) : RequestBody() {

        override fun contentType(): MediaType? {
            return "application/octet-stream".toMediaType()
        }

        /**
         * Runs each time OkHttp writes the body, reopening the file and seeking to startByte, so
         * every write starts at the same offset. A failed lookup and a missing file are both
         * raised as IOException, the failure type writeTo can report to OkHttp.
         */
        override fun writeTo(bufferedSink: BufferedSink) {
            val file: File
            file = try {
                fileStorageManager.getFile(fileReferenceId)
            } catch (e: StoreException) {
                throw IOException(
                    "Can't get file for upload (fileReferenceId=$fileReferenceId)",
                    e
                )
            }

            if (!file.exists()) {
                throw IOException(
                    String.format(
                        "The fileReferenceId=\"%s\" was resolved to native path \"%s\", but such file does not exist!",
                        fileReferenceId,
                        file.absolutePath
                    )
                )
            }

            Logger.info(
                BinaryRequestBuilder::class.java.name, String.format(
                    "Uploading content of file \"%s\"", fileReferenceId
                )
            )

            val input = RandomAccessFile(file, "r")
            try {
                input.seek(startByte)
                var size: Int
                // Chunks are 4 * 2024 = 8096 bytes, and each read fills at most that many.
                val buffer = ByteArray(4 * 2024)

                // The blocked and paused checks run after a chunk is read but before it is
                // written. A chunk read just as the transfer stops is dropped and the body ends
                // short. The body keeps OkHttp's default unknown length of -1.
                size = input.read(buffer)
                // Stops at end of file or when the transfer is blocked or paused
                while (size >= 0 && !context.isBlocked(fileReferenceId) && !context.isPaused) {
                    bufferedSink.write(buffer, 0, size)
                    if (input.read(buffer).also { size = it } < 0) break
                }
            } finally {
                input.close()
            }
        }
    }
}
