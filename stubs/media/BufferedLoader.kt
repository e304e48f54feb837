// Stand-in for the media player's loader interface. Long.MIN_VALUE means nothing pending.
package media

import timeline.LoadTick

interface BufferedLoader {
    fun reevaluate(positionUs: Long)
    fun isLoading(): Boolean
    fun nextWakeTime(): Long
    fun nextEventTime(): Long
    fun processUntil(diffWall: LoadTick): Boolean
}
