/*
 * Stores the username, password and IMService passed to its constructor in final fields that never
 * change afterwards.
 */
package com.quatavia.nmgapp.socket;

import com.quatavia.nmgapp.IMService;

/**
 * 保存当前登录的帐号、密码与所属的IMService
 */
public class SakManager {

	private final String username;
	private final String password;
	private final IMService service;

	public SakManager(String username, String password, IMService service) {
		this.username = username;
		this.password = password;
		this.service = service;
	}
}
