// Stand-in for the media player's playback position.
package timeline

class LoadTick(val positionUs: Long)
