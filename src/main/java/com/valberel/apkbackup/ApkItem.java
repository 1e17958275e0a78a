/*
 * Holds one row of the app list: display name, a second text line, icon, package name and a
 * checkbox flag that the adapter and the backup loop both read and write. Text fields start as
 * empty strings, so getters return "" rather than null until set.
 */
package com.valberel.apkbackup;

import android.graphics.drawable.Drawable;

public class ApkItem {

	String itemTaskName = "";
	String itemMemory = "";
	String Packname ="";
	/**
	 * Defaults to false, so a new item starts unselected.
	 */
	boolean selected;
	Drawable itemImage;

	public ApkItem() {
		super();
	}

	public ApkItem(String taskname, String memory, Drawable image,String Packname) {
		super();
		this.itemTaskName = taskname;
		this.itemMemory = memory;
		this.itemImage= image;
		this.Packname= Packname;
	}

	public String getTaskName() {
		return itemTaskName;
		
	}

	public String getMemory() {
		return itemMemory;
	}
	
	public String getPackName() {
		return Packname;
	}
	
	public Drawable getImage() {
		return itemImage;
		
	}

	public boolean isSelected() {
		return selected;
	}

	public void setTaskName(String title) {
	 this.itemTaskName = title;
		
	}

	public void setMemory(String timestamp) {
		this.itemMemory = timestamp;
		
	}

	public void setItemImage(Drawable image) {
		this.itemImage= image;
		
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public void setPackname(String Packname) {
		this.Packname = Packname;
	}
}
