// Stand-in for a utility library: Utils holds the Application that the app hands it.
package com.blankj.utilcode.util

import android.app.Application

object Utils {
    private lateinit var app: Application

    fun init(app: Application) {
        this.app = app
    }

    /**
     * Throws here if init was never called, unlike the library, which looks the Application up by
     * reflection.
     */
    fun getApp(): Application = app
}
