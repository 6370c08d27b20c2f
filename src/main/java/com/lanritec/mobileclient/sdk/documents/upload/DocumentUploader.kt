package com.lanritec.mobileclient.sdk.documents.upload

import com.lanritec.mobileclient.sdk.PegaCoreHolder
import com.lanritec.mobileclient.sdk.documents.mimeType
import com.lanritec.mobileclient.sdk.documents.store.DocumentException
import com.lanritec.mobileclient.sdk.documents.store.DocumentStoreCoordinator
import com.lanritec.mobileclient.sdk.documents.store.InternalDocumentError
import com.lanritec.mobileclient.sdk.js.JavaScriptValue
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.utils.color.await
import com.lanritec.mobileclient.sdk.webview.WebViewCookieJar
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import kotlin.coroutines.suspendCoroutine

/**
 * Document uploader.
 */
class DocumentUploader {

  /**
   * Uploads given document to the remote server
   *
   * @property id Document id
   * @property url URL to upload the file to
   * @property params Parameters of the upload request
   * @property mimeTypeOverride Optional mime type override
   */
  suspend fun upload(id: String, url: String, params: String, mimeTypeOverride: String?): UploadResponse {

    // The client shares the web view's cookie jar so that the upload carries the same session
    // cookies as the page.
    val client = PegaCoreHolder.getPegaCore().authClient.newBuilder()
        .cookieJar(WebViewCookieJar()).build()
    val request = prepareUploadRequest(id, url, params, mimeTypeOverride)

    return client.newCall(request).await().let {
      // A null response or an unsuccessful status both end in the exception below, so callers only
      // ever receive successful responses.
      if (it?.isSuccessful == true) {
        // A missing response body is reported as an empty string.
        UploadResponse(code = it.code, body = it.body?.string() ?: "")
      } else {
        Logger.error("DocumentUploader", "Uploading file with id=$id failed, code=${it?.code}, message=${it?.body?.string()}")
        throw DocumentException(InternalDocumentError("Failed to upload the file"))
      }
    }
  }

  private suspend fun prepareUploadRequest(id: String, url: String, params: String?, mimeType: String?): Request {
    val requestBuilder = Request.Builder()
    requestBuilder.url(url)
    val multipartBuilder = MultipartBody.Builder().apply {
      setType(MultipartBody.FORM)

      //Adds parameters
      if (!params.isNullOrEmpty()) {
        // The params part is left out entirely when params is null or empty.
        this.addFormDataPart("params", params)
      }

      // Waits for the coordinator's callback, and rethrows its failure here if the id is not open.
      val documentFile: File = suspendCoroutine {
        DocumentStoreCoordinator.openDocument(id) { result: Result<File> ->
          it.resumeWith(result)
        }
      }
      //Adds a file as a body
      addFormDataPart(
        "file",
        documentFile.name,
        documentFile.asRequestBody(
          (mimeType ?: documentFile.mimeType()).toMediaTypeOrNull()
        )
      )
    }

    requestBuilder.post(multipartBuilder.build())

    return requestBuilder.build()
  }

  /**
   * Response of the upload request
   *
   * @property code Server's response code
   * @property body Server's response body
   */
  data class UploadResponse(val code: Int, val body: String) {

    fun toPayload() = JavaScriptValue(
        mapOf(
            "code" to code,
            "body" to body
        )
    )

    override fun toString() = "Response(code=$code, body=$body)"
  }
}
