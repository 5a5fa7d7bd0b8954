// Stand-in for expo-modules-core's Coroutine: a suspending async function.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder

infix fun <R> AsyncFunctionBuilder.Coroutine(body: suspend () -> R) = host.functions.set(name) { body() }
