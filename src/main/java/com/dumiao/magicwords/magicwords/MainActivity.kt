/*
 * Registers the three Flutter channels, each with a ChannelCallHandler told apart by its number,
 * and holds the PCM playback state it shares with PlaybackListener and StopTrackTask. Every
 * playback ends in stopPlayback.
 */
package com.dumiao.magicwords.magicwords

import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import app.channel.ChannelCallHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

	val handler = Handler(Looper.getMainLooper())

	/** 正在播放的录音，空闲时为 null */
	var audioTrack: AudioTrack? = null

	/** 等待播放结束的 playPcm 结果，空闲时为 null */
	var pendingPcmResult: MethodChannel.Result? = null

	val reviewBadgeChannelId = "review_badge"

	val reviewBadgeNotificationId = 7108

	override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
		super.configureFlutterEngine(flutterEngine)
		val messenger = flutterEngine.dartExecutor.binaryMessenger
		MethodChannel(messenger, "magicwords/wechat").setMethodCallHandler(ChannelCallHandler(this, 0))
		MethodChannel(messenger, "magicwords/badge").setMethodCallHandler(ChannelCallHandler(this, 1))
		MethodChannel(messenger, "magicwords/pcm").setMethodCallHandler(ChannelCallHandler(this, 2))
	}

	/**
	 * 结束当前播放，并以该状态回复等待中的 playPcm
	 */
	fun stopPlayback(status: String) {
		// Releasing and nulling the track makes any later marker or timeout callback for it fail
		// its identity check.
		audioTrack?.release()
		audioTrack = null
		// Read and cleared before answering, so a second stopPlayback answers nothing.
		val result = pendingPcmResult
		pendingPcmResult = null
		result?.success(status)
	}
}
