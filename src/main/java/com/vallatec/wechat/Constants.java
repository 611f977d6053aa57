/*
 * Holds the merchant number, API key and app ID as string constants; only APP_ID is read by the
 * bridge.
 */
package com.vallatec.wechat;

public class Constants {

	// 微信支付分配的商户号
	public static final String MCH_ID = "YOUR_MCH_ID";

	// 微信支付申请好后的API密钥 
	public static final String API_KEY = "YOUR_API_KEY";
	
	// 微信开放平台和商户约定的密钥
	public static final String APP_ID = "YOUR_APP_ID";
}
