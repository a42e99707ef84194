/*
 * Drives a two-step sign-up screen. Step one collects login name, password, nickname, mobile and a
 * four-digit code, checks them with regular expressions and calls checkMobile, whose reply either
 * swaps in step two or reveals the code field for the user to fill. Step two asks for real name
 * and sex and sends everything through queryRegUser, which on success hands the login name and
 * password back as RESULT_OK and closes. The mIsOk flag, set by a successful mobile check and
 * cleared by going back, decides whether the step-one button asks the server again.
 */
package com.quatavia.nmgapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.limit.util.SakConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

public class RegActivity extends Activity {
	View bt1 = null;
	View bt2 = null;
	View bt3 = null;
	View bt4 = null;
	EditText et1 = null;
	EditText et2 = null;
	EditText et3 = null;
	EditText et4 = null;
	Spinner et5 = null;
	EditText et6 = null;
	EditText et7 = null;
	TextView tv1 = null;
	/**
	 * True once the server accepted the mobile check; lets a later step-one press move straight to
	 * step two.
	 */
	boolean mIsOk = false;

	/**
	 * Resume and pause are forwarded to the Umeng analytics agent for session tracking.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void buttonInit() {
		bt1 = findViewById(R.id.button1);
		bt2 = findViewById(R.id.button2);
		bt3 = findViewById(R.id.button3);
		bt4 = findViewById(R.id.button4);
		et1 = (EditText) findViewById(R.id.editText1);
		et2 = (EditText) findViewById(R.id.editText2);
		et3 = (EditText) findViewById(R.id.editText3);
		et4 = (EditText) findViewById(R.id.editText4);
		et5 = (Spinner) findViewById(R.id.editText5);
		et6 = (EditText) findViewById(R.id.editText6);
		et7 = (EditText) findViewById(R.id.editText7);
		// The code field starts as "0000" so the four-digit check passes before any code has been
		// sent.
		et7.setText("0000");
		tv1 = (TextView) findViewById(R.id.textView1);
		bt1.setOnClickListener(new ButtonClick1());
		bt2.setOnClickListener(new ButtonClick2());
		bt3.setOnClickListener(new ButtonClick3());
		bt4.setOnClickListener(new ButtonClick4());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);
		buttonInit();
	}

	@Override
	public void finish() {
		super.finish();
		// Every close, including the one after registration, uses a fade in and out.
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	public void showLog(String msg) {
		// Logs under the tag "!"; null or empty text is logged as "error".
		if (msg != null&&!msg.isEmpty()) {
			Log.v("!", msg);
		} else {
			Log.v("!", "error");
		}
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	class ButtonClick1 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	class ButtonClick2 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// All five step-one fields must be non-empty before any pattern is tried; patterns are
			// checked in order and only the first failure is shown.
			if (!et1.getText().toString().isEmpty()
					&& !et2.getText().toString().isEmpty()
					&& !et3.getText().toString().isEmpty()
					&& !et6.getText().toString().isEmpty()
					&& !et7.getText().toString().isEmpty()) {
				String s1 = et1.getText().toString(), s2 = et2.getText()
						.toString(), s3 = et3.getText().toString(), s6 = et6
						.getText().toString(), s7 = et7.getText().toString();
				if (!s1.matches("[0-9a-zA-Z]{6,20}")) {
					showMsg("登录名只能是6-20位的数字、字母");
				} else if (!s2.matches("[0-9a-zA-Z]{6,20}")) {
					showMsg("密码只能是6-20位的数字、字母");
				}
				else if (!s3.matches("[0-9a-zA-Z\u4e00-\u9fa5]{1,10}")) {
					showMsg("昵称只能是1-10位数字、字母、中文");
				} else if (!s6.matches("[1][3-8][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]")) {
					showMsg("电话只能是手机号码");
				} else if (!s7.matches("[0-9][0-9][0-9][0-9]")) {
					showMsg("验证码只能是四位数字");
				} else if (!mIsOk) {
					// Before a successful check this only sends the request; the screen changes
					// later in checkMobile's callback.
					checkMobile(s1, s6);
				} else {
					// Already checked, so step two is shown locally: step-one fields and buttons
					// hide, real name, sex, submit and back appear.
					et1.setVisibility(View.GONE);
					et2.setVisibility(View.GONE);
					et3.setVisibility(View.GONE);
					et6.setVisibility(View.GONE);
					et7.setVisibility(View.GONE);
					et4.setVisibility(View.VISIBLE);
					et5.setVisibility(View.VISIBLE);
					bt1.setVisibility(View.GONE);
					bt2.setVisibility(View.GONE);
					bt3.setVisibility(View.VISIBLE);
					bt4.setVisibility(View.VISIBLE);
					tv1.setVisibility(View.GONE);
				}
			} else {
				showMsg("必填字段没有填写完整");
			}
		}
	}

	class ButtonClick3 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String s1 = et1.getText().toString(), s2 = et2.getText().toString(), s3 = et3
					.getText().toString(), s4 = et4.getText().toString();
			// The spinner position indexes the sex array; the entry "男" maps to "0" and any other
			// entry to "1".
			int sexIndex = et5.getSelectedItemPosition();
			String s6 = et6.getText().toString(), s7 = et7.getText().toString();
			String[] sexes = getResources().getStringArray(R.array.sex);
			String ss5 = "";
			if (sexes[sexIndex].equals("男")) {
				ss5 = "0";
			} else {
				ss5 = "1";
			}
			if (!s4.matches("[\u4e00-\u9fa5]{2,16}")) {
				showMsg("真实姓名只能2-16位中文");
			} else {
				// The login name is sent with SakConfig.FRONT prepended, while the success path
				// hands back et1's unprefixed text.
				queryRegUser(SakConfig.FRONT + s1, s2, s3, s4, ss5, s6, s7);
			}
		}
	}

	class ButtonClick4 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Returns to step one and clears mIsOk, so the next step-one press checks the mobile
			// again; the code resets to "0000".
			et1.setVisibility(View.VISIBLE);
			et2.setVisibility(View.VISIBLE);
			et3.setVisibility(View.VISIBLE);
			et6.setVisibility(View.VISIBLE);
			et4.setVisibility(View.GONE);
			et5.setVisibility(View.GONE);
			bt1.setVisibility(View.VISIBLE);
			bt2.setVisibility(View.VISIBLE);
			bt3.setVisibility(View.GONE);
			bt4.setVisibility(View.GONE);
			et7.setText("0000");
			mIsOk = false;
		}
	}

	public void queryRegUser(String ln, final String pa, String un, String rn,
			String sex, String mobile, String code) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", ln);
		params.put("password", pa);
		params.put("userName", un);
		params.put("realName", rn);
		params.put("sex", sex);
		params.put("mobile", mobile);
		params.put("code", code);
		// Network or HTTP failures reach onFailure. A reply whose success is false shows the
		// server's msg when present, else a default notice, and unparsable JSON shows the retry
		// notice.
		client.post("http://" + SakConfig.DHADDRESS + "/NMGClient/RegUser",
				params, new TextHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						showMsg("注册失败，请稍后再试");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						try {
							JSONObject json = new JSONObject(responseString);
							if (json.getBoolean("success")) {
								showMsg("注册成功");
								// The extras ln and pa are read from the fields as typed;
								// setResult before finish delivers them to the activity that
								// started this one for a result.
								Intent back = new Intent(RegActivity.this,
										LoginActivity.class);
								back.putExtra("ln", et1.getText().toString());
								back.putExtra("pa", et2.getText().toString());
								setResult(RESULT_OK, back);
								finish();
							} else {
								String temp = "注册失败";
								if (!json.optString("msg").isEmpty()) {
									temp = json.getString("msg");	
								}
								showMsg(temp);
							}
						} catch (Exception e) {
							e.printStackTrace();
							showMsg("注册失败，请稍后再试");
						}
					}
				});
	}

	public void checkMobile(String loginName, String mobile) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", loginName);
		params.put("mobile", mobile);
		client.post("http://" + SakConfig.DHADDRESS
				+ "/NMGClient/SendRegCode", params,
				new TextHttpResponseHandler() {

					@Override
					public void onStart() {
						// Clearing the flag at start means a failed or rejected check leaves step
						// one needing another check.
						mIsOk = false;
						super.onStart();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						showMsg("验证失败，请稍后再试");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
				showLog(responseString);				
						try {
							JSONObject json = new JSONObject(responseString);
							// A true success always sets mIsOk. A code of "Success" moves to step
							// two at once; any other code empties the code field and shows it with
							// tv1, and the next press then goes to step two without another
							// request.
							if (json.getBoolean("success")) {
								if (json.getString("code").equals("Success")) {
									et1.setVisibility(View.GONE);
									et2.setVisibility(View.GONE);
									et3.setVisibility(View.GONE);
									et6.setVisibility(View.GONE);
									et7.setVisibility(View.GONE);
									et4.setVisibility(View.VISIBLE);
									et5.setVisibility(View.VISIBLE);
									bt1.setVisibility(View.GONE);
									bt2.setVisibility(View.GONE);
									bt3.setVisibility(View.VISIBLE);
									bt4.setVisibility(View.VISIBLE);
									tv1.setVisibility(View.GONE);
								} else {
									et7.setText("");
									tv1.setVisibility(View.VISIBLE);
									et7.setVisibility(View.VISIBLE);
								}
								mIsOk = true;
							} else {
								showMsg("验证失败，请稍后再试");
							}

						} catch (Exception e) {
							e.printStackTrace();
							showMsg("验证失败，请稍后再试");
						}
					}
				});
	}
}
