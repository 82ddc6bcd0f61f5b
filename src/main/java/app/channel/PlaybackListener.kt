/*
 * Ends playback once the track reaches its notification marker, answering the waiting playPcm with
 * "completed" through MainActivity.stopPlayback; periodic notifications do nothing.
 */
package app.channel

import android.media.AudioTrack
import com.dumiao.magicwords.magicwords.MainActivity

/**
 * 录音播放到结尾标记时结束播放
 */
class PlaybackListener(val activity: MainActivity) : AudioTrack.OnPlaybackPositionUpdateListener {

	override fun onMarkerReached(track: AudioTrack) {
		// A marker from a track that was replaced or stopped is ignored.
		if (track === activity.audioTrack) {
			activity.stopPlayback("completed")
		}
	}

	override fun onPeriodicNotification(track: AudioTrack) {}
}
