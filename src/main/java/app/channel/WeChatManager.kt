/*
 * Keeps at most one login Result and one payment Result waiting for WeChat, and answers each when
 * the SDK passes a response to onResp. Each slot is read and cleared under the object's lock, so a
 * response is used once, and a response that finds its slot empty is dropped.
 */
package app.channel

import android.content.Context
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.plugin.common.MethodChannel

/**
 * 保存等待微信回调的登录与支付结果，并用微信的回调回复它们
 */
object WeChatManager : IWXAPIEventHandler {

	var pendingLoginResult: MethodChannel.Result? = null

	/**
	 * The state sent with the pending login; it is cleared together with pendingLoginResult and
	 * compared with the state WeChat returns.
	 */
	var pendingLoginState: String? = null

	var pendingPayResult: MethodChannel.Result? = null

	/** 登录 state：1 到 128 个字母、数字、下划线或连字符 */
	val statePattern = Regex("[A-Za-z0-9_-]{1,128}")

	/**
	 * 为给定的 context 创建并注册微信 API
	 */
	fun api(context: Context): IWXAPI {
		// Made anew each time, so that no old context is kept.
		val api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
		api.registerApp("YOUR_WECHAT_APP_ID")
		return api
	}

	override fun onReq(req: BaseReq) {}

	override fun onResp(resp: BaseResp) {
		when (resp) {
			is SendAuth.Resp -> {
				val result: MethodChannel.Result
				val state: String?
				synchronized(this) {
					// An answer with nothing waiting is ignored.
					result = pendingLoginResult ?: return
					state = pendingLoginState
					pendingLoginResult = null
					pendingLoginState = null
				}
				when {
					// Failure is checked first, so a cancelled login reports its errCode even when
					// its state also differs.
					resp.errCode != BaseResp.ErrCode.ERR_OK ->
						result.error("WECHAT_LOGIN_FAILED", "微信登录失败或已取消", resp.errCode)
					// Compared by value: a login sent with "state-1" but answered with "state-2"
					// gets the mismatch error, as the tests show.
					resp.state != state ->
						result.error("WECHAT_STATE_MISMATCH", "微信登录状态不一致，请重新登录", null)
					else -> result.success(resp.code)
				}
			}

			is PayResp -> {
				val result: MethodChannel.Result
				synchronized(this) {
					result = pendingPayResult ?: return
					pendingPayResult = null
				}
				if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
					result.success(null)
				} else {
					result.error("WECHAT_PAY_FAILED", "微信支付失败或已取消", resp.errCode)
				}
			}
		}
	}
}
