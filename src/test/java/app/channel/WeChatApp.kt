// Stand-in for the WeChat app, among the tests only: WeChat login and pay are sign-in and billing
// services and are not rebuilt. It installs com.tencent.mm in Robolectric's package manager and
// answers the request that the SDK started as WeChat does; a payment is unpaid unless a test
// sets paid.
package app.channel

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object WeChatApp {

	/**
	 * Read by answer: true gives the payment errCode 0, and false gives -2.
	 */
	var paid = false

	@Suppress("DEPRECATION")
	fun install() {
		// Reads the signature the SDK holds, by reflection, so that the installed package carries
		// it.
		val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
			.getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
		val info = PackageInfo()
		info.packageName = "com.tencent.mm"
		info.signatures = arrayOf(Signature(signature))
		info.applicationInfo = ApplicationInfo()
		info.applicationInfo!!.packageName = "com.tencent.mm"
		info.applicationInfo!!.metaData = Bundle().apply {
			putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI")
		}
		// Puts the package in Robolectric's package manager, so the SDK finds WeChat installed.
		shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
	}

	/** 像微信一样回答 SDK 拉起的请求；state 为空时原样带回请求的 state */
	fun answer(state: String? = null) {
		val app = RuntimeEnvironment.getApplication()
		// The intent the SDK started for the request; this throws if nothing was started.
		val request = shadowOf(app).nextStartedActivity.extras!!
		val bundle = Bundle()
		// The command type in the request tells a payment from a login.
		val entry = if (request.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_PAY_BY_WX) {
			PayResp().apply { errCode = if (paid) 0 else -2 }.toBundle(bundle)
			".wxapi.WXPayEntryActivity"
		} else {
			val req = SendAuth.Req(request)
			val resp = SendAuth.Resp()
			// Derived from the request so that tests can check it: state "state-1" gives
			// "code-state-1".
			resp.code = "code-" + req.state
			// A given state, such as "state-2", replaces the echoed one to force a mismatch.
			resp.state = state ?: req.state
			resp.toBundle(bundle)
			".wxapi.WXEntryActivity"
		}
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
		val args = MMessageActV2.Args()
		args.targetPkgName = app.packageName
		// Aims at the app's own wxapi entry activity for this kind of answer.
		args.targetClassName = app.packageName + entry
		args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID"
		args.bundle = bundle
		MMessageActV2.send(app, args)
		// Reads back the intent that send started and builds that activity, so its onCreate
		// answers the waiting Result before answer returns.
		val sent = shadowOf(app).nextStartedActivity
		Robolectric.buildActivity(Class.forName(sent.component!!.className).asSubclass(Activity::class.java), sent).setup()
	}
}
