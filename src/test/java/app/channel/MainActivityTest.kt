/*
 * Robolectric tests that drive MainActivity's three channels the way Dart would, by calling each
 * stored handler directly and recording its replies in Answers. WeChat is played by WeChatApp,
 * while notifications and the main looper's clock come from Robolectric shadows. Each deferred
 * reply is checked twice: empty before the event that should answer it and filled after.
 */
package app.channel

import android.Manifest
import android.app.NotificationManager
import android.media.AudioTrack
import android.os.Looper
import com.dumiao.magicwords.magicwords.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

	/** Dart 端收到的回答：成功的值、"错误码:详情" 或 "notImplemented" */
	class Answers : MethodChannel.Result {
		val got = mutableListOf<Any?>()

		override fun success(result: Any?) {
			got += result
		}

		override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
			got += "$errorCode:$errorDetails"
		}

		override fun notImplemented() {
			got += "notImplemented"
		}
	}

	/**
	 * setup runs onCreate, whose configureFlutterEngine registers the channels before any test
	 * calls them.
	 */
	private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

	/**
	 * Looks up the handler under the channel name; the returned Answers also collects replies that
	 * arrive later.
	 */
	private fun call(channel: String, method: String, arguments: Map<String, Any?>? = null) = Answers().also {
		activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers.getValue(channel)!!
			.onMethodCall(MethodCall(method, arguments), it)
	}

	private fun login(state: String?, scope: String? = "snsapi_userinfo") =
		call("magicwords/wechat", "login", mapOf("scope" to scope, "state" to state))

	/**
	 * Default order fields; each given pair overrides its key, because Map plus pairs keeps the
	 * later value.
	 */
	private fun pay(vararg changed: Pair<String, String>) = call(
		"magicwords/wechat", "pay", mapOf(
			"appid" to "YOUR_WECHAT_APP_ID", "partnerid" to "1900000109", "prepayid" to "wx-prepay-1",
			"package" to "Sign=WXPay", "noncestr" to "nonce", "timestamp" to "1412000000", "sign" to "sign"
		) + changed
	)

	private fun playPcm(bytes: Int) = call("magicwords/pcm", "playPcm", mapOf("pcm" to ByteArray(bytes)))

	/**
	 * Advances the main looper's clock, running the Runnables posted to it that fall due.
	 */
	private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

	private val notifications get() = activity.getSystemService(NotificationManager::class.java)!!

	@After
	fun unpaid() {
		// WeChatApp is an object shared by all tests, so its flag is reset after each one.
		WeChatApp.paid = false
	}

	@Test
	fun startsWithItsThreeChannels() {
		for (channel in listOf("magicwords/wechat", "magicwords/badge", "magicwords/pcm")) {
			// Getting notImplemented on each name proves that all three handlers are registered.
			assertEquals(listOf("notImplemented"), call(channel, "unknown").got)
		}
	}

	@Test
	fun weChatLoginReturnsTheCode() {
		WeChatApp.install()
		val login = login("state-1")
		// Nothing yet: the Result waits in WeChatManager for WeChat's answer.
		assertEquals(emptyList<Any?>(), login.got)
		WeChatApp.answer()
		// WeChatApp builds the code from the request's state, so "state-1" gives "code-state-1".
		assertEquals(listOf("code-state-1"), login.got)
	}

	@Test
	fun weChatLoginRefusals() {
		assertEquals(listOf("WECHAT_NOT_INSTALLED:null"), login("state-1").got)
		WeChatApp.install()
		assertEquals(listOf("WECHAT_SCOPE_INVALID:snsapi_base"), login("state-1", "snsapi_base").got)
		assertEquals(listOf("WECHAT_STATE_INVALID:null"), login(" ").got)
		val waiting = login("state-1")
		// Refused while the first login waits; the first login stays pending.
		assertEquals(listOf("WECHAT_LOGIN_IN_PROGRESS:null"), login("state-2").got)
		// The answer returns a different state from the one that was sent.
		WeChatApp.answer("state-2")
		assertEquals(listOf("WECHAT_STATE_MISMATCH:null"), waiting.got)
	}

	@Test
	fun weChatPayIsUnpaidUntilPaid() {
		WeChatApp.install()
		val unpaid = pay()
		WeChatApp.answer()
		// The unpaid answer's errCode, -2, comes back as the details.
		assertEquals(listOf("WECHAT_PAY_FAILED:-2"), unpaid.got)
		WeChatApp.paid = true
		val paid = pay()
		WeChatApp.answer()
		assertEquals(listOf(null), paid.got)
	}

	@Test
	fun weChatPayRefusals() {
		assertEquals(listOf("WECHAT_PAY_APP_ID_MISMATCH:wx-other"), pay("appid" to "wx-other").got)
		// A blank field is refused, with its key as the details.
		assertEquals(listOf("WECHAT_PAY_ARGUMENT_MISSING:noncestr"), pay("noncestr" to " ").got)
	}

	@Test
	fun reviewBadgePostsAndClears() {
		// Granted so that the badge is posted rather than a permission request.
		shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
		assertEquals(listOf(null), call("magicwords/badge", "setReviewBadge", mapOf("count" to 3)).got)
		val posted = notifications.activeNotifications.single().notification
		assertEquals(3, posted.number)
		assertEquals("复习提醒", notifications.getNotificationChannel(posted.channelId).name)
		call("magicwords/badge", "setReviewBadge", mapOf("count" to 0))
		assertEquals(0, notifications.activeNotifications.size)
	}

	@Test
	fun reviewBadgeWithoutPermissionAsksForIt() {
		// Still answers null, but asks for the permission instead of posting.
		assertEquals(listOf(null), call("magicwords/badge", "setReviewBadge", mapOf("count" to 3)).got)
		val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
		assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.toList())
		assertEquals(0, notifications.activeNotifications.size)
	}

	@Test
	fun playPcmCompletesAfterTheClip() {
		val play = playPcm(32000)
		val track = activity.audioTrack!!
		// 32000 bytes end at exactly 1750 ms: nothing has arrived at 1749 ms, and "completed"
		// comes one millisecond later.
		idle(1749)
		assertEquals(emptyList<Any?>(), play.got)
		idle(1)
		assertEquals(listOf("completed"), play.got)
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
	}

	@Test
	fun playPcmIsReplacedStoppedOrRefused() {
		val first = playPcm(32000)
		idle(1000)
		val second = playPcm(32000)
		// Starting a clip answers the clip it replaces at once.
		assertEquals(listOf("replaced"), first.got)
		// The first clip's timeout passes without ending the second.
		idle(1000)
		assertEquals(emptyList<Any?>(), second.got)
		assertEquals(listOf(null), call("magicwords/pcm", "stopPcm").got)
		assertEquals(listOf("stopped"), second.got)
		assertEquals(listOf("EMPTY_PCM:null"), playPcm(0).got)
	}
}
