/*
 * Receives WeChat's callback intent, forwards an authorization result as a local broadcast, then
 * closes itself.
 */
package com.talvifen.doorapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.talvifen.doorapp.R;
import com.tencent.mm.opensdk.modelbase.*;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.*;

// 微信回调：授权结果以本地广播 ACTION_WEIXIN_LOGIN 送出(weChatCode，失败或取消为空)
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// handleIntent dispatches to onReq or onResp, which finish the activity. When it rejects
		// the intent, the activity finishes here instead.
		if (!WXAPIFactory.createWXAPI(this, getString(R.string.wechat_app_id), true).handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		String code = "";
		// Only a successful authorization response carries a code, so errors, cancels and other
		// response types send an empty string.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
			code = ((SendAuth.Resp) resp).code;
		}
		Intent intent = new Intent("com.xinghewan.community.ACTION_WEIXIN_LOGIN");
		intent.putExtra("weChatCode", code);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}
}
