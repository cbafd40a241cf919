/*
 * On dispose, removes pending posts of the refresh runnable, ending its self-reposting loop.
 */
package com.mirivo.gpslogger

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult

class RefreshCallbackDisposable(
    private val handler: Handler,
    private val refreshState: RefreshStateRunnable
) : DisposableEffectResult {
    override fun dispose() = handler.removeCallbacks(refreshState)
}
