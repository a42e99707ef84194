package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.limit.util.HttpTool;
import com.limit.util.SakConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
@SuppressWarnings("deprecation")
public class ShowWebActivity extends Activity {

	View bt1 = null;
	TextView tv1 = null;
	String url = "";
	WebView mWebview = null;
	String compressPath = "";

	LoginBean lb = null;

	SakSQLiteHelper sakHelper = null;

	/**
	 * When true, finish() replaces the activity result with a plain RESULT_OK; the tologin command
	 * clears it so that its own result, which carries the credentials, is kept.
	 */
	boolean finishSetsResult = true;

	Uri cameraUri;
	String imagePaths;
	/**
	 * Pending file-input callback; non-null while a chooser is open, and cleared in
	 * onActivityResult so that the next request can be served.
	 */
	ValueCallback<Uri> mUploadMessage;

	AlertDialog menuDialog2;// menu菜单对话框
	GridView menuGrid2;// GridView列表项

	View menuView2;// 菜单布局
	public static final int FILECHOOSER_RESULTCODE = 1;

	private ProgressDialog task_pBar;

	/**
	 * Parallel to menu_name_array2: index i gives the icon for the name at index i and for grid
	 * position i in the click handler.
	 */
	int[] menu_image_array2 = { R.drawable.wx0, R.drawable.pyq0,
			R.drawable.dx0, R.drawable.rrr7 };
	String[] menu_name_array2 = { "好友", "朋友圈", "短信", "取消" };

	/**
	 * Page URL to share, set by onReceivedTitle; while it is empty all three share methods do
	 * nothing.
	 */
	String shareUrl = "";
	private IWXAPI wxApi = null;

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Sets up the close button, the progress dialog and the share menu dialog; the menu's click
	 * handler reads mWebview only when clicked, so webInit may run afterwards.
	 */
	public void buttonInit() {

		bt1 = findViewById(R.id.button1);
		tv1 = (TextView) findViewById(R.id.textview1);

		bt1.setOnClickListener(new ButtonClick1());
		task_pBar = new ProgressDialog(this);
		task_pBar.setTitle("正在请求数据");
		task_pBar.setMessage("请稍候...");
		task_pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		task_pBar.setCancelable(false);
		
		// Menu2初始化
		menuView2 = View.inflate(this, R.layout.menu_gridview, null);
		// menu2菜单对话框，使用自定义布局
		menuDialog2 = new AlertDialog.Builder(this).create();
		menuDialog2.setView(menuView2);
		menuDialog2.setCancelable(false);
		// 初始化menu2菜单对话框的列表项
		menuGrid2 = (GridView) menuView2.findViewById(R.id.gridview);
		menuGrid2.setAdapter(getMenuAdapter(menu_name_array2, menu_image_array2));
		// 列表项监听器
		menuGrid2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Positions follow menu_name_array2: 0 friend, 1 Moments, 2 SMS, 3 cancel, which
				// only closes the menu. The view goes back one page before sharing, while shareUrl
				// still holds the shared page.
				if (menuDialog2 != null) {
					menuDialog2.dismiss();
				}
				mWebview.goBack();
				switch (position) {
				case 0:
					shareToF();
					break;
				case 1:
					shareToFs();
					break;
				case 2:
					shareToM();
					break;
				case 3:
					break;
				}
			}
		});
	}

	/**
	 * Builds one row per name, each with keys itemImage and itemText bound to item_image and
	 * item_text. The image array is read at the same index, so it needs at least as many entries
	 * as the name array.
	 */
	private SimpleAdapter getMenuAdapter(String[] menuNameArray,
			int[] imageResourceArray) {

		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}

		SimpleAdapter simperAdapter = new SimpleAdapter(this, data,
				R.layout.menu_item, new String[] { "itemImage", "itemText" },
				new int[] { R.id.item_image, R.id.item_text });
		return simperAdapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_web);
		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null,
				SakConfig.DATABASE_VERSION);

		// Extras: url is needed. uid, username, login and isGet are optional; a missing username
		// makes encode throw, which leaves loginName as an empty string.
		Bundle bundle = getIntent().getExtras();

		url = bundle.getString("url");

		long imid = 0;
		String loginName = "";
		try {
			imid = bundle.getLong("uid");
			loginName = URLEncoder.encode(bundle.getString("username"), "UTF-8");
		} catch (Exception e) {
		}
		try {
			lb = (LoginBean) bundle.getSerializable("login");
		} catch (Exception e) {
			lb = null;
		}
		
		boolean isGet = false;
		try {
			isGet = bundle.getBoolean("isGet");
		} catch (Exception e) {
		}
		
		
		System.out.println(isGet ? "url with get" : "url with post");
		// Form body for the POST, for example uid 42 with name "a b" gives
		// sakWebPostIMID=42&sakWebPostLoginName=a+b, since URLEncoder encodes spaces as plus
		// signs.
		String postData = "sakWebPostIMID=" + imid + "&sakWebPostLoginName="
				+ loginName;
				

		// webInit must run before the load below because it creates mWebview; WeiXin_init supplies
		// the wxApi that the share menu uses.
		buttonInit();
		webInit();
		WeiXin_init();
		if (isGet) {
			mWebview.loadUrl(url);
		} else {
			mWebview.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
		}

	}

	/**
	 * Unless a result was already set, returns RESULT_OK to the caller, then applies a fade
	 * transition after super.finish().
	 */
	@Override
	public void finish() {

		if (finishSetsResult) {
			Intent i = new Intent(ShowWebActivity.this, MainActivity.class);
			setResult(RESULT_OK, i);
		}
		super.finish();

		// 设置页面消失时的动画效果
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * Creates the WeChat API handle and registers the configured app id; shareToF and shareToFs
	 * send their requests through it.
	 */
	public void WeiXin_init() {
		wxApi = WXAPIFactory.createWXAPI(this, SakConfig.WEIXIN_APPID, true);
		wxApi.registerApp(SakConfig.WEIXIN_APPID);
	}

	/**
	 * Sends the shared page, the app icon as thumbnail and a fixed title and text to a WeChat
	 * chat. The transaction id is the current time in milliseconds.
	 */
	public void shareToF() {

		if (!shareUrl.isEmpty()) {
			HttpTool ht = new HttpTool();
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.ic_launcher);// 获得我们应用的图标
			byte[] b = ht.getBitmapByte(bitmap);

			WXWebpageObject webpage = new WXWebpageObject();
			// The query parameter is appended with "&", so the shared URL ends with
			// customerindexid=1 whatever the page URL was.
			webpage.webpageUrl = shareUrl + "&customerindexid=1";

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = webpage;
			msg.title = "鸡毛信求职";
			msg.description = "这是一个支持信使计划的职位，成功面试此职位可返现5元。";
			msg.thumbData = b;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			wxApi.sendReq(req);

		}

	}

	/**
	 * Same message as shareToF, but sent to the WeChat Moments timeline scene with a longer title.
	 */
	public void shareToFs() {
		if (!shareUrl.isEmpty()) {
			HttpTool ht = new HttpTool();
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.ic_launcher);// 获得我们应用的图标
			byte[] b = ht.getBitmapByte(bitmap);

			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = shareUrl + "&customerindexid=1";

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = webpage;
			msg.title = "这是一个支持信使计划的职位，成功面试可返现5元。";
			msg.description = "这是一个支持信使计划的职位，成功面试可返现5元。";
			msg.thumbData = b;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			wxApi.sendReq(req);
		}
	}

	/**
	 * Opens the SMS composer with no recipient and a body made of fixed text followed by the page
	 * URL and customerindexid=1.
	 */
	public void shareToM() {

		if (!shareUrl.isEmpty()) {
			String tar = "";
			String msg = "这是一个支持信使计划的职位，成功面试此职位可返现5元。 "
					+ shareUrl
					+ "&customerindexid=1";
			Uri smsToUri = Uri.parse("smsto:" + tar);
			Intent i = new Intent(Intent.ACTION_VIEW, smsToUri);
			i.putExtra("sms_body", msg);
			i.setType("vnd.android-dir/mms-sms");
			startActivity(i);
		}
	}

	/**
	 * Counts a network that is still connecting as connected; it is false when there is no active
	 * network.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnectedOrConnecting();
	}

	// sakWeb commands are taken only from pages of the app's own server
	public static boolean isOwnPage(WebView view) {
		String page = view.getUrl();
		return page != null && page.startsWith("http://" + SakConfig.DHADDRESS + "/");
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void webInit() {

		mWebview = (WebView) findViewById(R.id.web1);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setDomStorageEnabled(true);
		mWebview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			// Every URL is handled here and true is always returned, so the WebView never loads a
			// link by itself.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String u) {
				String url = u;
				// JS调native
				int ind = u.indexOf("example-app:");
				if (ind != -1) {
					url = u.substring(ind + 12);
				}

				String[] parts = url.split("://");
				if (parts.length == 2) {
					String scheme = parts[0];
					String command = parts[1];
					if (scheme.equals("sakWeb")) {
						// Exactly three comma-separated arguments are needed, for example
						// option=toim,uid=42,x or option=tologin,lname=a,password=b. A field
						// without its key makes the [1] index throw, which is caught and only
						// printed.
						String[] args = command.split(",");
						if (args.length == 3 && isOwnPage(view)) {
							try {
								String option = args[0].split("option=")[1];
								if (option.equals("toim")) {
									String uid = args[1].split("uid=")[1];
									if (!uid.isEmpty()) {
										goToIM(uid);
									}
								} else if (option.equals("tologin")) {
									String ln = args[1].split("lname=")[1];
									String pa = args[2].split("password=")[1];
									Intent i = new Intent(ShowWebActivity.this,
											LoginActivity.class);
									i.putExtra("ln", ln);
									i.putExtra("pa", pa);
									// The credentials go back to the caller as the result, and
									// finishSetsResult is cleared before finish() so that the
									// generic result does not overwrite them.
									setResult(RESULT_OK, i);
									finishSetsResult = false;
									finish();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} else {
						// Ordinary links load in the same view when a network is available;
						// otherwise the bundled 404 page is shown.
						if (isNetworkConnected()) {
							view.loadUrl(url);
						} else {
							view.loadUrl("file:///android_asset/local/404.html");
						}
					}
				} else {
					if (isNetworkConnected()) {
						view.loadUrl(url);
					} else {
						view.loadUrl("file:///android_asset/local/404.html");
					}
				}

				return true;
			}

		});

		mWebview.setWebChromeClient(new WebChromeClient() {
			// Shows the alert text in a dialog that ignores keys and can't be cancelled, but
			// confirms the JS result at once, so the page is not blocked while the dialog is open.
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setTitle("提醒").setMessage(message)
						.setPositiveButton("确定", null);
				// 不需要绑定按键事件
				// 屏蔽keycode等于84之类的按键
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return true;
					}
				});
				// 禁止响应按back键的事件
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();
				result.confirm();// 因为没有绑定事件，需要强行confirm,否则页面会变黑显示不了内容。
				return true;
			}

			// File input callbacks; only one chooser request is served at a time
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				// A second request that arrives while one is pending is dropped without its
				// callback being answered.
				if (mUploadMessage == null) {
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("*/*");
					ShowWebActivity.this.startActivityForResult(
							Intent.createChooser(i, "File Chooser"),
							FILECHOOSER_RESULTCODE);
				}
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, "");
			}

			// Wraps the multi-file callback in a single-Uri callback; a null value is passed
			// through as null rather than as an empty array. The method returns true only if this
			// wrapper became the pending request, that is, if the chooser was started.
			@Override
			public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				ValueCallback<Uri> one = new ValueCallback<Uri>() {
					@Override
					public void onReceiveValue(Uri value) {
						filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
					}
				};
				openFileChooser(one, "");
				return mUploadMessage == one;
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				openFileChooser(uploadMsg, acceptType);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);

				// 点击分享
				if (title.indexOf("Share") != -1) {
					shareUrl = mWebview.getOriginalUrl();
					if (menuDialog2 == null) {
						menuDialog2 = new AlertDialog.Builder(
								ShowWebActivity.this).setView(menuView2).show();
					} else {
						menuDialog2.show();
					}
				} else {
					shareUrl = "";
				}

				// A page title may carry the same sakWeb command as a link, handled in the same
				// way and also only on the app's own server.
				String[] parts = title.split("://");
				if (parts.length == 2) {
					String scheme = parts[0];
					String command = parts[1];
					if (scheme.equals("sakWeb")) {
						String[] args = command.split(",");
						if (args.length == 3 && isOwnPage(view)) {
							try {
								String option = args[0].split("option=")[1];
								if (option.equals("toim")) {
									String uid = args[1].split("uid=")[1];
									if (!uid.isEmpty()) {
										goToIM(uid);
									}
								} else if (option.equals("tologin")) {
									String ln = args[1].split("lname=")[1];
									String pa = args[2].split("password=")[1];
									Intent i = new Intent(ShowWebActivity.this,
											LoginActivity.class);
									i.putExtra("ln", ln);
									i.putExtra("pa", pa);
									setResult(RESULT_OK, i);
									finishSetsResult = false;
									finish();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

		});

		// Downloads are passed to whatever app handles ACTION_VIEW for the URL.
		mWebview.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// A cancelled chooser or a missing intent delivers null to the page. The callback is then
		// cleared, so that openFileChooser accepts the next request.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}

	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Blocking POST to the FriendDes endpoint with the login stored in lb, which must be set. Any
	 * failure, or success=false, gives a bean with a placeholder name and empty images.
	 */
	public ListBean getListBeanFromUidByHttp(long uid) {

		ListBean listBean = new ListBean();

		// 构建post请求
		ArrayList<String[]> query = new ArrayList<String[]>();
		query.add(new String[] { "loginName", lb.getLoginName() });
		query.add(new String[] { "password", lb.getPassword() });
		query.add(new String[] { "target", uid + "" });

		HttpTool ht = new HttpTool();
		String res = ht.executePost("http://" + SakConfig.DHADDRESS
				+ "/NMGClient/FriendDes", query);

		String fuid = "" + uid;

		try {
			JSONObject result = new JSONObject(res);
			if (result.getBoolean("success")) {
				long targetUid = Long.parseLong(fuid);
				String imgUrl = result.getString("imgUrl");
				String backImg = result.getString("backImg");
				String nickName = result.getString("nickName");

				// Type comes from the uid's last digit: 1 gives 0, 3 gives 1, 0 gives 2, and any
				// other digit keeps 0. For example uid 123 ends in 3, so type is 1.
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

			} else {

				listBean.setUid(Long.parseLong(fuid));
				listBean.setUserName("未知目标");
				listBean.setSign("");
				listBean.setMenu("");
				listBean.setImg("");
				listBean.setImgb("");
				listBean.setType(0);
				listBean.setRemark("");
			}
		} catch (Exception e) {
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

	public ListBean getListBeanFromUid(long uid) {
		ListBean listBean = getListBeanFromUidByHttp(uid);
		System.out.println("by net");
		return listBean;

	}

	/**
	 * Null or empty messages are logged as "error", so every call writes a log line.
	 */
	public void showLog(String msg) {

		if (msg == null || msg.isEmpty()) {
			msg = "error";
		}
		Log.v("!", msg);
	}

	/**
	 * Asynchronous version of the FriendDes lookup: on success=true it builds the target bean with
	 * the same last-digit type rule and opens ImActivity with the login and the target. A failure
	 * or parse error opens nothing.
	 */
	public void goToIM(String uid) {
		final String fuid = "" + uid;

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("target", uid);
		client.post("http://" + SakConfig.DHADDRESS + "/NMGClient/FriendDes",
				params, new TextHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();

					}

					@Override
					public void onSuccess(int arg0, Header[] arg1,
							String arg2) {

						try {
							ListBean listBean = new ListBean();
							JSONObject result = new JSONObject(arg2);
							if (result.getBoolean("success")) {
								long targetUid = Long.parseLong(fuid);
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

								if (lb != null) {
									Intent im = new Intent(ShowWebActivity.this,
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

					@Override
					public void onFailure(int arg0, Header[] arg1,
							String arg2, Throwable arg3) {

					}
				});
	}

	/**
	 * The close button calls finish(), which returns RESULT_OK to the caller unless a login result
	 * was set.
	 */
	class ButtonClick1 implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			finish();

		}
	}

}
