/*
 * For requests made with code IMGTEST, asks the CommonWebViewActivity to refresh its share image
 * when the reply is shorter than 32 bytes or when the request fails; other request codes are
 * ignored.
 */
package com.evrovan.zhongyibang.callback;

import com.evrovan.zhongyibang.activities.CommonWebViewActivity;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;

public class TestImgCallBack implements AsyncNetWorkTask.Callback {

	private CommonWebViewActivity activity;
	public static final int IMGTEST = 1;
	
	public TestImgCallBack(CommonWebViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onSuccess(byte[] data, int requestcode) {
		if (requestcode == IMGTEST) {
			// 返回数据少于32个字节时刷新分享图片
			if (data.length < 32)  {
				activity.refreshShareImgCallback();
			}
		}
	}

	@Override
	public void onFailure(Throwable ex, int requestcode) {
		if (requestcode == IMGTEST) {
			// 请求失败时同样刷新分享图片
			activity.refreshShareImgCallback();
		}
	}
	

}
