package app.ui

import android.os.Looper

/**
 * 메인 스레드를 여부를 손쉽게 확인할 수 있도록 하는 헬퍼 클래스.
 */
internal object MainThreadChecker {
  /**
   * Compares the current thread with the main looper's thread.
   */
  fun isOnMainThread(): Boolean {
    return Thread.currentThread() == Looper.getMainLooper().thread
  }
}
