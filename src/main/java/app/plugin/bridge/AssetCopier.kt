/*
 * Copies bundled assets to disk by recursion: each folder is made under dst with the same names,
 * and each file is streamed after its parent folders are made.
 */
package app.plugin.bridge

import android.content.Context
import java.io.File

object AssetCopier {
    /** Copies the asset [path], a file or a folder with all that it holds, to [dst]. */
    fun copy(context: Context, path: String, dst: File) {
        val children = context.assets.list(path)
        // An asset file lists no children, so a null or empty listing is taken as a file.
        if (children.isNullOrEmpty()) {
            dst.parentFile?.mkdirs()
            context.assets.open(path).use { input -> dst.outputStream().use { input.copyTo(it) } }
        } else {
            dst.mkdirs()
            children.forEach { copy(context, "$path/$it", File(dst, it)) }
        }
    }
}
