/*
 * Holds one history line's display text and time, both starting as empty strings.
 */
package com.quatavia.nmgapp;

public class ImBean {

	private String msg = "";
	private String time = "";

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
