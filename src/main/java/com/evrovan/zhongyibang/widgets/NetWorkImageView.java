/*
 * Image view that fetches its picture from a URL with a background GET task, decodes the bytes and
 * shows them. An optional callback may swap the bitmap before display, and it is told when a load
 * fails. Each setUrl marks any earlier task stopped before starting its own.
 */
package com.evrovan.zhongyibang.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evrovan.zhongyibang.async.AsyncNetWorkTask;

/**
 * 从网络加载图片的ImageView
 */
public class NetWorkImageView extends ImageView {
	private Callback callback;
	private AsyncNetWorkTask task;

	public interface Callback {
		/**
		 * 返回要显示的图片
		 */
		public Bitmap onLoadImageFinished(Bitmap bitmap);

		public void onLoadImageFailed();
	}

	public NetWorkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setUrl(String url) {
		if (task != null) {
			task.setStopped(true);
		}
		task = new AsyncNetWorkTask(new AsyncNetWorkTask.Callback() {

			@Override
			public void onSuccess(byte[] data, int requestcode) {
				// A body that does not decode counts as a failure, so the callback hears of it and
				// the current image stays.
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap == null) {
					onFailure(null, requestcode);
					return;
				}
				if (callback != null) {
					bitmap = callback.onLoadImageFinished(bitmap);
				}
				setImageBitmap(bitmap);
			}

			@Override
			public void onFailure(Throwable e, int requestcode) {
				if (callback != null) {
					callback.onLoadImageFailed();
				}
			}
		}, url, AsyncNetWorkTask.GET);
		task.execute();
	}
}
