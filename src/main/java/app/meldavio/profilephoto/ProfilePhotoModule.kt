/*
 * Exposes an Expo module that lets script code pick an image through an activity contract. The
 * module decodes the chosen image, scaled down to at most 2048 pixels on its longest edge, saves
 * it as a JPEG in a cache subdirectory, and returns the file URI with its size. A second function
 * deletes such a preview only when the URI names a UUID-shaped file in that directory. An atomic
 * flag allows one pick at a time.
 */
package app.meldavio.profilephoto

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal const val maxPreviewEdge = 2048

/**
 * Matches the lowercase form that UUID.toString gives plus ".jpg". Any name containing a slash or
 * other characters is rejected.
 */
internal val previewName = Regex("""[a-f0-9-]{36}\.jpg""")

class ProfilePhotoModule : Module() {
  private val picking = AtomicBoolean(false)
  private lateinit var picker: AppContextActivityResultLauncher<Boolean, Uri?>

  override fun definition() = ModuleDefinition {
    Name("MeldavioProfilePhoto")

    RegisterActivityContracts {
      picker = registerForActivityResult(ProfilePhotoContract()) { _, _ ->
        // Results are handled where launch() is awaited.
      }
    }

    AsyncFunction("pickPhotoAsync") Coroutine {
      // A call made while another pick is in flight resolves to null without launching the picker.
      if (!picking.compareAndSet(false, true)) return@Coroutine null
      try {
        // A null picker result ends the call with null, and no file is written.
        val uri = withContext(Dispatchers.Main) { picker.launch(true) } ?: return@Coroutine null
        withContext(Dispatchers.IO) { createPreview(uri) }
      } finally {
        picking.set(false)
      }
    }

    AsyncFunction("discardPreviewAsync") { rawUri: String ->
      val uri = Uri.parse(rawUri)
      val name = uri.lastPathSegment ?: return@AsyncFunction
      if (!previewName.matches(name)) return@AsyncFunction
      val file = File(previewDirectory, name)
      // Rebuilding the URI and comparing it exactly rejects URIs that point elsewhere but end in
      // the same segment.
      if (Uri.fromFile(file).toString() == rawUri) file.delete()
    }
  }

  private val previewDirectory: File get() = File(appContext.cacheDirectory, "profile-photo-preview")

  private fun createPreview(selected: Uri): Map<String, Any> {
    require(selected.scheme == "content")
    val context = checkNotNull(appContext.reactContext)

    val bitmap = ImageDecoder.createSource(context.contentResolver, selected)
      .let { source ->
        ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
          val size = info.size
          val longest = maxOf(size.width, size.height)
          if (longest > maxPreviewEdge) {
            // For example, a 4000x3000 image gives a scale of 0.512 and a target of 2048x1536.
            val scale = maxPreviewEdge.toDouble() / longest
            decoder.setTargetSize(
              (size.width * scale).roundToInt().coerceAtLeast(1),
              (size.height * scale).roundToInt().coerceAtLeast(1),
            )
          }
          decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
      }

    val directory = previewDirectory
    val output = File(directory, "${UUID.randomUUID()}.jpg")
    try {
      check(directory.isDirectory || directory.mkdirs())
      output.outputStream().use { stream ->
        check(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, stream))
      }
      return mapOf(
        "uri" to Uri.fromFile(output).toString(),
        "width" to bitmap.width,
        "height" to bitmap.height,
      )
    } catch (throwable: Throwable) {
      // Removes any partly written file before rethrowing.
      output.delete()
      throw throwable
    } finally {
      // Width and height are copied into the map before this point, so recycling here is after
      // their last use.
      bitmap.recycle()
    }
  }
}
