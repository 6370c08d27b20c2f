/*
 * Shows a chooser with five actions (camera photo, camera video, sound recording, gallery media
 * and any document) and turns the external app's answer into a picker result that pairs the intent
 * action with the returned URIs. Each button handler first requests runtime permissions, then
 * builds an intent and passes it to the overridden startActivityForResult. That override launches
 * the intent through ActivityResultLauncher inside a coroutine, while the caller dismisses the
 * dialog straight away. Camera launchers record their output file in capturedFile so the result
 * path can later copy it into the shared media library.
 */
package com.lanritec.mobileclient.sdk.documents.pick

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.Intent.ACTION_OPEN_DOCUMENT
import android.content.Intent.CATEGORY_OPENABLE
import android.content.Intent.EXTRA_ALLOW_MULTIPLE
import android.content.Intent.EXTRA_MIME_TYPES
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.EXTRA_OUTPUT
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.lanritec.mobileclient.sdk.ResourceIds
import com.lanritec.mobileclient.sdk.ViewIds
import com.lanritec.mobileclient.sdk.activityresult.ActivityResultLauncher
import com.lanritec.mobileclient.sdk.documents.mimeType
import com.lanritec.mobileclient.sdk.log.Logger
import com.lanritec.mobileclient.sdk.permissions.PermissionResult
import com.lanritec.mobileclient.sdk.permissions.Permissions
import com.lanritec.mobileclient.sdk.utils.PickerDialogFragment
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import splitties.init.appCtx

// Dialog that lets the user attach a picture, video, audio recording or file.
// The chosen action and the resulting URIs are delivered as the picker result.
class AttachmentChooserFragment : PickerDialogFragment<Pair<String, Array<Uri>>>() {
  /**
   * Log tag, also returned as the picker content string by buildPickerContent.
   */
  private val TAG = "AttachmentChooserFragment"

  /**
   * Output file handed to the camera app through EXTRA_OUTPUT. It is set only when a camera
   * activity resolves and the temp file is created, and it is read after a capture result to copy
   * the file into the media library.
   */
  private var capturedFile: File? = null

  companion object Factory {
    /**
     * Stored on the capture intent itself, so the flag travels with the intent and saveToLibrary
     * reads it back from the same Intent object once the result arrives.
     */
    private const val SAVE_TO_LIBRARY_EXTRA = "com.lanritec.mobileclient.sdk.documents.pick.SAVE_TO_LIBRARY"
    /**
     * These codes only tell capture apart from document picks inside the overridden
     * startActivityForResult; ActivityResultLauncher is never given them.
     */
    private const val REQUEST_CODE_OPEN_DOCUMENT = 51426
    private const val REQUEST_CODE_CAPTURE = 51427

    /**
     * onCreateView reads these arguments back. maximumDuration and saveToLibrary are stored only
     * when options is non-null; otherwise saveToLibrary reads as false.
     */
    fun newInstance(allowMultiple: Boolean, options: VideoOptions? = null): AttachmentChooserFragment {
      val fragment = AttachmentChooserFragment()
      val args = Bundle()
      args.putBoolean("allowMultiple", allowMultiple)
      options?.let {
        args.putInt("maximumDuration", it.maximumDuration)
        args.putBoolean("saveToLibrary", it.saveToLibrary)
      }
      fragment.arguments = args
      return fragment
    }
  }

  /**
   * Copies the captured file into the MediaStore collection that matches the intent action. It
   * does nothing unless the intent carries SAVE_TO_LIBRARY_EXTRA set to true, and the sound
   * recorder intent never sets it.
   */
  private fun saveToLibrary(activity: Activity, file: File, intent: Intent) {
    if(!intent.getBooleanExtra(SAVE_TO_LIBRARY_EXTRA, false)) return
    val resolver = activity.contentResolver
    val fileMetadata = ContentValues()
    fileMetadata.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
    fileMetadata.put(MediaStore.MediaColumns.MIME_TYPE, file.mimeType())

    var collectionUri: Uri?
    when(intent.action) {
      MediaStore.ACTION_IMAGE_CAPTURE -> collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
      MediaStore.ACTION_VIDEO_CAPTURE -> collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
      MediaStore.Audio.Media.RECORD_SOUND_ACTION -> collectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
      else -> collectionUri = null
    }

    if(collectionUri == null) {
      Logger.warning(TAG, "Save to library failed - invalid intent action = ${intent.action}")
      return
    }

    // Creates a MediaStore row from the name and MIME type only; the bytes are written through the
    // returned URI below.
    val uri = resolver.insert(collectionUri, fileMetadata)
    if(uri == null) {
      Logger.warning(TAG, "Unable to save file to library - URI not available")
      return
    }

    val stream = resolver.openOutputStream(uri)
    if(stream == null) {
      Logger.warning(TAG, "Unable to save file to library - output stream not available")
      return
    }

    // Both streams are closed by use even if the copy throws, but the exception is not caught in
    // this method.
    stream.use {
      file.inputStream().use { input -> input.copyTo(stream) }
    }
  }

  @Throws(IOException::class)
  private fun createImageFile(context: Context): File {
    // The name prefix is the current time in yyyyMMdd_HHmmss plus an underscore. createTempFile
    // adds a unique part before .jpg, so two captures within the same second still get distinct
    // files.
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    return File.createTempFile("${timeStamp}_", ".jpg", storageDir)
  }

  @Throws(IOException::class)
  private fun createVideoFile(context: Context): File {
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
    return File.createTempFile("${timeStamp}_", ".mp4", storageDir)
  }

  /**
   * Any missing permission ends here and cancels the dialog, even if other permissions were
   * granted.
   */
  private fun onPermissionDenied(result: PermissionResult) {
    Logger.debug(TAG, "Permissions denied: ${result.denied}")
    dialog?.cancel()
  }

  private fun launchSoundRecorder(maximumDuration: Int?) {
    // No EXTRA_OUTPUT is set here, so capturedFile is not updated for recordings.
    val intent = Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
    maximumDuration?.let {
      intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, it)
    }
    startActivityForResult(intent, REQUEST_CODE_CAPTURE)
    dismiss()
  }

  private fun launchVideoCapture(maximumDuration: Int?, saveToLibrary: Boolean) {
    val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
    intent.putExtra(SAVE_TO_LIBRARY_EXTRA, saveToLibrary)

    // If no camera activity resolves or the temp file cannot be created, the intent is still
    // launched, just without EXTRA_OUTPUT and without updating capturedFile.
    if (intent.resolveActivity(appCtx.packageManager) != null) {
      try {
        val file = createVideoFile(appCtx)
        // The authority packageName + ".sdk.fileprovider" must match a FileProvider declared in
        // the manifest, otherwise getUriForFile fails.
        intent.putExtra(EXTRA_OUTPUT, FileProvider.getUriForFile(appCtx, appCtx.packageName + ".sdk.fileprovider", file))
        maximumDuration?.let {
          intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, it)
        }
        capturedFile = file
      } catch (e: IOException) {
        Logger.error("PMCWebView", "Unable to create video file", e)
      }
    }

    startActivityForResult(intent, REQUEST_CODE_CAPTURE)
    dismiss()
  }

  private fun launchImageCapture(saveToLibrary: Boolean) {
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    intent.putExtra(SAVE_TO_LIBRARY_EXTRA, saveToLibrary)

    if (intent.resolveActivity(appCtx.packageManager) != null) {
      try {
        val file = createImageFile(appCtx)
        intent.putExtra(EXTRA_OUTPUT, FileProvider.getUriForFile(appCtx, appCtx.packageName + ".sdk.fileprovider", file))
        capturedFile = file
      } catch (e: IOException) {
        Logger.error("PMCWebView", "Unable to create image file", e)
      }
    }

    startActivityForResult(intent, REQUEST_CODE_CAPTURE)
    dismissAllowingStateLoss()
  }

  // The microphone option is hidden when no usable sound recorder is installed
  // (Sony recorders on Android 8.0 are skipped).
  private fun microphoneVisibility(): Int {
    val intent = Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
    // A null context or package manager gives an empty list, which hides the option.
    val resolveInfos = context?.packageManager?.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY) ?: listOf()
    val filterDeviceActivities = resolveInfos.filterNot {
      it.activityInfo.taskAffinity.contains("sonymobile") && Build.VERSION.SDK_INT == Build.VERSION_CODES.O
    }
    return if(filterDeviceActivities.isEmpty()) View.GONE else View.VISIBLE
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val allowMultiple = arguments?.getBoolean("allowMultiple") ?: false
    val maximumDuration = arguments?.getInt("maximumDuration")
    val saveToLibrary = arguments?.getBoolean("saveToLibrary") ?: false
    val view = inflater.inflate(ResourceIds.attachmentChooser, container, false)

    view.findViewById<TextView>(ViewIds.imageCaptureButton).setOnClickListener { v ->
      Permissions.requestForAsync(Permissions.getCameraPermissions(), v.context) { result ->
        if (result.granted.containsAll(Permissions.getCameraPermissions().asList())) {
          launchImageCapture(saveToLibrary)
        } else {
          onPermissionDenied(result)
        }
      }
    }
    view.findViewById<TextView>(ViewIds.videoCaptureButton).setOnClickListener { v ->
      Permissions.requestForAsync(Permissions.getCameraPermissions(), v.context) { result ->
        if (result.granted.containsAll(Permissions.getCameraPermissions().asList())) {
          launchVideoCapture(maximumDuration, saveToLibrary)
        } else {
          onPermissionDenied(result)
        }
      }
    }
    view.findViewById<TextView>(ViewIds.microphoneSelection).visibility = microphoneVisibility()
    view.findViewById<TextView>(ViewIds.microphoneSelection).setOnClickListener { v ->
      Permissions.requestForAsync(Permissions.getStoragePermissions(), v.context) { result ->
        if (result.granted.containsAll(Permissions.getStoragePermissions().asList())) {
          launchSoundRecorder(maximumDuration)
        } else {
          onPermissionDenied(result)
        }
      }
    }

    view.findViewById<TextView>(ViewIds.mediaSelection).setOnClickListener { _ ->
      val intent = Intent(ACTION_OPEN_DOCUMENT)
      intent.addCategory(CATEGORY_OPENABLE)
      intent.putExtra(EXTRA_ALLOW_MULTIPLE, allowMultiple)
      intent.putExtra(EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
      intent.type = "*/*"
      startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT)
      dismiss()
    }

    view.findViewById<TextView>(ViewIds.fileSelection).setOnClickListener { _ ->
      val intent = Intent(ACTION_OPEN_DOCUMENT)
      intent.addCategory(CATEGORY_OPENABLE)
      intent.putExtra(EXTRA_ALLOW_MULTIPLE, allowMultiple)
      intent.type = "*/*"
      startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT)
      dismiss()
    }

    return view
  }

  override fun createCancelException(): PickException {
    return PickException(AttachCancelledException())
  }

  // Launches the intent through the hosting activity and finishes the picker with
  // the action and the returned URIs, or cancels it when nothing was returned.
  override fun startActivityForResult(intent: Intent, requestCode: Int) {
    // Without a hosting activity nothing is launched, and the picker is neither finished nor
    // cancelled.
    val activity = this.activity ?: return
    launch {
      val activityResult = ActivityResultLauncher.launchForResult(activity, intent)

      val action = intent.action
      if (activityResult.resultOk && action != null) {
        Logger.debug(TAG, "Successful result")
        var uri: Array<Uri>? = null
        // URIs come from the first source present: first the single data URI, then each ClipData
        // item, then the launcher's output URI. For example, two files chosen with allowMultiple
        // give an array of two.
        activityResult.getData()?.dataString?.let {
          uri = arrayOf(Uri.parse(it))
        } ?: run {
          activityResult.getData()?.clipData?.let {
            uri = (0 until it.itemCount).map { index ->
              it.getItemAt(index).uri
            }.toTypedArray()
          } ?: run {
            var extraUri: Uri? = activityResult.getOutputUri()
            if(extraUri != null) {
              uri = arrayOf(extraUri)
            }
          }
        }
        // When none of the three sources yields anything, uri stays null and the pick is
        // cancelled.
        uri?.let {
          when {
            requestCode == REQUEST_CODE_CAPTURE -> {
              // Only capture results are copied to the library, and only when capturedFile is
              // non-null.
              capturedFile?.let {
                saveToLibrary(activity, it, intent)
              }
            }
            requestCode == REQUEST_CODE_OPEN_DOCUMENT && action == ACTION_OPEN_DOCUMENT -> it.forEach {
              // The persistable read grant keeps each document URI readable after this process
              // restarts. Such a grant comes from ACTION_OPEN_DOCUMENT, hence the action check.
              activity.contentResolver.takePersistableUriPermission(it, FLAG_GRANT_READ_URI_PERMISSION)
            }
          }
          // The intent action is paired with the URIs, so the receiver can tell a capture from a
          // document pick.
          finishWithResult(action to it)
        } ?: finishWithCancel()
      } else {
        Logger.debug(TAG, "Unsuccessful result, action = $action")
        finishWithCancel()
      }
    }
  }

  override fun buildPickerContent(): String {
    return this.TAG
  }
}
