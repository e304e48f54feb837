package io.sentry.config

import android.content.Context
import java.io.File

object a_2 {
    /** Copies the asset [path], a file or a folder with all that it holds, to [dst]. */
    fun b(context: Context, path: String, dst: File) {
        val children = context.assets.list(path)
        if (children.isNullOrEmpty()) {
            dst.parentFile?.mkdirs()
            context.assets.open(path).use { input -> dst.outputStream().use { input.copyTo(it) } }
        } else {
            dst.mkdirs()
            children.forEach { b(context, "$path/$it", File(dst, it)) }
        }
    }
}
