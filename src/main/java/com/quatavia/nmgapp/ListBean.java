/*
 * Serializable description of a chat target, passed between screens as the "tar" extra. It carries
 * the uid, the names, the image codes, a type and the last-message time. Every String field starts
 * as an empty string, so checks such as remark.isEmpty() meet null only if a setter stores one.
 */
package com.quatavia.nmgapp;

import java.io.Serializable;

public class ListBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private long uid;
	private String userName = "";
	private String sign = "";
	private String menu = "";
	private String img = "";
	private String imgb = "";
	/**
	 * The screens that build this bean set it to 1 when the uid ends in 3, to 2 when it ends in 0,
	 * and to 0 otherwise.
	 */
	private int type;
	private String remark = "";
	private String time = "";

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getMenu() {
		return menu;
	}

	public void setMenu(String menu) {
		this.menu = menu;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getImgb() {
		return imgb;
	}

	public void setImgb(String imgb) {
		this.imgb = imgb;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
