package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.limit.util.HttpTool;
import com.limit.util.SakConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ShowWebNewActivity extends Activity {

	Button bt1 = null;
	TextView tv1 = null;

	String url = "";
	WebView mWebview =null;
	// ----------------图像相关----------------
	String compressPath = "";
	
	LoginBean lb = null;
	SakSQLiteHelper sakHelper = null;
	/**
	 * While true, finish() sets a plain RESULT_OK result. The "tologin" command clears it so that
	 * its own result, which carries "ln" and "pa", is not overwritten.
	 */
	boolean finishSetsResult = true;
	/**
	 * Creates and configures a horizontal, non-cancelable progress dialog in task_pBar. It must
	 * run before anything uses task_pBar.
	 */
	public void buttonInit() {
		// 初始化----------------------------------------------------------------------
		this.task_pBar = new ProgressDialog(ShowWebNewActivity.this); // 新建进度条
		this.task_pBar.setTitle("正在请求数据"); // 标题
		this.task_pBar.setMessage("请稍候..."); // 内容
		this.task_pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.task_pBar.setCancelable(false);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_web_new);
		sakHelper = new SakSQLiteHelper(ShowWebNewActivity.this,
				SakConfig.DATABASE_NAME, null,
				SakConfig.DATABASE_VERSION);
		// The launching intent must carry extras with "url", because getExtras() returns null when
		// there are none.
		Bundle extras = getIntent().getExtras(); 
		url = extras.getString("url");
		long imid = 0L;
		String loginName = "";
		// getLong returns 0 when "uid" is absent. A missing "username" makes URLEncoder.encode
		// throw; the catch then leaves loginName as "" while keeping imid.
		try {
			imid = extras.getLong("uid");
			loginName = URLEncoder.encode(extras.getString("username"), "UTF-8");
		} catch (Exception e) {
		}
		//look for login
		try {
			// A missing or wrongly typed "login" leaves lb null. goToIM and
			// getListBeanFromUidByHttp read credentials from lb, so they need it non-null.
			lb = (LoginBean)extras.getSerializable("login");
		} catch (Exception e) {
			lb = null;
		}
		boolean isGet = false;
		try {
			// getBoolean returns false when the key is absent, so the default is a POST.
			isGet = extras.getBoolean("isGet");
		} catch (Exception e) {
		}
		
		System.out.println(isGet?"url with get":"url with post");
		
		// Example: uid 42 and user name "a b" give "sakWebPostIMID=42&sakWebPostLoginName=a+b",
		// because URLEncoder turns a space into "+".
		String postData = "sakWebPostIMID="+imid+"&sakWebPostLoginName="+loginName;
		// webInit assigns mWebview, so both init calls must come before the load below.
		buttonInit();
		webInit();
		if(isGet){
			mWebview.loadUrl(url);
		}else{
			// The form body is sent as UTF-8 bytes, which is the form postUrl takes.
			mWebview.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
		}
	}
	/**
	 * 重写返回事件：未请求登录时返回成功结果<br>
	 * Returns an OK result unless a login was requested<br>
	 */
	@Override
	public void finish() {
		if(this.finishSetsResult){
			Intent back = new Intent(ShowWebNewActivity.this, MainActivity.class);
			 setResult(RESULT_OK, back);
		}
		super.finish();
		// Runs after super.finish() so the fade replaces the default exit animation.
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);//淡入淡出动画
	}
	//web初始化
	//web init
	public void webInit(){
		mWebview = (WebView)findViewById(R.id.web1);
		// Pages rely on script and DOM storage, so both stay enabled.
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setDomStorageEnabled(true);
		mWebview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String u) {
				String url = u;
				// example-app://sakWeb://option=..,uid=..,..
				int ind = u.indexOf("example-app:");
				if(ind!=-1){
					url = u.substring(ind+12);
				}
				String[] parts = url.split("://");
				if (parts.length == 2) {
					String scheme = parts[0];
					String command = parts[1];
					if (scheme.equals("sakWeb")) {
						String[] args = command.split(",");
						// A command must have exactly three comma-separated arguments, and it only
						// runs when ShowWebActivity.isOwnPage(view) returns true. A missing
						// "option=", "uid=", "lname=" or "password=" key makes split(...)[1]
						// throw. The exception is caught and logged, so the command does nothing.
						if(args.length==3 && ShowWebActivity.isOwnPage(view)){
							try {
								String option = args[0].split("option=")[1];
								if(option.equals("toim")){
									String uid = args[1].split("uid=")[1];
									if(!uid.isEmpty()){
										goToIM(uid);
									}
								}else if(option.equals("tologin")){
									String ln = args[1].split("lname=")[1];
									String pa = args[2].split("password=")[1];
									// The credentials go back to the caller as the activity
									// result, not to LoginActivity directly. The intent's
									// component does not route a result.
									Intent back = new Intent(ShowWebNewActivity.this, LoginActivity.class);
									back.putExtra("ln", ln);
									back.putExtra("pa", pa);
									setResult(RESULT_OK, back);
									finishSetsResult = false;
									ShowWebNewActivity.this.finish();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						view.loadUrl(url);
					}
				} else {
					view.loadUrl(url);
				}
				
				
				// Returning true stops the WebView's own navigation, so every address is loaded,
				// or not loaded, only through the branches above.
				return true;
			}
		});
		mWebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The key listener swallows every key, including Back, and the dialog cannot be
				// cancelled, so only the button closes it. result.confirm() runs at once, so the
				// page's alert() returns without waiting for the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						view.getContext());
				builder.setTitle("提醒").setMessage(message)
						.setPositiveButton("确定", null);
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return true;
					}
				});
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();
				result.confirm();
				return true;
			}
			// hidden WebChromeClient callbacks for file upload
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				
				// Only one upload request can be pending at a time. While mUploadMessage is set, a
				// new request is ignored.
				if (mUploadMessage == null) {
					
					mUploadMessage = uploadMsg;
					
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("*/*");
					
					// The picked file arrives in onActivityResult under FILECHOOSER_RESULTCODE.
					ShowWebNewActivity.this.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);
				
				}
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, "");
			}

			@Override
			public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				// Adapts the single-Uri path to the Uri[] callback. A null (cancelled) pick stays
				// null, and any other pick becomes a one-element array. The method returns true
				// only when the wrapper was stored, that is, when no other request was pending;
				// false tells the WebView that no chooser was shown.
				ValueCallback<Uri> one = new ValueCallback<Uri>() {
					@Override
					public void onReceiveValue(Uri value) {
						filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
					}
				};
				openFileChooser(one, "");
				return mUploadMessage == one;
			}
			
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
				openFileChooser(uploadMsg,acceptType);
			}
		});
		mWebview.setDownloadListener(new DownloadListener() {			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are not handled in the app. The URL is handed to whichever app views
				// it.
				Uri uri = Uri.parse(url);      
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);      
				startActivity(intent);  
			}
		});
	}
	Uri cameraUri;
	/**
	 * The callback of the pending upload request; null means none is pending.
	 */
	ValueCallback<Uri> mUploadMessage;
	public static final int FILECHOOSER_RESULTCODE = 1;
	String imagePaths;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Ignores other request codes and results that arrive when no upload is pending.
	    if(requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null) {
	        return;
	   }

	   Uri result = null;
	   // A cancelled pick, or one with no data, delivers null, which completes the request as
	   // cancelled.
	   if(data!=null && resultCode == RESULT_OK) {
	        result = data.getData();
	    }
	    mUploadMessage.onReceiveValue(result);
	    // Cleared so that the next openFileChooser call can start a new chooser.
	    mUploadMessage = null;
	}
	
	public void showMsg(String msg) {
		Toast.makeText(ShowWebNewActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
	//get list bean from uid(web slow)
	@SuppressWarnings("deprecation")
	public ListBean getListBeanFromUidByHttp(long uid){
		//get data----------------
		ListBean listBean = new ListBean();
		ArrayList<String[]> query = new ArrayList<String[]>();
		query.add(new String[]{"loginName", lb.getLoginName()});
		query.add(new String[]{"password", lb.getPassword()});
		query.add(new String[]{"target", uid+""});
		HttpTool ht = new HttpTool();
		String res = ht.executePost("http://"+SakConfig.DHADDRESS+"/NMGClient/FriendDes", query);
		String fuid = uid+"";
		// set to the list bean----------
		try{
			JSONObject result = new JSONObject(res);// 转换成json对象
			boolean success = result.getBoolean("success");
			if (success) {
				long targetUid = Long.parseLong(fuid);
				String imgUrl = result.getString("imgUrl");
				String backImg = result.getString("backImg");
				String nickName = result.getString("nickName");
				// The type comes from the last digit of the uid: 21 gives 0, 23 gives 1 and 40
				// gives 2. Any other digit, such as 7, and any negative uid (whose remainder is
				// negative) keep type 0.
				int lastDigit = (int) (targetUid % 10);
				int type = 0;
				if (lastDigit == 1) {
					type = 0;
				} else if (lastDigit == 3) {
					type = 1;
				} else if (lastDigit == 0) {
					type = 2;
				}
				listBean.setUid(targetUid);
				listBean.setUserName(nickName);
				listBean.setSign("");
				listBean.setMenu("");
				listBean.setImg(imgUrl);
				listBean.setImgb(backImg);
				listBean.setType(type);
				listBean.setRemark("");
			}else{
				listBean.setUid(Long.parseLong(fuid));
				listBean.setUserName("未知目标");
				listBean.setSign("");
				listBean.setMenu("");
				listBean.setImg("");
				listBean.setImgb("");
				listBean.setType(0);
				listBean.setRemark("");
			}
		}catch (Exception e) {
			e.printStackTrace();
			listBean.setUid(Long.parseLong(fuid));
			listBean.setUserName("未知目标");
			listBean.setSign("");
			listBean.setMenu("");
			listBean.setImg("");
			listBean.setImgb("");
			listBean.setType(0);
			listBean.setRemark("");
		}
		return listBean;
	}
	/**
	 * Always goes to the network and has no local lookup.
	 */
	public ListBean getListBeanFromUid(long uid){
		//get from http
		ListBean listBean = getListBeanFromUidByHttp(uid);
		System.out.println("by net");
		return listBean;
	}
	/**
	 * 日志<br>
	 * Log<br>
	 * 
	 * @param msg 日志内容
	 */
	public void showLog(String msg) {
		// Substitutes "error" so that a null or empty message still produces a log entry under tag
		// "!".
		if (msg == null || msg.isEmpty()) {
			msg = "error";
		}
		Log.v("!", msg);
	}

	/**********************************************************************************************************
	 * 业务类<br>
	 * Business class
	 * *******************************************************************************************************
	 */
	// IM
	/**
	 * 聊天<br>
	 * Chat<br>
	 * 
	 * @param uid 目标ID
	 */
	public void goToIM(final String uid) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("target", uid);
		client.post("http://"+SakConfig.DHADDRESS+"/NMGClient/FriendDes",
				params, new TextHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
					}

					@Override
					public void onStart() {
						super.onStart();
					}

					@SuppressWarnings("deprecation")
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						try {
							ListBean listBean = new ListBean();
							JSONObject result = new JSONObject(responseString);// 转换成json对象
							boolean success = result.getBoolean("success");
							if (success) {
								long targetUid = Long.parseLong(uid);
								String imgUrl = result.getString("imgUrl");
								String backImg = result.getString("backImg");
								String nickName = result.getString("nickName");
								int lastDigit = (int) (targetUid % 10);
								int type = 0;
								if (lastDigit == 1) {
									type = 0;
								} else if (lastDigit == 3) {
									type = 1;
								} else if (lastDigit == 0) {
									type = 2;
								}
								listBean.setUid(targetUid);
								listBean.setUserName(nickName);
								listBean.setSign("");
								listBean.setMenu("");
								listBean.setImg(imgUrl);
								listBean.setImgb(backImg);
								listBean.setType(type);
								listBean.setRemark("");
								// The chat screen needs the login extra, so no chat is opened
								// without lb.
								if (lb != null) {
									Intent im = new Intent(ShowWebNewActivity.this,
											ImActivity.class);
									im.putExtra("login", lb);
									im.putExtra("tar", listBean);
									startActivity(im);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
	}
	// button click
	class ButtonClick1 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Goes through the overridden finish(), so the result and fade rules apply.
			ShowWebNewActivity.this.finish();
		}
	}
	// loading
	private ProgressDialog task_pBar;
}
