/*
 * Lets Unity start WeChat payments through one shared instance. CheckPay checks the installed
 * WeChat against the configured app ID. StartPay builds a fresh API for the caller's app ID, then
 * fills a PayReq from the order fields and sends it.
 */
package com.vallatec.wechat;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

public class WechatPayBridge  {
	private IWXAPI api;
	PayReq req;
	static WechatPayBridge sWechatPayBridge = null;
	
	private static String sReceiverName;

	public WechatPayBridge(){
		sWechatPayBridge = this;
	}
	public static WechatPayBridge Current(String receiver){
		// Only the first call stores the receiver name, and later calls ignore their argument.
		if (sWechatPayBridge == null) 
		{
			sReceiverName = receiver;
			sWechatPayBridge = new WechatPayBridge();
		}
		return sWechatPayBridge;
	}
	//アプリチェック
	public boolean CheckPay(){
		api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity,Constants.APP_ID);
		return api.isWXAppSupportAPI();
	}
	//支払い開始
	public void StartPay(String appid, String partnerid, String prepayid, String packageName, String noncestr, String timestamp, String sign){
		api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity,appid);
		req = new PayReq();
		req.appId = appid;
		req.partnerId = partnerid;
		req.prepayId = prepayid;
		req.packageValue = packageName;
		req.nonceStr = noncestr;
		req.timeStamp = timestamp;
		req.sign = sign;
		api.registerApp(appid);
		api.sendReq(req);
	}
}
