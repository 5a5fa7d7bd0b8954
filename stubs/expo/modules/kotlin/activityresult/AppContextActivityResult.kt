// Stand-in for expo-modules-core's activity result types.
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent

interface AppContextActivityResultContract<I, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

/**
 * launch here just runs the given lambda, with no Android activity result registry behind it as in
 * Expo.
 */
class AppContextActivityResultLauncher<I, O>(val launch: suspend (I) -> O)
