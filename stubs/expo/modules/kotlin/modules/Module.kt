// Stand-in for the Expo host: loads a module, calls its functions and plays the picker activity.
package expo.modules.kotlin.modules

import android.content.Context
import android.content.Intent
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): AppContext
}

fun Module.ModuleDefinition(block: AppContext.() -> Unit) = appContext.apply(block)

class AsyncFunctionBuilder(val name: String, val host: AppContext)

class AppContext(val reactContext: Context, val activity: suspend (Intent) -> Pair<Int, Intent?>) {
  val cacheDirectory get() = reactContext.cacheDir
  val functions = mutableMapOf<String, suspend (Any?) -> Any?>()

  fun load(module: Module) = module.also { it.appContext = this }.definition()

  suspend fun call(name: String, argument: Any? = null) = functions.getValue(name)(argument)

  // The name is dropped here; Expo keeps it as the module's name.
  fun Name(name: String) {}

  fun RegisterActivityContracts(body: AppContext.() -> Unit) = body()

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(name, this)

  fun <R> AsyncFunction(name: String, body: (String) -> R) = functions.set(name) { body(it as String) }

  // fallback never runs here; Expo calls it for results that arrive after the activity was
  // recreated.
  fun <I, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>,
    fallback: (I, O) -> Unit,
  ) = AppContextActivityResultLauncher<I, O> { input ->
    val (resultCode, data) = activity(contract.createIntent(reactContext, input))
    contract.parseResult(input, resultCode, data)
  }
}
