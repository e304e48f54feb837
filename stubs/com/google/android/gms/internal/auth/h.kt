// Stand-in for a utility library: h holds the app Context that the app hands it.
package com.google.android.gms.internal.auth

import android.content.Context

object h {
    lateinit var context: Context

    fun i(): Context = context
}
