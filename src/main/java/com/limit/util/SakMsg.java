/*
 * Turns server codes -1 to -5 into prompt texts. Null or empty gives an unknown-error text; other
 * codes come back unchanged.
 */
package com.limit.util;

public class SakMsg {

	// 服务器返回码 -> 提示文字；未知的码原样返回
	public static String getMsg(String code) {
		if (code == null || code.isEmpty()) {
			return "未知错误";
		}
		if (code.equals("-1")) {
			return "服务器错误";
		} else if (code.equals("-2")) {
			return "用户名或密码不正确";
		} else if (code.equals("-3")) {
			return "登录已失效，请重新登录";
		} else if (code.equals("-4")) {
			return "用户不存在";
		} else if (code.equals("-5")) {
			return "参数错误";
		}
		return code;
	}
}
