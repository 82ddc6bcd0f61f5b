package com.dumiao.magicwords.magicwords.wxapi

/**
 * 微信支付回调入口，与登录回调入口相同
 */
class WXPayEntryActivity : WXEntryActivity()
