/*
 * Refreshes the symptom catalogue on broadcast: onReceive starts a GET download, and onSuccess
 * parses its JSON (a version and one array of positions per group) into DataFactory's BACK fields.
 * These become the live version and list at once unless a diagnosis is running, in which case
 * BaseConfigration.ISUPDATED stays true. The raw bytes are then saved as symptom.txt in the files
 * directory; download failures and write completion are ignored.
 */
package com.evrovan.zhongyibang.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncIOTask;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.models.SuperSymptom;
import com.evrovan.zhongyibang.models.SymptomPos;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SymptomDataUpdateReceiver extends BroadcastReceiver implements AsyncNetWorkTask.Callback,AsyncIOTask.Callback{
	private AsyncNetWorkTask updateTask;
	private AsyncIOTask ioTask;
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only one download is tracked: a previous one is marked stopped before the field is
		// replaced.
		if(updateTask!=null){
			updateTask.setStopped(true);
		}
		updateTask=new AsyncNetWorkTask(this, "https://cdn.symptoms.example/data/symptom.txt", AsyncNetWorkTask.GET);
		updateTask.execute();
	}

	@Override
	public void onSuccess(byte[] data, int requestcode) {
		if(data!=null){
			try {
				String symptomJson=new String(data,"utf-8");
				if(!"".equals(symptomJson)){
					JsonParser parser=new JsonParser();
					JsonObject obj=parser.parse(symptomJson).getAsJsonObject();
					DataFactory.BACKSYMPTOMDATAVERSION=obj.get("version").getAsInt();
					JsonArray contents=obj.get("content").getAsJsonArray();
					// A fresh list is built each time, so the live DataFactory.SUPER_SYMPTOMS is
					// not touched while parsing.
					DataFactory.BACKSUPER_SYMPTOMS=new ArrayList<ArrayList<SymptomPos>>();
					for(JsonElement content:contents){//男，女，others
						ArrayList<SymptomPos> superSymptoms=new ArrayList<SymptomPos>();
						for(JsonElement element:content.getAsJsonArray()){
							obj=element.getAsJsonObject();
							int id=obj.get("id").getAsInt();
							String name=obj.get("pos").getAsString();
							SymptomPos pos=new SymptomPos(id, name);
							for(JsonElement element1:obj.get("symptoms").getAsJsonArray()){
								obj=element1.getAsJsonObject();
								id=obj.get("id").getAsInt();
								name=obj.get("name").getAsString();
								SuperSymptom superSymptom=new SuperSymptom(id, name);
								pos.addSuperSymptom(superSymptom);
							}
							superSymptoms.add(pos);
						}
						DataFactory.BACKSUPER_SYMPTOMS.add(superSymptoms);
					}
					BaseConfigration.ISUPDATED=true;
					// While a diagnosis runs, the parsed data waits in the BACK fields instead of
					// being swapped in.
					if(!BaseConfigration.DIAGONOSISRUNNING){
						BaseConfigration.ISUPDATED=false;
						DataFactory.SYMPTOMDATAVERSION=DataFactory.BACKSYMPTOMDATAVERSION;
						DataFactory.SUPER_SYMPTOMS=DataFactory.BACKSUPER_SYMPTOMS;
					}
					if(ioTask!=null){
						ioTask.setStopped(true);
					}
					ioTask=new AsyncIOTask(this, null, 0,AsyncIOTask.W);
					ioTask.setOutputData(data);
					ioTask.setOutputFile(new File(ZhongYiBangApplication.getInstance().getFilesDir(),"symptom.txt"));
					ioTask.execute();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e){
				e.printStackTrace();
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFailure(Throwable ex, int requestcode) {
		
	}

	@Override
	public void onIOComplete(byte[] data, int requestcode) {
		
	}

}
