/*
 * Builds JSON text by string concatenation for a diagnosis request and for user info. Every string
 * value passes through escape, with null replaced by an empty string so its key is still written,
 * and when urlencode is true the finished text is URL-encoded as UTF-8. The two makeDiagnosisInfo
 * overloads write the same sex, age, disease, symptom and tags fields, the first adding a tongue
 * object built from key@@@value strings.
 */
package com.evrovan.zhongyibang.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * JSON字符串拼装
 *
 */
public class JsonUtil {
	// 转义反斜杠和双引号，避免破坏JSON结构
	private static String escape(String value){
		if(value==null){
			return null;
		}
		// Backslashes are doubled first so the backslash added before each quote is not doubled
		// again, e.g. a"b\c becomes a\"b\\c; only these two characters change.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static String makeDiagnosisInfo(String sex,String age,String disease,String symptom,
			ArrayList<String> selectedSymptoms,String[] tongues,boolean urlencode){
		sex=(sex==null)?"":escape(sex);
		age=(age==null)?"":escape(age);
		disease=(disease==null)?"":escape(disease);
		symptom=(symptom==null)?"":escape(symptom);
		StringBuffer sb=new StringBuffer("{");
		sb.append("\"sex\":\"").append(sex).append("\",")
		.append("\"age\":\"").append(age).append("\",")
		.append("\"disease\":\"").append(disease).append("\",")
		.append("\"symptom\":\"").append(symptom).append("\",")
		.append("\"tags\":");		
		if(selectedSymptoms==null
				||selectedSymptoms.size()==0){
			sb.append("[]");
		}else{
			sb.append("[");
			int len=selectedSymptoms.size();
			for (int i=0;i< len;i++) {
				// Each entry becomes an object with one name key, e.g. 口渴 and 口臭 give
				// [{"name":"口渴"},{"name":"口臭"}]; a null entry is appended as the text null.
				String subSymptom=escape(selectedSymptoms.get(i));
				sb.append("{");
				sb.append("\"name\":").append("\"").append(subSymptom).append("\"");
				sb.append("}");
				if(i<(len-1)){
					sb.append(",");
				}
			}
			sb.append("]");
		}
		sb.append(",").append("\"tongue\":");
		sb.append("{");
		if(tongues!=null){
			// Null and empty entries are dropped first, so the comma count depends only on the
			// kept ones.
			ArrayList<String> tongueslist=new ArrayList<String>();
			for(String tongue:tongues){
				if(tongue!=null&&!"".equals(tongue)){
					tongueslist.add(tongue);
				}
			}
			int len=tongueslist.size();
			for (int i = 0; i < len; i++) {
				// 舌质@@@胖大舌 becomes "舌质":"胖大舌"; an entry without @@@ makes tonguepair[1] throw
				// ArrayIndexOutOfBoundsException, and repeated keys are all written.
				String[] tonguepair = tongueslist.get(i).split("@@@");
				sb.append("\"").append(escape(tonguepair[0])).append("\":")
				  .append("\"").append(escape(tonguepair[1])).append("\"");
				if(i<(len-1)){
					sb.append(",");
				}
			}
		}
		// Closes the tongue object, which stays {} when tongues is null, then the outer object.
		sb.append("}");
		sb.append("}");
		String result;
		if(urlencode){
			try {
				// Encodes the whole JSON text, e.g. { becomes %7B and a space becomes +; if UTF-8
				// is reported unsupported, the plain text is returned instead.
				result=URLEncoder.encode(sb.toString(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				result=sb.toString();
			}
		}else{
			result=sb.toString();
		}
		return result;
	}
	
	/**
	 * Same fields and rules as the overload above, but the object ends after tags with no tongue
	 * key.
	 */
	public static String makeDiagnosisInfo(String sex,String age,String disease,String symptom,
			ArrayList<String> selectedSymptoms,boolean urlencode){
		sex=(sex==null)?"":escape(sex);
		age=(age==null)?"":escape(age);
		disease=(disease==null)?"":escape(disease);
		symptom=(symptom==null)?"":escape(symptom);
		StringBuffer sb=new StringBuffer("{");
		sb.append("\"sex\":\"").append(sex).append("\",")
		.append("\"age\":\"").append(age).append("\",")
		.append("\"disease\":\"").append(disease).append("\",")
		.append("\"symptom\":\"").append(symptom).append("\",")
		.append("\"tags\":");		
		if(selectedSymptoms==null
				||selectedSymptoms.size()==0){
			sb.append("[]");
		}else{
			sb.append("[");
			int len=selectedSymptoms.size();
			for (int i=0;i< len;i++) {
				String subSymptom=escape(selectedSymptoms.get(i));
				sb.append("{");
				sb.append("\"name\":").append("\"").append(subSymptom).append("\"");
				sb.append("}");
				if(i<(len-1)){
					sb.append(",");
				}
			}
			sb.append("]");
		}
		sb.append("}");
		String result;
		if(urlencode){
			try {
				result=URLEncoder.encode(sb.toString(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				result=sb.toString();
			}
		}else{
			result=sb.toString();
		}
		return result;
	}

    /**
     * 拼装用户信息
     * @param nickname
     * @param sex
     * @param head_icon
     * @param birthday
     * @param age
     * @param urlencode
     * @return
     */
	public static String makeUserInfo(String nickname,String sex,String head_icon,String birthday,String age,boolean urlencode){
		nickname=(nickname==null)?"":escape(nickname);
		sex=(sex==null)?"":escape(sex);
		head_icon=(head_icon==null)?"":escape(head_icon);
		birthday=(birthday==null)?"":escape(birthday);
		age=(age==null)?"":escape(age);
		// The head_icon argument is written under the key head_url, and the keys follow the order
		// nick_name, head_url, sex, birthday, age.
		StringBuffer sb=new StringBuffer("{");
		sb.append("\"nick_name\":").append("\"").append(nickname).append("\",")
		  .append("\"head_url\":").append("\"").append(head_icon).append("\",")
		  .append("\"sex\":").append("\"").append(sex).append("\",")
		  .append("\"birthday\":").append("\"").append(birthday).append("\",")
		  .append("\"age\":").append("\"").append(age).append("\"")
		  .append("}");
		String result;
		if(urlencode){
			try {
				result=URLEncoder.encode(sb.toString(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				result=sb.toString();
			}
		}else{
			result=sb.toString();
		}
		return result;
	}
	
	/**
	 * Prints the unencoded diagnosis string for two symptoms and two tongue pairs.
	 */
	public static void main(String[] args){
		ArrayList<String> symptoms=new ArrayList<String>();
		symptoms.add("口渴");
		symptoms.add("口臭");
		ArrayList<String> tongues=new ArrayList<String>();
		tongues.add("舌质@@@胖大舌");
		tongues.add("舌胎@@@胖大舌");
		System.out.println(makeDiagnosisInfo("23", "0", "高血压", "发热",symptoms,tongues.toArray(new String[tongues.size()]), false));
	}
}
