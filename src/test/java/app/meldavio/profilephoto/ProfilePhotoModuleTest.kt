/*
 * Drives ProfilePhotoModule under Robolectric through the stub host: answer plays the picker's
 * result, the shadow content resolver serves image bytes, and the cache folder
 * profile-photo-preview is counted to see what each pick writes and each discard removes.
 */
package app.meldavio.profilephoto

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import expo.modules.kotlin.modules.AppContext
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfilePhotoModuleTest {
  private val app = getApplication()
  private lateinit var answer: suspend () -> Pair<Int, Intent?>
  /**
   * The host reads answer only when an activity is launched, so each test sets it after the host
   * is built and before any pick.
   */
  private val host = AppContext(app) { answer() }.load(ProfilePhotoModule())
  /**
   * Null when the folder was never created, otherwise its file count.
   */
  private val previews get() = File(app.cacheDir, "profile-photo-preview").list()?.size

  private fun call(name: String, argument: Any? = null) = runBlocking { host.call(name, argument) }

  private fun pick(uri: String, image: ByteArray = jpeg(8)): Map<*, *>? {
    shadowOf(app.contentResolver).registerInputStream(Uri.parse(uri), image.inputStream())
    answer = { Activity.RESULT_OK to Intent().setData(Uri.parse(uri)) }
    return call("pickPhotoAsync") as Map<*, *>?
  }

  /**
   * Height is three quarters of width, so jpeg(8) is 8×6 and jpeg(4000) is 4000×3000.
   */
  private fun jpeg(width: Int) = ByteArrayOutputStream().also {
    Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.RGB_565)
      .compress(Bitmap.CompressFormat.JPEG, 90, it)
  }.toByteArray()

  @Test
  fun pickWritesScaledJpegPreview() {
    val preview = pick("content://photos/1", jpeg(4000))!!
    // The test expects 4000×3000 scaled to a long side of 2048, so the height is 3000 × 2048 /
    // 4000 = 1536.
    assertEquals(listOf(2048, 1536), listOf(preview["width"], preview["height"]))
    assertEquals(0xFF.toByte(), File(Uri.parse(preview["uri"] as String).path!!).readBytes()[0])
  }

  @Test
  fun discardDeletesOnlyThePreviewsOwnUri() {
    val uri = pick("content://photos/2")!!["uri"] as String
    // A file of the same name in another folder must be left alone.
    call("discardPreviewAsync", "file:///tmp/${Uri.parse(uri).lastPathSegment}")
    assertEquals(1, previews)
    call("discardPreviewAsync", uri)
    assertEquals(0, previews)
  }

  @Test
  fun cancelledSecondOrFailedPickLeavesNothing() {
    // While the first pick waits on the activity, an overlapping pick must give null; the first
    // pick is then cancelled.
    answer = {
      assertNull(host.call("pickPhotoAsync"))
      Activity.RESULT_CANCELED to Intent(null, Uri.EMPTY)
    }
    assertNull(call("pickPhotoAsync"))
    assertThrows(Exception::class.java) { pick("file:///tmp/a.jpg") }
    assertThrows(Exception::class.java) { pick("content://photos/3", "no image".toByteArray()) }
    // Null rather than 0, because no cancelled or failed pick created the preview folder.
    assertNull(previews)
    assertEquals(6, pick("content://photos/4")!!["height"])
  }
}
