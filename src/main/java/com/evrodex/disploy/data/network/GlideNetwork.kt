package com.evrodex.disploy.data.network

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import java.io.InputStream

/**
 * Glide fetches its images through the app's OkHttp client ([NetworkClient.mediaOkHttpClient]:
 * the shared pool, without the body logging that would buffer whole images). Called before each
 * image load; only the first call registers.
 */
object GlideNetwork {
    @Volatile
    private var registered = false

    fun ensureRegistered(context: Context) {
        if (registered) return
        synchronized(this) {
            if (registered) return
            Glide.get(context.applicationContext).registry.replace(
                GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(NetworkClient.mediaOkHttpClient)
            )
            registered = true
        }
    }
}
