/*
 * Contract for building content: set extras, flags and a URI, then buildContent returns a payload
 * wrapping the platform result.
 */
package content

import android.net.Uri
import android.os.Bundle
import app.bridge.PlatformWrapper

interface ContentBuilder {
    fun buildContent(): ContentPayload
    fun setExtras(extras: Bundle?)
    fun setFlags(i: Int)
    fun setUri(uri: Uri?)
}

/** Built content; the wrapper holds the platform's ContentInfo. */
class ContentPayload(val wrapper: PlatformWrapper)
