/*
 * Makes an upload end exactly once, either through finish() or through a fallback timer, with both
 * sides checking the shared finished flag. Only the first of them to run takes effect.
 */
package uts.sdk.modules.lizhaoChooseFile

import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import kotlin.properties.Delegates

open class UploadLifecycleGuard (
) {
  open var finished: Boolean by Delegates.notNull<Boolean>();
  open lateinit var timerId: Number;

  init {
    this.finished = false;
    this.timerId = 0;
  }

  open fun arm(timeoutMs: Number, onTimeout: () -> Unit) {
    // A timeout of zero or less falls back to the default, and the buffer is always added on top.
    val effectiveTimeout = if (timeoutMs > 0) timeoutMs else UPLOAD_CALLBACK_TIMEOUT_FALLBACK_MS;
    val fallbackDelay = (effectiveTimeout + UPLOAD_CALLBACK_TIMEOUT_BUFFER_MS).toInt();
    this.timerId = setTimeout(fun() {
        if (this.finished) {
          return;
        };
        this.finished = true;
        onTimeout();
      }, fallbackDelay);
  }

  open fun finish(): Boolean {
    if (this.finished) {
      return false;
    }
    this.finished = true;
    // A timerId of 0 means no timer is pending, so finish() before arm() only sets the flag, and a
    // timer armed later returns without acting.
    if (!numberEquals(this.timerId, 0)) {
      clearTimeout(this.timerId);
      this.timerId = 0;
    }
    return true;
  }
}
