/*
 * Immutable pair of an integer id and a name, set only by the constructor.
 */
package com.evrovan.zhongyibang.models;

/**
 * 症状
 */
public class SuperSymptom {
	private int id;
	private String name;
	public SuperSymptom(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public int getId(){
		return id;
	}
	
	public String getName(){
		return name;
	}
}
