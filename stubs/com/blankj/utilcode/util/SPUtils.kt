// Stand-in for a utility library: SPUtils gives the library's shared preferences.
package com.blankj.utilcode.util

import android.content.Context
import android.content.SharedPreferences

class SPUtils(val sp: SharedPreferences) {
    companion object {
        /**
         * Makes a new instance on every call, unlike the library, which caches one per name.
         */
        fun getInstance() = SPUtils(Utils.getApp().getSharedPreferences("utils", Context.MODE_PRIVATE))
    }
}
