/*
 * Routes Flutter method-channel calls to one of three handlers picked by the constructor's type:
 * WeChat login and payment, a review-count notification badge, or 16 kHz mono 16-bit PCM playback.
 * Login and pay store the Flutter result in WeChatManager's shared pending fields while holding a
 * lock on WeChatManager, so only one of each can wait at a time; on a successful send the result
 * is left pending rather than answered here. PCM playback puts the new AudioTrack and its pending
 * result on the activity, and work posted to the activity's handler ends it later. A method name
 * that a handler doesn't know gets notImplemented.
 */
package app.channel

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dumiao.magicwords.magicwords.MainActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * type is fixed per instance: 0 selects WeChat, 1 selects the badge, and any other value selects
 * PCM playback.
 */
class ChannelCallHandler(val activity: MainActivity, val type: Int) : MethodChannel.MethodCallHandler {

	override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
		when (type) {
			0 -> handleWeChat(call, result)
			1 -> setReviewBadge(call, result)
			else -> handlePcm(call, result)
		}
	}

	/**
	 * 处理微信登录与微信支付请求
	 */
	private fun handleWeChat(call: MethodCall, result: MethodChannel.Result) {
		when (call.method) {
			"login" -> {
				val scope = call.argument<String>("scope")
				val state = call.argument<String>("state")
				// The lock makes the in-progress check and the setting of the pending fields one
				// step for every caller that also locks WeChatManager.
				synchronized(WeChatManager) {
					// 同一时间只允许一个登录请求等待授权
					if (WeChatManager.pendingLoginResult != null) {
						result.error("WECHAT_LOGIN_IN_PROGRESS", "已有微信登录请求正在等待授权", null)
						return
					}
					// A null scope is accepted, and the request is always sent with
					// snsapi_userinfo.
					if (scope != null && scope != "snsapi_userinfo") {
						result.error(
							"WECHAT_SCOPE_INVALID",
							"微信移动应用登录 scope 只能使用 snsapi_userinfo",
							scope
						)
						return
					}
					val api = WeChatManager.api(activity)
					if (!api.isWXAppInstalled()) {
						result.error("WECHAT_NOT_INSTALLED", "当前手机未安装微信，无法进行微信登录", null)
						return
					}
					// A null state becomes an empty string, surrounding whitespace is trimmed, and
					// the result must pass statePattern before it is sent.
					val safeState = state?.trim() ?: ""
					if (!WeChatManager.statePattern.matches(safeState)) {
						result.error("WECHAT_STATE_INVALID", "微信登录请求状态无效，请重新登录", null)
						return
					}
					val req = SendAuth.Req()
					req.scope = "snsapi_userinfo"
					req.state = safeState
					// Both pending fields are set before sendReq, so the result and expected state
					// are already stored when the request goes out.
					WeChatManager.pendingLoginResult = result
					WeChatManager.pendingLoginState = safeState
					// If the send fails, both fields are cleared so later logins are not blocked.
					// The inner lock is re-entrant on the same object.
					if (!api.sendReq(req)) {
						synchronized(WeChatManager) {
							WeChatManager.pendingLoginResult = null
							WeChatManager.pendingLoginState = null
						}
						result.error(
							"WECHAT_SEND_FAILED",
							"无法拉起微信授权，请检查 AppID、包名和应用签名",
							null
						)
					}
				}
			}

			"pay" -> {
				val appId = call.argument<String>("appid")
				val partnerId = call.argument<String>("partnerid")
				val prepayId = call.argument<String>("prepayid")
				val packageValue = call.argument<String>("package")
				val nonceStr = call.argument<String>("noncestr")
				val timeStamp = call.argument<String>("timestamp")
				val sign = call.argument<String>("sign")
				synchronized(WeChatManager) {
					// 同一时间只允许一个支付请求
					if (WeChatManager.pendingPayResult != null) {
						result.error("WECHAT_PAY_IN_PROGRESS", "已有微信支付请求正在处理中", null)
						return
					}
					// The order's appid must equal the same literal that is written into req.appId
					// below.
					if (appId != "YOUR_WECHAT_APP_ID") {
						result.error("WECHAT_PAY_APP_ID_MISMATCH", "支付订单的 AppID 与当前应用不一致", appId)
						return
					}
					// 找出第一个为空或空白的支付参数
					val missingKey = mapOf(
						"partnerid" to partnerId,
						"prepayid" to prepayId,
						"package" to packageValue,
						"noncestr" to nonceStr,
						"timestamp" to timeStamp,
						"sign" to sign
					).entries.firstOrNull { it.value.isNullOrBlank() }?.key
					// The first blank entry in map order is reported. For example, if both
					// prepayid and sign are blank, the error names "prepayid".
					if (missingKey != null) {
						result.error("WECHAT_PAY_ARGUMENT_MISSING", "微信支付参数缺失：$missingKey", missingKey)
						return
					}
					val api = WeChatManager.api(activity)
					if (!api.isWXAppInstalled()) {
						result.error("WECHAT_NOT_INSTALLED", "当前手机未安装微信，无法进行微信支付", null)
						return
					}
					val req = PayReq()
					req.appId = "YOUR_WECHAT_APP_ID"
					req.partnerId = partnerId
					req.prepayId = prepayId
					req.packageValue = packageValue
					req.nonceStr = nonceStr
					req.timeStamp = timeStamp
					req.sign = sign
					// The SDK's own format check runs after the presence check, so a non-blank but
					// malformed value is reported here.
					if (!req.checkArgs()) {
						result.error("WECHAT_PAY_ARGUMENT_INVALID", "微信支付参数格式不正确", null)
						return
					}
					// The same pending pattern as login: on a successful send the result stays
					// pending, and on failure it is cleared before the error.
					WeChatManager.pendingPayResult = result
					if (!api.sendReq(req)) {
						synchronized(WeChatManager) {
							WeChatManager.pendingPayResult = null
						}
						result.error(
							"WECHAT_PAY_SEND_FAILED",
							"无法拉起微信支付，请检查商户号、AppID、包名和应用签名",
							null
						)
					}
				}
			}

			else -> result.notImplemented()
		}
	}

	/**
	 * 设置并展示指定数量的角标
	 */
	private fun setReviewBadge(call: MethodCall, result: MethodChannel.Result) {
		if (call.method != "setReviewBadge"){
			result.notImplemented()
			return
		}
		// A missing count is treated as 0, and negative counts are clamped to 0. For example, -3
		// clears the badge.
		val count = call.argument<Int>("count") ?: 0
		val safeCount = if (count < 0) 0 else count

		NotificationManagerCompat.from(activity).apply {
			if (safeCount <= 0) {
				// 清除通知即表示移除角标
				cancel(null, activity.reviewBadgeNotificationId)
				// return@apply leaves only the apply block, so result.success still runs after the
				// cancel.
				return@apply
			}

			// 角标通道
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				val manager = activity
					.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
				// The channel is created only when it is absent, so later calls reuse it.
				if (manager.getNotificationChannel(activity.reviewBadgeChannelId) == null) {
					val channel = NotificationChannel(
						activity.reviewBadgeChannelId,
						"复习提醒",
						NotificationManager.IMPORTANCE_LOW
					).apply {
						setShowBadge(true)
						enableVibration(false)
					}
					manager.createNotificationChannel(channel)
				}
			}

			// 发布角标
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED
			) {
				// Android 13+ 弹窗请求权限，然后结束
				activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7107)
				// When permission is missing, nothing is posted, but the method call still reports
				// success.
				return@apply
			}

			// 将 setNumber 数量当做角标数字来展示
			val launchIntent = Intent(activity, MainActivity::class.java).apply {
				action = Intent.ACTION_MAIN
				addCategory(Intent.CATEGORY_LAUNCHER)
				// SINGLE_TOP with CLEAR_TOP makes a tap bring back an existing MainActivity
				// instead of stacking a new one.
				flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
			}
			// With request code 0 and FLAG_UPDATE_CURRENT, every call reuses one PendingIntent.
			// FLAG_IMMUTABLE is required on Android 12 and later.
			val launchPendingIntent = PendingIntent.getActivity(
				activity,
				0,
				launchIntent,
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
			)
			val notification = NotificationCompat.Builder(activity, activity.reviewBadgeChannelId)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle("待复习")
				.setContentText("你有 $safeCount 个待复习内容")
				.setContentIntent(launchPendingIntent)
				.setNumber(safeCount)
				.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
				.setOngoing(false)
				.setAutoCancel(false)
				.setShowWhen(false)
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.build()

			// The tag (null) and id match the cancel call, so each post replaces the earlier badge
			// count.
			notify(null, activity.reviewBadgeNotificationId, notification)
		}
		result.success(null)
	}

	private fun handlePcm(call: MethodCall, result: MethodChannel.Result) {
		when (call.method) {
			"playPcm" -> {
				val pcm = call.argument<ByteArray>("pcm")
				if (pcm == null || pcm.isEmpty()) {
					result.error("EMPTY_PCM", "录音数据为空", null)
					return
				}

				// 停止当前播放
				activity.stopPlayback("replaced")

				// getMinBufferSize returns a negative error code when it fails, which the next
				// check rejects.
				val minBuffer = AudioTrack.getMinBufferSize(
					16000,
					AudioFormat.CHANNEL_OUT_MONO, // 单声道输出
					AudioFormat.ENCODING_PCM_16BIT
				)

				// 检测最小缓冲区是否符合要求
				if (minBuffer <= 0) {
					result.error("AUDIO_TRACK_CONFIG", "无法创建录音播放器", minBuffer)
					return
				}

				try {
					// 创建新的播放器
					val newTrack = AudioTrack.Builder()
						.setAudioAttributes(
							AudioAttributes.Builder()
								.setUsage(AudioAttributes.USAGE_MEDIA)
								.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
								.build()
						)
						.setAudioFormat(
							AudioFormat.Builder()
								.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
								.setSampleRate(16000)
								.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
								.build()
						)
						.setTransferMode(AudioTrack.MODE_STREAM)
						.setBufferSizeInBytes(minBuffer)
						.build()

					// A track that failed to initialize is released right away, and it is never
					// stored on the activity.
					if (newTrack.state != AudioTrack.STATE_INITIALIZED) {
						newTrack.release()
						result.error("AUDIO_TRACK_INIT", "录音播放器初始化失败", null)
						return
					}

					// The track and result are stored on the activity so that stopPlayback and the
					// listener can reach them.
					activity.audioTrack = newTrack
					activity.pendingPcmResult = result
					// The marker is counted in frames, and each mono 16-bit frame is 2 bytes. For
					// example, 32000 bytes gives a marker at 16000 frames, and maxOf keeps a
					// 1-byte buffer from giving 0.
					newTrack.setNotificationMarkerPosition(
						maxOf(1, pcm.size / 2)
					)
					newTrack
						.setPlaybackPositionUpdateListener(
							PlaybackListener(activity),
							activity.handler
						)
					newTrack.play()

					// 在后台线程写入 PCM 数据
					Thread({
						// In stream mode this write blocks until the data is queued, so it runs
						// off the calling thread.
						newTrack.write(pcm, 0, pcm.size)
					}, "MagicWordsRecordingPlayer")
						.start()

					// The delay is the audio length plus 750 ms. For example, 32000 bytes is 16000
					// frames, which is 1000 ms at 16 kHz, so StopTrackTask runs after 1750 ms.
					val delayMillis =
						pcm.size / 2 * 1000L / 16000 + 750L
					activity.handler.postDelayed(
						StopTrackTask(activity, newTrack, 0),
						delayMillis
					)
				} catch (error: Exception) {
					// The pending result is cleared only if it still belongs to this call, then
					// playback is stopped and the error is reported.
					if (activity.pendingPcmResult === result) {
						activity.pendingPcmResult = null
					}
					activity.stopPlayback("failed")
					result.error("AUDIO_TRACK_ERROR", error.message, null)
				}
			}

			"stopPcm" -> {
				// Stopping always reports success, even when nothing is playing.
				activity.stopPlayback("stopped")
				result.success(null)
			}

			else -> result.notImplemented()
		}
	}

}
