/*
 * Runs one read or one write on a background thread and passes the resulting bytes to a callback
 * on the UI thread. Mode R reads through IOUtil.readFromUri(uri). Mode W writes outputData to
 * outputFile through IOUtil.WriteData, so setOutputData and setOutputFile have to be called before
 * execute. The callback is skipped when the result is null or after setStopped(true).
 */
package com.evrovan.zhongyibang.async;

import android.net.Uri;
import android.os.AsyncTask;

import com.evrovan.zhongyibang.utils.IOUtil;

import java.io.File;

public class AsyncIOTask extends AsyncTask<Object,Object,Object> {
	private Callback callback;
	private Uri uri;
	private File outputFile;
	private byte[] outputData;
	private int requestcode;
	private int rw ;
	public static final int R = 0;
	public static final int W = 1;
	/**
	 * Checked only in onPostExecute; it suppresses delivery but does not stop the background work.
	 */
	private boolean stopped = false;
  
	public interface Callback{
		public void onIOComplete(byte[] bytes , int requestcode);
	}
	//R
	public AsyncIOTask(Callback callback ,Uri uri){	
		// Uses request code 0 and read mode.
		this(callback,uri,0,R);
	}
	public AsyncIOTask(Callback callback ,Uri uri,int requestcode){
		this(callback,uri,requestcode,R);
	}

	public AsyncIOTask(Callback callback ,Uri uri,int requestcode,int rw){
		this.callback = callback;
		this.uri = uri; 
		this.requestcode = requestcode;
		this.rw = rw ;
	}
	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(result!=null&&!stopped){
				this.callback.onIOComplete((byte[])result,requestcode);
		}
	}
	public void setOutputData(byte[]bytes) {
		this.outputData = bytes;
	}
	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}
	

	@Override
	protected Object doInBackground(Object... params) {
		if(rw==R){
			return IOUtil.readFromUri(uri);
		}else if(rw==W){
			return IOUtil.WriteData(outputData, outputFile);
		}else{
			// A mode other than R or W returns null, so the callback never fires.
			return null;
		}
	}
}
