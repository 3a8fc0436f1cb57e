/*
 * Reads whole files, content Uris, URL connections or streams into byte arrays, and writes byte
 * arrays to files. Every read path goes through readData, which fills a buffer that grows in
 * 32768-byte steps, trims it to the bytes read and closes the stream; the public readers turn an
 * IOException into a null result. readFromConnAndWrite also saves the bytes it read, and WriteData
 * writes in 4096-byte pieces.
 */
package com.evrovan.zhongyibang.utils;

import android.content.ContentResolver;
import android.net.Uri;

import com.evrovan.zhongyibang.application.ZhongYiBangApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;

/**
 * 写文件，读文件
 *
 */
public class IOUtil {
	private static final int AUGMENTSIZE=32768;
	private static final int SIZE=32768;
	
	private static byte[] augMent(byte[] data){
		// Keeps the existing bytes and adds 32768 zeroed bytes, e.g. 32768 becomes 65536.
		return Arrays.copyOf(data, data.length + AUGMENTSIZE);
	}
	
	public static byte[] readFromFile(File file){
		byte[] result=null;
		if(file.exists()){
			try {
				InputStream fin=new FileInputStream(file);
				result=readData(fin);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static byte[] readFromUri(Uri uri){
		ContentResolver cr=ZhongYiBangApplication.getInstance().getContentResolver();
		byte[] result=null;
		try {
			InputStream fin=cr.openInputStream(uri);
			result=readData(fin);		
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static byte[] readFromConn(URLConnection conn){
		byte[] result=null;
		try {
			result=readData(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static byte[] readFromConnAndWrite(URLConnection conn,File outputFile){
		byte[] result=null;
		try {
			result=readData(conn.getInputStream());
			BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(outputFile), 4096);
			try {
				out.write(result);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Null even when the read worked but the write failed, so callers see only that the
			// whole call failed.
			result=null;
		}
		return result;
	}
	
	public static byte[] WriteData(byte[] data,File file){
        // Creates or overwrites the file, and always returns null.
        if(data!=null&&file!=null){
        	BufferedOutputStream out=null;
    		try {
				out=new BufferedOutputStream(new FileOutputStream(file), 8192);
                int fileLength=data.length;
                int offSet=0;
                int countnum=0;
                int maxLength=4096;
                // Writes full 4096-byte pieces while more than 4096 bytes remain, flushing after
                // each since countnum resets on reaching 1, then the rest; 10000 bytes go out as
                // 4096, 4096 and 1808, and empty data as one zero-length write.
                while((offSet+maxLength) < fileLength){
                	out.write(data, offSet, maxLength);
                	offSet += maxLength;
                	countnum++;
                	if(countnum==1){
                		out.flush();
                		countnum=0;
                	}
                }
                int resetSize=fileLength - offSet;
                out.write(data, offSet,resetSize);
                out.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(out!=null){
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
        }
        return null;
	}
	
	public static byte[] readFromInputStream(InputStream fin){
		byte[] result=null;
		try {
			result=readData(fin);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static byte[] readData(InputStream fin) throws IOException{
		try{
			byte[] result = new byte[SIZE];
			int readCount=result.length;
			int offset=0,length=0;
			// Each read asks for the space left, and a full buffer is grown before the next read;
			// a 40000-byte stream fills 32768 bytes, grows to 65536 and reads 7232 more.
			while((length=fin.read(result, offset, readCount-offset))!=-1){
				offset+=length;
				if(offset>=result.length){
					result=augMent(result);
					readCount=result.length;
				}
			}
			return Arrays.copyOfRange(result, 0, offset);
		}catch(IOException e){
			e.printStackTrace();
			throw e;//读取数据失败，向上层传递异常
		}finally{
			// The stream is closed on success too, so callers must not use it afterwards.
			if(fin!=null){
				fin.close();
			}
		}
	}
	
}
