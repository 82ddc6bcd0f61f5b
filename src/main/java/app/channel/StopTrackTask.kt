/*
 * A timeout for one track: stopPlayback nulls audioTrack, so whichever of this task and the marker
 * listener fires first ends playback, and the other finds no match.
 */
package app.channel

import android.media.AudioTrack
import com.dumiao.magicwords.magicwords.MainActivity

/**
 * 结尾标记没有到来时，在录音时长之后结束播放
 */
class StopTrackTask(val activity: MainActivity, val track: AudioTrack, val type: Int) : Runnable {

	// Like ChannelCallHandler's, the type is fixed at construction; 0, the only one posted, is
	// the playback timeout.
	override fun run() {
		// A task whose track was replaced or stopped does nothing.
		if (track === activity.audioTrack) {
			activity.stopPlayback("completed")
		}
	}
}
