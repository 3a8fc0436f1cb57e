/*
 * Holds one search suggestion: its name, shown in the list, and its type.
 */
package com.evrovan.zhongyibang.models;

/**
 * 搜索建议：关键词及其类型
 */
public class DoctorHerb {
	private String name;
	private String type;
	public DoctorHerb(String name, String type) {
		this.name = name;
		this.type = type;
	}
	
	public String getName(){
		return name;
	}
	
	public String getType(){
		return type;
	}
}
