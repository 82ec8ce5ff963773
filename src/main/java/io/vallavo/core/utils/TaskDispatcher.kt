/*
 * Interface for posting, delaying and cancelling tasks given as lambdas.
 */
package io.vallavo.core.utils

interface TaskDispatcher {
  fun post(task: () -> Unit)
  fun postDelayed(task: () -> Unit, delay: Int)
  fun cancel(task: () -> Unit)
}
