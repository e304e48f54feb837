/*
 * Forwards to the platform ContentInfo.Builder: newBuilder starts one from a clip and a source,
 * and each setter changes the given builder in place for a later build().
 */
package app.bridge

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo

object ContentInfoApi {
    fun newBuilder(clip: ClipData, source: Int) = ContentInfo.Builder(clip, source)

    fun setExtras(builder: ContentInfo.Builder, extras: Bundle?) {
        builder.setExtras(extras)
    }

    fun setFlags(builder: ContentInfo.Builder, flags: Int) {
        builder.setFlags(flags)
    }

    fun setLinkUri(builder: ContentInfo.Builder, uri: Uri?) {
        builder.setLinkUri(uri)
    }
}
