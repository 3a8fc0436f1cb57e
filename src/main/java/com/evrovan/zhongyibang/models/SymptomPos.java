/*
 * Holds one body position's id, name and attached super symptoms, and picks its background image
 * from a static table keyed by the exact position name; each entry holds one drawable id, or two
 * where the image depends on gender.
 */
package com.evrovan.zhongyibang.models;

import com.evrovan.zhongyibang.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SymptomPos {
	private int id;
	private String name;
	private ArrayList<SuperSymptom> superSymptoms;
	
	private static HashMap<String,int[]> DrawableMaps=new HashMap<String,int[]>();
	
	static{
		DrawableMaps.put("肩胸部", new int[]{R.drawable.bkg_bobo});
		DrawableMaps.put("咽颈部", new int[]{R.drawable.bkg_neck});
		DrawableMaps.put("下肢", new int[]{R.drawable.bkg_limb1});
		DrawableMaps.put("腹部", new int[]{R.drawable.bkg_belly});
		DrawableMaps.put("头部", new int[]{R.drawable.bkg_head});
		DrawableMaps.put("五官", new int[]{R.drawable.bkg_five});
		DrawableMaps.put("上肢", new int[]{R.drawable.bkg_limb});
		DrawableMaps.put("四肢", new int[]{R.drawable.bkg_limb});
		DrawableMaps.put("全身症状", new int[]{R.drawable.bkg_body});
		DrawableMaps.put("骨骼", new int[]{R.drawable.bkg_bones});
		DrawableMaps.put("神经", new int[]{R.drawable.bkg_nerv});
		DrawableMaps.put("臀部", new int[]{R.drawable.bkg_buttocks});
		DrawableMaps.put("腰背", new int[]{R.drawable.bkg_back});
		DrawableMaps.put("肌肉", new int[]{R.drawable.bkg_muscal});
		DrawableMaps.put("生殖", new int[]{R.drawable.bkg_penis,R.drawable.bkg_pussy});
		DrawableMaps.put("皮肤", new int[]{R.drawable.bkg_skin});
	}
	
	public SymptomPos(int id, String name) {
		this.id = id;
		this.name = name;
		superSymptoms=new ArrayList<SuperSymptom>();
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Returns the internal list itself, so additions made through it show up in this position.
	 */
	public ArrayList<SuperSymptom> getSuperSymptoms(){
		return superSymptoms;
	}
	
	public void addSuperSymptom(SuperSymptom superSymptom){
		superSymptoms.add(superSymptom);
	}
	
	public int getDrawableId(String gender){
		int[] drawableId=DrawableMaps.get(name);
		// Names missing from the table get bkg_skin, and one-element entries ignore gender; for
		// two-element entries only gender "1" picks index 1, so "生殖" with gender "0", null or any
		// other value gives index 0.
		return (drawableId==null)?R.drawable.bkg_skin:(drawableId.length==1)?drawableId[0]:
			("0".equals(gender)?drawableId[0]:("1".equals(gender))?drawableId[1]:drawableId[0]);//默认为男性图像
	}
	
}
