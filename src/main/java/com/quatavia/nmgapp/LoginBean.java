/*
 * Serializable session record passed between screens as the "login" extra. Screens send loginName
 * and password as request credentials, key as the IM detail key, and avatarCode to build the face
 * image URL. Only msg starts as an empty string; the other object fields start null and the
 * numbers start at zero until a setter runs.
 */
package com.quatavia.nmgapp;

import java.io.Serializable;

public class LoginBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private String msg = "";
	private long uid;
	/**
	 * Sent with the password as credentials in the friend-detail, job-recommendation and profile
	 * requests.
	 */
	private String loginName;
	private String password;
	private String userName;
	private String sign;
	private String menu;
	/**
	 * SelfActivity appends this to the faceDump URL to load the avatar.
	 */
	private String avatarCode;
	private String bgImgCode;
	private long img;
	private long imgb;
	private long areaId;
	private String areaName;
	private long areaImg;
	private String areaImgCode;
	private int state;
	/**
	 * Sent as the "key" parameter when MainActivity fetches IM user details.
	 */
	private String key;
	private String city;
	private String cityValue;
	private String mobile;

	/**
	 * These public fields are read and written directly, without accessors.
	 */
	public String gcFj;
	public String gcLx;
	public String gcHy;
	public String gcDx;
	public String gzCy;
	public String gzJd;
	public String gzYl;
	public String gzJz;
	public String ggList;
	public String cityList;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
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

	public String getAvatarCode() {
		return avatarCode;
	}

	public void setAvatarCode(String avatarCode) {
		this.avatarCode = avatarCode;
	}

	public String getBgImgCode() {
		return bgImgCode;
	}

	public void setBgImgCode(String bgImgCode) {
		this.bgImgCode = bgImgCode;
	}

	public void setImg(long img) {
		this.img = img;
	}

	public void setImgb(long imgb) {
		this.imgb = imgb;
	}

	public long getAreaId() {
		return areaId;
	}

	public void setAreaId(long areaId) {
		this.areaId = areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public void setAreaImg(long areaImg) {
		this.areaImg = areaImg;
	}

	public String getAreaImgCode() {
		return areaImgCode;
	}

	public void setAreaImgCode(String areaImgCode) {
		this.areaImgCode = areaImgCode;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCityValue() {
		return cityValue;
	}

	public void setCityValue(String cityValue) {
		this.cityValue = cityValue;
	}

	public String getMobile() {
		return mobile;
	}
}
