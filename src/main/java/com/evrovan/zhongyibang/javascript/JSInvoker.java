/*
 * Connects JavaScript running in a WebView to the Android activity that hosts it. Methods marked
 * @JavascriptInterface take string tags or JSON strings from page script and extract any values
 * they need. They then hand the work to webView.post, so that activity methods run on the UI
 * thread rather than on the JavaScript bridge thread. Most posted tasks first check the activity's
 * concrete class and do nothing on a mismatch. The constructor supplies the activity and WebView,
 * which every call shares.
 */
package com.evrovan.zhongyibang.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.activities.CommonWebViewActivity;
import com.evrovan.zhongyibang.activities.LocateDoctorActivity;
import com.evrovan.zhongyibang.activities.ShiFangFormActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class JSInvoker {

	/**
	 * Target of every posted callback; the casts below decide which of its methods can be reached.
	 */
	private Activity activity;
	private WebView webView;

	public JSInvoker(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	/**
	 * Tags that match no branch are ignored. "update" and "reload" both trigger the same
	 * loadUserInfo call.
	 */
	@JavascriptInterface
    public void action(String tag)
    {
		if("update".equals(tag)){
			webView.post(new Runnable() {
	            @Override
	            public void run() {
	            	if (activity instanceof WebViewActivity) {
	            		((WebViewActivity) activity).loadUserInfo();
					} 
	            }
	        });
		} else if ("goForConstitution".equals(tag)) {
			webView.post(new Runnable() {
	            @Override
	            public void run() {
	            	if (activity instanceof WebViewActivity) {
	            		((WebViewActivity) activity).gotoPhysical();
					} 
	            }
	        });
		} else if ("cancelEdit".equals(tag)) {
			webView.post(new Runnable() {
	            @Override
	            public void run() {
	            	if (activity instanceof WebViewActivity) {
	            		((WebViewActivity) activity).cancelEdit();
					} 
	            }
	        });
		} else if ("reload".equals(tag)){
			webView.post(new Runnable() {
	            @Override
	            public void run() {
	            	if (activity instanceof WebViewActivity) {
	            		((WebViewActivity) activity).loadUserInfo();
					} 
	            }
	        });
		}
    }

	@JavascriptInterface
	public void callappImgUrl(String imgurl){

	}
	@JavascriptInterface
	public void callprescEffect(String prescEffect){

	}
	/**
	 * Two-argument overload, in which param is usually a JSON object string. For "collect" and
	 * "share", the JSON is parsed here before posting, so only the extracted strings are captured
	 * by the Runnable.
	 */
	@JavascriptInterface
    public void action(String tag, final String param)
    {
		if("gps".equals(tag)){
			webView.post(new Runnable() {
	            @Override
	            public void run() {
	            	if (activity instanceof LocateDoctorActivity) {
	            		((LocateDoctorActivity) activity).gps(param);
					} 
	            }
	        });
		} else if("collect".equals(tag)){
			JsonParser parser=new JsonParser();
			JsonObject object = parser.parse(param).getAsJsonObject();
			// Stays empty if UTF-8 encoding throws. For example, an id of "a b" becomes "a+b".
			String encodedId = "";
			try {
				encodedId = URLEncoder.encode(object.get("id").getAsString(),"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			final String id = encodedId;
			final String type = object.get("type").getAsString();
			final String collectId = object.get("collectId").getAsString();
			// collectId is passed on as-is here, unlike collect() below, which maps an empty value
			// to "0".
			Log.d("collectId2", collectId + "");
			webView.post(new Runnable() {
	            @Override
	            public void run() {
	            	if (activity instanceof CommonWebViewActivity) {
	            		((CommonWebViewActivity) activity).setStorageParams(type, id, collectId);
					} 
	            }
	        });
		} else if("share".equals(tag)){
			// Reads the title, content and imgUrl keys. Each must be present for getAsString to
			// return a value.
			JsonParser parser=new JsonParser();
			JsonObject object = parser.parse(param).getAsJsonObject();
			final String shareTitle = object.get("title").getAsString();
			final String shareContent = object.get("content").getAsString();
			final String shareImg = object.get("imgUrl").getAsString();
			webView.post(new Runnable() {
	            @Override
	            public void run() {
	            	if (activity instanceof CommonWebViewActivity) {
	            		((CommonWebViewActivity) activity).setShareParams(shareTitle, shareContent, shareImg);
					} 
	            }
	        });
		} else if("goToDoctor".equals(tag)){
			// A null param stops here. An empty string is skipped by the check below, and any
			// parse or key error is caught by the outer catch.
			if (param == null) {
				return;
			}
			try {
				if (!"".equals(param)) {
					JsonParser parser=new JsonParser();
					JsonObject object = parser.parse(param).getAsJsonObject();
					final String word = object.get("word").getAsString();
					final String wordtype = object.get("word_type").getAsString();
					final String city = object.get("city").getAsString();
					webView.post(new Runnable() {
			            @Override
			            public void run() {
			            	// The word is passed twice, once raw and once URL-encoded, alongside
			            	// the encoded word_type and city. For example, a city of "a b" reaches
			            	// gotoDoctor as "a+b".
			            	if (activity instanceof CommonWebViewActivity) {
			            		try{
									((CommonWebViewActivity) activity).gotoDoctor(word, URLEncoder.encode(word, "utf-8"), URLEncoder.encode(wordtype, "utf-8"), URLEncoder.encode(city, "utf-8"));
			            		} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							} 
			            }
			        });
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

	/**
	 * Bridge-side equivalent of the "collect" tag, taking its three values as separate arguments
	 * instead of JSON.
	 */
	@JavascriptInterface
	public void collect(String type, final String id, String collectId) {
		final String typeTag = type;
		// Turns an empty collectId into "0", so "" and "0" reach setStorageParams identically. A
		// null value passes through unchanged.
		if ("".equals(collectId)) {
			collectId = "0";
		}
		Log.d("collectId1", collectId + "");
		final String collectIdTag = collectId;
		webView.post(new Runnable() {
			@Override
			public void run() {
				if (activity instanceof CommonWebViewActivity) {
					((CommonWebViewActivity) activity).setStorageParams(typeTag, id, collectIdTag);
				}
			}
		});
	}

	/**
	 * Opens ShiFangFormActivity with the raw prescription string under the "prescriptionData"
	 * extra. There is no activity type check here, so any host activity can launch it.
	 */
	@JavascriptInterface
	public void editPrescription(final String prescriptionData) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, ShiFangFormActivity.class);
				// With CLEAR_TOP, an existing ShiFangFormActivity in the task is brought forward
				// and the activities above it are finished.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle extras = new Bundle();
				extras.putString("prescriptionData", prescriptionData);
				intent.putExtras(extras);
				activity.startActivity(intent);
				// Applies the right_in and left_out animations to this transition.
				activity.overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			}
		});
	}
}
