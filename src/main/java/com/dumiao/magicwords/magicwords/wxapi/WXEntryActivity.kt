/*
 * Open so that WXPayEntryActivity reuses it; each intent gets a fresh API bound to this activity,
 * with WeChatManager as the handler.
 */
package com.dumiao.magicwords.magicwords.wxapi

import android.app.Activity
import android.os.Bundle
import app.channel.WeChatManager

/**
 * 微信登录回调入口：把微信的回调交给 WeChatManager 后关闭
 */
open class WXEntryActivity : Activity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		WeChatManager.api(this).handleIntent(intent, WeChatManager)
		finish()
	}
}
