/*
 * Downloads an update package with HTTP GET in the background into one fixed file on external
 * storage, then asks the system to open it as an Android package. doInBackground returns that File
 * on HTTP 200 and null on any other path. onPostExecute starts the installer only for a non-null
 * result, using the activity given to the constructor. The target path is static, so every
 * instance writes to the same file.
 */
package com.evrovan.zhongyibang.async;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncDownloadTask extends AsyncTask<Object, Object, Object> {

	private Activity activity;
	private String downloadUrl;
	/**
	 * The input buffer is 524,288 bytes (512 KB) and the output buffer is 589,824 bytes (576 KB).
	 */
	private static final int INBUFFERLENGTH = 1024 * 512 * 1;
	private static final int OUTUFFERLENGTH = 1024 * 576 * 1;
	private static String EXTERNALDIR = "SogouZhongYi";
	private static String TYPEDIR = "download";
	private static String FILENAME = "app-update.apk";
	/**
	 * Resolved once when the class loads; if it is null, doInBackground skips the download and
	 * returns null, so no installer is shown.
	 */
	private static File downloadFile = ZhongYiBangUtil.getExtenalFilePath(
			EXTERNALDIR, TYPEDIR, FILENAME);

	public AsyncDownloadTask(Activity activity,String url) {
		super();
		this.activity = activity;
		this.downloadUrl = url;
	}
 
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// only a finished download is handed to the installer
		if (result != null) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(downloadFile),
					"application/vnd.android.package-archive");
			activity.startActivity(intent);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		if (downloadFile != null) {
			URL url = null;
			HttpURLConnection conn = null;
			try {
				url = new URL(downloadUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(false);
				conn.setUseCaches(false);
				conn.setRequestMethod("GET");
				// Connecting may take up to 5 s, and each read may wait up to 60 s.
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(60000);
				conn.connect();
				// Any status other than 200 skips the file write and falls through to return null.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					byte[] inBuffer = new byte[INBUFFERLENGTH];
					int inBufferLength = inBuffer.length;
					InputStream innerInputStream = conn.getInputStream();
					BufferedOutputStream out = new BufferedOutputStream(
							new FileOutputStream(downloadFile), OUTUFFERLENGTH);
					int index = 0;
					int current = 0;
					try {
						// fill the buffer and write it out once less than 1 KB is left
						while ((current = innerInputStream.read(inBuffer, index,
								inBufferLength - index)) != -1) {
							index += current;
							// Each read asks only for the space left, so index never passes the
							// buffer length. With 524,288 bytes, the buffer is written out once
							// index reaches 523,264 and is then refilled from the start.
							if (index >= inBufferLength - 1024) {
								out.write(inBuffer, 0, index);
								out.flush();
								index = 0;
							}
						}
						// Writes the tail that stayed below the threshold when the stream ended.
						if (index > 0) {
							out.write(inBuffer, 0, index);
						}
						out.flush();
					} finally {
						innerInputStream.close();
						out.close();
					}
					// A non-null result is what tells onPostExecute to launch the installer.
					return downloadFile;
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		return null;
	}

}
