/*
 * Describes one tongue observation by title and type, and keeps its attribute labels, each paired
 * with a drawable resource id, in the order addTongueattr appends them; Tongueattr is that pair
 * and has no setters.
 */
package com.evrovan.zhongyibang.models;

import java.util.ArrayList;

/**
 * 舌象
 */
public class Tongue {
	private String title;
	private String type;
	private ArrayList<Tongueattr> tongueattrs;
	public Tongue(String title, String type) {
		tongueattrs=new ArrayList<Tongueattr>();
		this.title = title;
		this.type = type;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getType(){
		return type;
	}
	
	public void addTongueattr(String attr,int drawableId){
		tongueattrs.add(new Tongueattr(attr,drawableId));
	}
	
	/**
	 * Returns the internal list, so callers see later additions.
	 */
	public ArrayList<Tongueattr> getTongueattrs(){
		return tongueattrs;
	}

	public static class Tongueattr{
		private String attr;
		private int drawableId;
		public Tongueattr(String attr, int drawableId) {
			this.attr = attr;
			this.drawableId = drawableId;
		}
		
		public String getAttr(){
			return attr;
		}
		
		public int getDrawableId(){
			return drawableId;
		}
	}
}
