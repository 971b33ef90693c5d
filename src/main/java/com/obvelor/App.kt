package com.obvelor

import android.app.Application
import com.obvelor.host.YouTube

class App : Application() {
    /**
     * onCreate returns without waiting for YouTube.init, and nothing here joins that thread.
     */
    override fun onCreate() {
        super.onCreate()
        // Initialise the YouTube client in the background.
        Thread { YouTube.init() }.start()
    }
}
