// Stand-in for a utility library: m_2 gives the library's shared preferences.
package com.google.android.gms.internal.auth

import android.content.Context
import android.content.SharedPreferences

class m_2(val a: SharedPreferences) {
    companion object {
        fun q() = m_2(h.i().getSharedPreferences("utils", Context.MODE_PRIVATE))
    }
}
