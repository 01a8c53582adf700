/*
 * Receives the result the WeChat app sends back after a share. onCreate builds the API from the
 * "WeixinShare_APP_ID" manifest metadata and passes the launching intent to handleIntent, which
 * calls onResp or onReq. Responses are forwarded to the share controller, and then the activity
 * closes.
 */
package wwk.read.it.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import wwk.common.util.SysUtil;
import wwk.read.it.share.ShareController;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private IWXAPI api;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, SysUtil.getApplicationMetaData(this,"WeixinShare_APP_ID"), false);
        api.handleIntent(getIntent(), this);
    }
    
    @Override
    public void onResp(BaseResp resp) {
    	ShareController.getInstance(this).getWeixinShareController().onResp(resp);
    	finish();
    }
    
	@Override
	public void onReq(BaseReq req) {
	}
}
