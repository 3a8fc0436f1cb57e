/*
 * Performs one HTTP GET or POST on a background thread with configured timeouts and an optional
 * body, then sends the outcome to Callback on the UI thread. doInBackground returns the response
 * bytes on HTTP 200 and the Throwable on failure. onPostExecute dispatches on the result's type to
 * onSuccess or onFailure, passing the request code. With setNoReply(true) the response is never
 * read, the result is null, and no callback runs. Setters must be called before execute().
 */
package com.evrovan.zhongyibang.async;

import android.os.AsyncTask;

import com.evrovan.zhongyibang.utils.IOUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncNetWorkTask extends AsyncTask<Object, Object, Object> {

	public static final int GET = 0;
	public static final int POST = 1;
	
	private String url;
	private int method;
	private int requestcode;
	private HttpURLConnection conn;
	private int readTimeOut;
	private int connectTimeOut;
	private byte[] postData;
	private File outputFile;
	/**
	 * Checked only in onPostExecute; it drops the result but does not cancel the request.
	 */
	private boolean stopped = false; 
	/**
	 * A POST body needs this to be true, because HttpURLConnection.getOutputStream throws
	 * ProtocolException otherwise; that exception is then returned as the failure.
	 */
	private boolean doOutPut = false;
	private boolean noReply = false;

	public void setDoOutPut(boolean doOutPut) {
		this.doOutPut = doOutPut;
	}

	public void setPostData(byte[] postData) {
		this.postData = postData;
	}

	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}

	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public interface Callback {
		public void onSuccess(byte[] datas,int requestcode);

		public void onFailure(Throwable e,int requestcode);
	}
	
	public void setNoReply(boolean noReply) {
		this.noReply = noReply;
	}
	
	public AsyncNetWorkTask(Callback callback ){
		this(callback,null,GET);
	}
	//default 1 get
	public AsyncNetWorkTask(Callback callback ,String url){
		this(callback,url,GET);
	}
	public AsyncNetWorkTask(Callback callback ,String url,int method){
		this(callback,url,method,0);
	}
	public AsyncNetWorkTask(Callback callback ,String url,int method,int requestcode){
		
		this.callback = callback;
		this.url = url;
		this.method = method;
		this.requestcode = requestcode;
	}
	/**
	 * If this is null, results are silently discarded.
	 */
	Callback callback;
	

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(stopped){ 
			return;
		}
		if(result!=null){
			if(callback!=null){
				if(result instanceof Throwable){
					callback.onFailure((Throwable)result,requestcode);
				}else if(result instanceof byte[]){
					callback.onSuccess((byte[]) result,requestcode);
				}
			}
		}
	}
	

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}


	@Override
	protected Object doInBackground(Object... params) {
		URL url = null;
		byte[] datas = null;
		try {
			url = new URL(this.url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(doOutPut);
			conn.setUseCaches(false);
			conn.setRequestMethod(this.method==GET?"GET":"POST"); 
			// Values at or below the floors are raised: unset (0) timeouts become 5000 ms to
			// connect and 10000 ms to read, while a read timeout of 20000 stays 20000.
			conn.setConnectTimeout(this.connectTimeOut>5000?this.connectTimeOut:5000);
			conn.setReadTimeout(this.readTimeOut>10000?this.readTimeOut:10000);
			
			conn.connect();
			if(this.method==POST&&postData!=null){
				// send the body in 4 KB chunks
				BufferedOutputStream boutstream = new BufferedOutputStream(conn.getOutputStream(),1024*8);
				int length = postData.length;
				int index = 0;
				// For 10,000 bytes, the loop writes 4096 bytes at 0 and 4096 at 4096; 8192+4096 is
				// not below 10,000, so the final write sends 1808. A 4096-byte body skips the loop
				// and goes in one write, and an empty body writes zero bytes.
				while(index+1024*4<length){
					boutstream.write(postData, index, 1024*4);
					index=index+1024*4;
					boutstream.flush();
				}
				boutstream.write(postData, index, length-index);
				boutstream.flush();
				boutstream.close();
			}
			// When noReply is set, control leaves the try and returns null, so no callback runs.
			if(!noReply){
				int responcode = conn.getResponseCode();
				if(responcode==HttpURLConnection.HTTP_OK){
					if(this.outputFile == null){
						datas = IOUtil.readFromConn(conn);
					}else{
						datas = IOUtil.readFromConnAndWrite(conn, outputFile);
					}
					// Turns a failed read into an exception so that the caller receives onFailure
					// instead of nothing.
					if(datas==null){
						throw new Exception("io exception");
					}
					return datas;
				}else{
					// For example, a 404 reaches onFailure with the message "404 errorcode".
					throw new Exception(responcode+" errorcode");
				}	
			}	
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return e;
		} catch (IOException e) {
			e.printStackTrace();
			return e;		
		} catch (Exception e) {
			return e;
		} finally {
			// Runs on both success and failure; conn is a field, so it is reset on each run.
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}
	
	/**
	 * Returns without starting the task when url is null or method is neither GET nor POST, so no
	 * callback ever fires.
	 */
	public void execute(){
		if(this.url==null 
				|| !(method==GET || method ==POST)
				){
			return ;
		}
		super.execute();
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
}
