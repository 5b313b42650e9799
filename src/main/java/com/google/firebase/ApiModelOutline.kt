/*
 * Static factory methods pass their arguments straight to the constructors of a notification
 * channel, a tracing config builder and a delegate-last class loader, which Java callers can reach
 * as plain static calls.
 */
package com.google.firebase

import android.app.NotificationChannel
import android.webkit.TracingConfig
import dalvik.system.DelegateLastClassLoader

/**
 * Outlined constructor calls for platform APIs that only exist on newer API levels.
 */
class ApiModelOutline {

    companion object {
        @JvmStatic
        fun createNotificationChannel(channelId: String?, name: CharSequence?, importance: Int): NotificationChannel =
            NotificationChannel(channelId, name, importance)

        @JvmStatic
        fun newTracingConfigBuilder(): TracingConfig.Builder {
            // Each call returns a new builder, so callers never share builder state.
            return TracingConfig.Builder()
        }

        @JvmStatic
        fun newDelegateLastClassLoader(dexPath: String?, parent: ClassLoader?): DelegateLastClassLoader {
            // The nullable path and parent reach the constructor unchanged.
            return DelegateLastClassLoader(dexPath, parent)
        }

        @JvmStatic
        fun ensureInitialized() {
            // Intentionally empty.
        }
    }
}
