/*
 * Sends a GET_CONTENT intent for any image type and reads back the chosen data URI; the Boolean
 * input plays no part in either step.
 */
package app.meldavio.profilephoto

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.activityresult.AppContextActivityResultContract

/** Asks the system for one image; gives the picked URI, or null for a cancelled pick. */
class ProfilePhotoContract : AppContextActivityResultContract<Boolean, Uri?> {
  override fun createIntent(context: Context, input: Boolean) =
    Intent(Intent.ACTION_GET_CONTENT).setType("image/*")

  /**
   * Any code other than RESULT_OK gives null even when data is present, and RESULT_OK without data
   * also gives null.
   */
  override fun parseResult(input: Boolean, resultCode: Int, intent: Intent?) =
    intent?.data.takeIf { resultCode == Activity.RESULT_OK }
}
