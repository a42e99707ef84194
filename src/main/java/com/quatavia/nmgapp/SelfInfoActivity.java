/*
 * Shows and edits the logged-in user's profile: eight text fields and an album of up to six
 * photos. onCreate reads the LoginBean from the intent and wires the views in buttonInit, then
 * querySelfInfo fetches the profile and fills the text rows, the photo slots and imgList. Tapping
 * a row opens an editor activity; its result returns through onActivityResult, is checked against
 * a pattern and sent by editSelfInfo. Tapping a slot either picks or shoots a new image, which
 * setImg saves and uploadImg sends, or offers set-avatar and delete for an existing photo. Every
 * request carries the login name and password from lb, and successful edits, uploads and deletes
 * call querySelfInfo again to redraw the screen.
 */
package com.quatavia.nmgapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.limit.util.SakConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.quatavia.nmgapp.tools.imageView.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 修改个人信息的页面
 *
 */
public class SelfInfoActivity extends Activity {

	/**
	 * Horizontal, non-cancelable progress dialog built in buttonInit; only uploadImg shows and
	 * cancels it, so the user cannot dismiss it while an upload runs.
	 */
	private ProgressDialog self_task_pBar;
	View bt1 = null;
	/**
	 * Logged-in user taken from the "login" extra in onCreate; every request reads its login name
	 * and password from here, and the city picker receives it too.
	 */
	LoginBean lb = null;
	/**
	 * Six photo slots in display order: slot N shows album entry N-1, and the first empty visible
	 * slot acts as an add button showing the plus image.
	 */
	RoundImageView sendImg1 = null;
	RoundImageView sendImg2 = null;
	RoundImageView sendImg3 = null;
	RoundImageView sendImg4 = null;
	RoundImageView sendImg5 = null;
	RoundImageView sendImg6 = null;
	/**
	 * Eight profile rows, each filled by querySelfInfo with a label plus the matching cached value
	 * below, and each opening its own editor when tapped.
	 */
	TextView textview1 = null;
	TextView textview2 = null;
	TextView textview3 = null;
	TextView textview4 = null;
	TextView textview5 = null;
	TextView textview6 = null;
	TextView textview7 = null;
	TextView textview8 = null;

	/**
	 * Last values loaded from the server; the editor launchers pass nickName, year, realName,
	 * phone and salary as the "des" extra so the editor can show the current value.
	 */
	String nickName = "";
	String sex = "";
	String year = "";
	String area = "";
	String realName = "";
	String phone = "";
	String typeDes = "";
	String salary = "";

	/**
	 * Photo IDs of the album in slot order, cleared at the start of each querySelfInfo and
	 * appended per entry; its size tells UpImg1 to UpImg6 whether their slot holds a photo, e.g.
	 * size 2 means slots 1 and 2 are filled.
	 */
	ArrayList<String> imgList = new ArrayList<String>();

	/**
	 * Content URI created for the camera's output in showImgWin; setImg falls back to it when the
	 * camera result carries no intent or no URI.
	 */
	private Uri photoUri;

	@Override
	public void onResume() {
		super.onResume();
		// Reports the page session start to the Umeng analytics agent; onPause reports its end.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the onResume call so the agent can measure time spent on this page.
		MobclickAgent.onPause(this);
	}

	/**
	 * 页面初始化,绑定按钮新功能，主要是更换图片以及与用户交互（点击）的一些操作
	 */
	public void buttonInit() {
		// Dialog is built once here and reused for every upload; it is only shown by uploadImg's
		// onStart.
		this.self_task_pBar = new ProgressDialog(this);
		this.self_task_pBar.setTitle("正在处理数据");
		this.self_task_pBar.setMessage("请稍候...");
		this.self_task_pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.self_task_pBar.setCancelable(false);

		this.bt1 = this.findViewById(R.id.button1);

		this.sendImg1 = (RoundImageView) this.findViewById(R.id.sendImg1);
		this.sendImg2 = (RoundImageView) this.findViewById(R.id.sendImg2);
		this.sendImg3 = (RoundImageView) this.findViewById(R.id.sendImg3);
		this.sendImg4 = (RoundImageView) this.findViewById(R.id.sendImg4);
		this.sendImg5 = (RoundImageView) this.findViewById(R.id.sendImg5);
		this.sendImg6 = (RoundImageView) this.findViewById(R.id.sendImg6);

		this.textview1 = (TextView) this.findViewById(R.id.text1);
		this.textview2 = (TextView) this.findViewById(R.id.text2);
		this.textview3 = (TextView) this.findViewById(R.id.text3);
		this.textview4 = (TextView) this.findViewById(R.id.text4);
		this.textview5 = (TextView) this.findViewById(R.id.text5);
		this.textview6 = (TextView) this.findViewById(R.id.text6);
		this.textview7 = (TextView) this.findViewById(R.id.text7);
		this.textview8 = (TextView) this.findViewById(R.id.text8);

		// The back button only calls finish, which sends RESULT_OK back to the caller.
		this.bt1.setOnClickListener(new ButtonClick1());

		// Each slot gets its own listener because each one compares imgList's size with its own
		// index before choosing between the picker and the photo dialog.
		this.sendImg1.setOnClickListener(new UpImg1());
		this.sendImg2.setOnClickListener(new UpImg2());
		this.sendImg3.setOnClickListener(new UpImg3());
		this.sendImg4.setOnClickListener(new UpImg4());
		this.sendImg5.setOnClickListener(new UpImg5());
		this.sendImg6.setOnClickListener(new UpImg6());

		// Each row gets its own listener carrying its request code (1100 to 1800), which
		// onActivityResult uses to choose the validation for the returned value.
		this.textview1.setOnClickListener(new ChangeText1());
		this.textview2.setOnClickListener(new ChangeText2());
		this.textview3.setOnClickListener(new ChangeText3());
		this.textview4.setOnClickListener(new ChangeText4());
		this.textview5.setOnClickListener(new ChangeText5());
		this.textview6.setOnClickListener(new ChangeText6());
		this.textview7.setOnClickListener(new ChangeText7());
		this.textview8.setOnClickListener(new ChangeText8());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_self_info);

		// 获取登录的用户信息
		this.lb = (LoginBean) this.getIntent().getExtras()
				.getSerializable("login");

		// buttonInit must run before querySelfInfo, because the query's onStart immediately resets
		// the slot views and would fail on unassigned fields.
		this.buttonInit();
		// 获取当前用户的详细信息
		this.querySelfInfo();
	}

	/**
	 * 结束当前页，并返回结果
	 */
	@Override
	public void finish() {
		// The intent only carries the RESULT_OK code back to the caller; the back button and the
		// system Back key, whose default handling calls finish, both end here.
		Intent back = new Intent(SelfInfoActivity.this, SelfActivity.class);
		setResult(RESULT_OK, back);
		super.finish();
		// The fade animation is applied right after super.finish, the point at which an override
		// of the exit transition takes effect.
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Same fade transition for every activity started from this page, applied right after the
		// start call.
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	// 处理选图、拍照以及修改信息页面返回的结果，按照requestCode做不同的处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers and editors return another result code and are ignored entirely.
		if (resultCode == RESULT_OK) {
			// Codes 2100 to 2600 come from showImgWin through UpImg1 to UpImg6; the slot number
			// picks the local file name, e.g. 2300 saves to gcimg3.jpg, and data may be null for a
			// camera shot.
			if (requestCode == 2100) {
				this.setImg(1, "gcimg1.jpg", data);
			} else if (requestCode == 2200) {
				this.setImg(2, "gcimg2.jpg", data);
			} else if (requestCode == 2300) {
				this.setImg(3, "gcimg3.jpg", data);
			} else if (requestCode == 2400) {
				this.setImg(4, "gcimg4.jpg", data);
			} else if (requestCode == 2500) {
				this.setImg(5, "gcimg5.jpg", data);
			} else if (requestCode == 2600) {
				this.setImg(6, "gcimg6.jpg", data);
			} else if (requestCode == 1100) {
				// Codes 1100 to 1800 come from ChangeText1 to ChangeText8; except for 1400, the
				// key sent to the server is read back from the editor's result.
				if (data != null) {
					// The nickname must match in full: 1 to 10 characters that are digits, ASCII
					// letters or ideographs from U+4E00 to U+9FA5; "abc中文1" passes, while "a b"
					// fails on the space and 11 characters fail the length bound.
					String k = data.getStringExtra("key");
					String v = data.getStringExtra("value");
					// 判断格式是否符合要求
					if (!v.matches("[0-9a-zA-Z\u4e00-\u9fa5]{1,10}")) {
						// 只能为1-10位数字、字母、中文
						showMsg("昵称只能是1-10位数字、字母、中文");
					} else {
						// 修改服务器上的数据
						this.editSelfInfo(k, v);
					}
				}

			} else if (requestCode == 1200) {
				if (data != null) {
					// Sex comes from a fixed option list, so the value is sent without a pattern
					// check.
					String k = data.getStringExtra("key");
					String v = data.getStringExtra("value");
					// 修改服务器上的数据
					this.editSelfInfo(k, v);
				}
			} else if (requestCode == 1300) {
				if (data != null) {
					// "[1-9][0-9]" means exactly two digits with a non-zero first one: "25"
					// passes, while "5", "05" and "100" fail, which gives the 10 to 99 range in
					// the message.
					String k = data.getStringExtra("key");
					String v = data.getStringExtra("value");
					// 判断格式是否符合要求
					if (!v.matches("[1-9][0-9]")) {
						showMsg("年龄只能是10-99之间的整数");
					} else {
						// 修改服务器上的数据
						this.editSelfInfo(k, v);
					}
				}
			} else if (requestCode == 1400) {
				if (data != null) {
					// The city picker returns only the value, under "cityValue", so the key is
					// fixed to "area".
					String k = "area";
					String v = data.getStringExtra("cityValue");
					// 修改服务器上的数据
					this.editSelfInfo(k, v);
				}
			} else if (requestCode == 1500) {
				if (data != null) {
					// Real name must be 2 to 16 ideographs and nothing else: "张三" passes, while
					// "张" (too short) or "Zhang" (Latin letters) fails.
					String k = data.getStringExtra("key");
					String v = data.getStringExtra("value");
					// 判断格式是否符合要求
					if (!v.matches("[\u4e00-\u9fa5]{2,16}")) {
						showMsg("真实姓名只能2-16位中文");
					} else {
						// 修改服务器上的数据
						this.editSelfInfo(k, v);
					}
				}
			} else if (requestCode == 1600) {
				if (data != null) {
					// Phone must be exactly 11 digits, starting with 1 and then a digit from 3 to
					// 8: "13812345678" passes, "12812345678" fails on the second digit, and ten
					// digits fail on length.
					String k = data.getStringExtra("key");
					String v = data.getStringExtra("value");
					// 判断格式是否符合要求
					if (!v.matches("[1][3-8][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]")) {
						showMsg("电话只能是手机号码");
					} else {
						// 修改服务器上的数据
						this.editSelfInfo(k, v);
					}
				}
			} else if (requestCode == 1700) {
				if (data != null) {
					// Job type comes from a fixed option list, so it is sent without a pattern
					// check.
					String k = data.getStringExtra("key");
					String v = data.getStringExtra("value");
					// 修改服务器上的数据
					this.editSelfInfo(k, v);
				}
			} else if (requestCode == 1800) {
				if (data != null) {
					// Salary must be 1 to 8 digits: "5000" passes, while "123456789" is too long
					// and "5000.5" fails on the dot.
					String k = data.getStringExtra("key");
					String v = data.getStringExtra("value");
					// 判断格式是否符合要求
					if (!v.matches("\\d{1,8}")) {
						showMsg("薪水只能是1-8位数字");
					} else {
						// 修改服务器上的数据
						this.editSelfInfo(k, v);
					}
				}
			}
		}
		// Every result is passed on to the superclass after this class has handled it.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void showLog(String msg) {
		// Null or empty text is replaced with "error" so a line is still written under the tag
		// "!".
		if (msg == null || msg.isEmpty()) {
			msg = "error";
		}
		Log.v("!", msg);
	}

	public void showMsg(String msg) {
		// Short toast on this activity; every request handler reports its outcome through it.
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 选择上传照片的方式：相册或拍照
	 * 
	 * @param code
	 *            哪一个图片上传
	 */
	public void showImgWin(int code) {
		// The code is captured as final so the anonymous listeners can pass the slot's request
		// code on, routing the picked image back to the right slot in onActivityResult.
		final int imgCode = code;
		AlertDialog adRef = new AlertDialog.Builder(this).create();
		adRef.setTitle("请选择操作？");
		// setButton adds the positive button: the system content picker restricted to image MIME
		// types.
		adRef.setButton("相册", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, imgCode);
				arg0.cancel();
			}
		});
		// setButton3 adds the neutral button; an empty MediaStore row is inserted first so the
		// camera writes the full-size photo to that URI, which is kept in photoUri for setImg.
		adRef.setButton3("拍照", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// 调用系统照相获取图片
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					ContentValues values = new ContentValues();
					photoUri = SelfInfoActivity.this.getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							values);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					startActivityForResult(intent, imgCode);
				} else {
					// Without mounted external storage, no row is inserted and no camera is
					// started.
					showMsg("内存卡不存在");
				}
				arg0.cancel();
			}
		});
		// setButton2 adds the negative button, which only closes the dialog.
		adRef.setButton2("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.cancel();
			}
		});
		adRef.show();
	}

	/**
	 * 对图片进行别的操作：删除或设为头像
	 * 
	 * @param imgId
	 *            图片的编号
	 */
	public void imgDialog(String imgId) {
		// The photo ID comes from imgList and is captured as final for the listeners.
		final String fimgId = imgId;
		AlertDialog adRef = new AlertDialog.Builder(this).create();
		adRef.setTitle("你想对这个图怎么样？");

		// After a successful call, setAvatar only shows a toast; unlike delImg it does not reload
		// the album.
		adRef.setButton("设为头像", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				setAvatar(fimgId);
				arg0.cancel();
			}
		});
		adRef.setButton3("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				delImg(fimgId);
				arg0.cancel();
			}
		});
		adRef.setButton2("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.cancel();
			}
		});
		adRef.show();
	}

	/**
	 * 新增图片
	 * 
	 * @param index
	 *            上传图片的类型：1、2等
	 * @param fName
	 *            保存到本地的图片名字，如：gcimg1.jpg
	 * @param data
	 *            返回的intent，最后由这个拿到上传图片的路径
	 */
	private void setImg(int index, String fName, Intent data) {
		try {
			Uri uri = null;
			// A camera given EXTRA_OUTPUT may return no intent or an intent without data, so the
			// URI saved in showImgWin is used instead.
			if (data == null) {
				uri = photoUri;
			} else {
				uri = data.getData();
				// 取不到图片uri时使用拍照时的uri
				if (uri == null) {
					uri = photoUri;
				}
			}
			ContentResolver resolver = this.getContentResolver();
			// The MIME type comes from the content resolver, and only types starting with "image"
			// go on to be decoded.
			String fileType = resolver.getType(uri);
			this.showLog("拿到啦！" + fileType);
			if (fileType.startsWith("image")) {
				// The URI is turned into a file path through the DATA column of the first cursor
				// row; a missing column makes getColumnIndexOrThrow throw, which the catch below
				// handles.
				String[] proj = { MediaStore.MediaColumns.DATA };
				Cursor actualimagecursor = this.managedQuery(uri, proj, null,
						null, null);
				int actual_image_column_index = actualimagecursor
						.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
				actualimagecursor.moveToFirst();
				String img_path = actualimagecursor
						.getString(actual_image_column_index);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode pass reads only the dimensions, without allocating pixel
				// memory.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(img_path, options);
				// Sample size is the height divided by 256, truncated: 1024 gives 4, and 3000
				// gives 11 (from 11.71), which the decoder rounds down to the power of two 8;
				// heights under 256 give 0, which is clamped to 1 so the image decodes at full
				// size.
				options.inSampleSize = (int) (options.outHeight / (float) 256);
				if (options.inSampleSize <= 0) {
					options.inSampleSize = 1;
				}
				options.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeFile(img_path, options);
				// 保存bitmap到本地
				String mFileName = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				// The file goes to the root of external storage under fName, so uploadImg, given
				// the same name, rebuilds the same path.
				mFileName = mFileName + "/" + fName;
				// The upload starts only after a successful save; a failed save is reported as
				// missing storage.
				boolean saved = this.saveMyBitmap(mFileName, bitmap);
				if (!saved) {
					this.showMsg("需要安装SD卡");
				} else {
					// 上传图片
					this.uploadImg(fName);
				}
			} else {
				this.showMsg("选择的不是图片");
			}
		} catch (Exception ex) {
			// Any exception in the chain above, e.g. a null MIME type or an empty cursor, is
			// reported to Umeng and shown as a generic toast.
			MobclickAgent.reportError(this, ex);
			this.showMsg("获取图片出错");
		}
	}

	/**
	 * 把图片保存为本地JPEG文件
	 * 
	 * @param bitName
	 *            保存的文件路径
	 * @param b
	 *            要保存的图片
	 * @return 是否保存成功
	 */
	public boolean saveMyBitmap(String bitName, Bitmap b) {
		boolean res = false;
		try {
			File f = new File(bitName);
			// createNewFile returns false when the file already exists and the result is ignored;
			// the stream then overwrites it, so each slot reuses its own file.
			f.createNewFile();
			FileOutputStream fOut = new FileOutputStream(f);
			// The downsampled bitmap is re-encoded as JPEG at maximum quality, 100.
			b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
			// res is true only when compress, flush and close all finish without an exception.
			res = true;
		} catch (Exception ee) {
			ee.printStackTrace();
			res = false;
		}

		return res;
	}

	/**
	 * 读取本地图片
	 * 
	 * @param url
	 *            当前的图片地址，即本地地址
	 * @return 图片，文件不存在时为null
	 */
	public static Bitmap getLoacalBitmap(String url) {
		try {
			// Decodes at full size without sampling; null comes back on an IOException such as a
			// missing file, and decodeStream itself yields null for data it cannot decode.
			FileInputStream fis = new FileInputStream(url);
			Bitmap bm = BitmapFactory.decodeStream(fis); // 把流转化为Bitmap图片
			fis.close();
			return bm;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取当前用户的详细信息以及相册
	 */
	public void querySelfInfo() {
		// A new client is created for each call; the response arrives through the handler below.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", this.lb.getLoginName());
		params.put("password", this.lb.getPassword());
		client.post("http://" + SakConfig.DHADDRESS + "/NMGClient/MyInfo",
				params, new TextHttpResponseHandler() {
					@Override
					public void onStart() {
						// onStart runs before the response arrives: all six slots are reset to the
						// plus image, only slot 1 stays visible and imgList is cleared, so a
						// failed request leaves an empty album with one add slot.
						SelfInfoActivity.this.sendImg1
								.setImageResource(R.drawable.plus5);

						SelfInfoActivity.this.sendImg2
								.setImageResource(R.drawable.plus5);

						SelfInfoActivity.this.sendImg3
								.setImageResource(R.drawable.plus5);

						SelfInfoActivity.this.sendImg4
								.setImageResource(R.drawable.plus5);

						SelfInfoActivity.this.sendImg5
								.setImageResource(R.drawable.plus5);

						SelfInfoActivity.this.sendImg6
								.setImageResource(R.drawable.plus5);

						SelfInfoActivity.this.sendImg1
								.setVisibility(View.VISIBLE);
						SelfInfoActivity.this.sendImg2
								.setVisibility(View.GONE);
						SelfInfoActivity.this.sendImg3
								.setVisibility(View.GONE);
						SelfInfoActivity.this.sendImg4
								.setVisibility(View.GONE);
						SelfInfoActivity.this.sendImg5
								.setVisibility(View.GONE);
						SelfInfoActivity.this.sendImg6
								.setVisibility(View.GONE);

						SelfInfoActivity.this.imgList
								.clear();
						super.onStart();
					}

					// Failure is silent; the reset done in onStart remains on screen.
					@Override
					public void onFailure(int arg0, Header[] arg1, String arg2,
							Throwable arg3) {
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, String arg2) {
						try {
							JSONObject json = new JSONObject(arg2);
							// When success is false, nothing is updated; a missing field throws
							// JSONException into the catch, after any earlier fields were already
							// assigned.
							boolean success = json.getBoolean("success");
							if (success) {
								SelfInfoActivity.this.nickName = json
										.getString("nickName");
								SelfInfoActivity.this.sex = json
										.getString("sex");
								SelfInfoActivity.this.year = json
										.getString("year");
								SelfInfoActivity.this.area = json
										.getString("area");
								SelfInfoActivity.this.realName = json
										.getString("realName");
								SelfInfoActivity.this.phone = json
										.getString("phone");
								SelfInfoActivity.this.typeDes = json
										.getString("typeDes");
								SelfInfoActivity.this.salary = json
										.getString("salary");
								// The album is read before any row is redrawn, so a missing
								// "album" key leaves the text views unchanged even though the
								// cached strings were already replaced.
								JSONArray album = json.getJSONArray("album");

								// 显示相关信息
								SelfInfoActivity.this.textview1
										.setText("昵称："
												+ SelfInfoActivity.this.nickName);
								SelfInfoActivity.this.textview2
										.setText("性别："
												+ SelfInfoActivity.this.sex);
								SelfInfoActivity.this.textview3
										.setText("年龄："
												+ SelfInfoActivity.this.year);
								SelfInfoActivity.this.textview4
										.setText("家乡："
												+ SelfInfoActivity.this.area);
								SelfInfoActivity.this.textview5
										.setText("真实姓名："
												+ SelfInfoActivity.this.realName);
								SelfInfoActivity.this.textview6
										.setText("电话："
												+ SelfInfoActivity.this.phone);
								SelfInfoActivity.this.textview7
										.setText("职位类型："
												+ SelfInfoActivity.this.typeDes);
								SelfInfoActivity.this.textview8
										.setText("薪水："
												+ SelfInfoActivity.this.salary);

								// One options object is shared by all slots: a loading
								// placeholder, the user image on failure, memory and disk caching,
								// and the ALPHA_8 bitmap config.
								DisplayImageOptions options = new DisplayImageOptions.Builder()
										.showImageOnLoading(R.drawable.jiazai)
										.showImageOnFail(R.drawable.user)
										.cacheInMemory(true).cacheOnDisk(true)
										.bitmapConfig(Bitmap.Config.ALPHA_8)
										.build();

								// 图片
								if (album.length() >= 1) {
									// Each block fills slot i and reveals slot i+1 as the next add
									// button; with 2 entries, slots 1 and 2 show photos, slot 3
									// shows the plus and slots 4 to 6 stay hidden; imgList gets
									// the IDs in the same order, so index i-1 matches slot i;
									// entries past the sixth are ignored.
									JSONObject temp = album.getJSONObject(0);
									String id = temp.getString("photoID");
									String img = temp.getString("imgUrl");
									ImageLoader
											.getInstance()
											.displayImage(
													img,
													SelfInfoActivity.this.sendImg1,
													options);
									SelfInfoActivity.this.sendImg1
											.setVisibility(View.VISIBLE);
									SelfInfoActivity.this.imgList
											.add(id);
									SelfInfoActivity.this.sendImg2
											.setVisibility(View.VISIBLE);
								}
								if (album.length() >= 2) {
									JSONObject temp = album.getJSONObject(1);
									String id = temp.getString("photoID");
									String img = temp.getString("imgUrl");
									ImageLoader
											.getInstance()
											.displayImage(
													img,
													SelfInfoActivity.this.sendImg2,
													options);
									SelfInfoActivity.this.sendImg2
											.setVisibility(View.VISIBLE);
									SelfInfoActivity.this.imgList
											.add(id);
									SelfInfoActivity.this.sendImg3
											.setVisibility(View.VISIBLE);
								}
								if (album.length() >= 3) {
									JSONObject temp = album.getJSONObject(2);
									String id = temp.getString("photoID");
									String img = temp.getString("imgUrl");
									ImageLoader
											.getInstance()
											.displayImage(
													img,
													SelfInfoActivity.this.sendImg3,
													options);
									SelfInfoActivity.this.sendImg3
											.setVisibility(View.VISIBLE);
									SelfInfoActivity.this.imgList
											.add(id);
									SelfInfoActivity.this.sendImg4
											.setVisibility(View.VISIBLE);
								}
								if (album.length() >= 4) {
									JSONObject temp = album.getJSONObject(3);
									String id = temp.getString("photoID");
									String img = temp.getString("imgUrl");
									ImageLoader
											.getInstance()
											.displayImage(
													img,
													SelfInfoActivity.this.sendImg4,
													options);
									SelfInfoActivity.this.sendImg4
											.setVisibility(View.VISIBLE);
									SelfInfoActivity.this.imgList
											.add(id);
									SelfInfoActivity.this.sendImg5
											.setVisibility(View.VISIBLE);
								}
								if (album.length() >= 5) {
									JSONObject temp = album.getJSONObject(4);
									String id = temp.getString("photoID");
									String img = temp.getString("imgUrl");
									ImageLoader
											.getInstance()
											.displayImage(
													img,
													SelfInfoActivity.this.sendImg5,
													options);
									SelfInfoActivity.this.sendImg5
											.setVisibility(View.VISIBLE);
									SelfInfoActivity.this.imgList
											.add(id);
									SelfInfoActivity.this.sendImg6
											.setVisibility(View.VISIBLE);
								}
								if (album.length() >= 6) {
									JSONObject temp = album.getJSONObject(5);
									String id = temp.getString("photoID");
									String img = temp.getString("imgUrl");
									ImageLoader
											.getInstance()
											.displayImage(
													img,
													SelfInfoActivity.this.sendImg6,
													options);
									// The sixth block has no next slot to reveal, so with six
									// photos no add button is shown.
									SelfInfoActivity.this.sendImg6
											.setVisibility(View.VISIBLE);
									SelfInfoActivity.this.imgList
											.add(id);
								}

							}

						} catch (Exception e) {
							// Parse errors are only printed; the views keep whatever was set
							// before the failure.
							e.printStackTrace();
						}
					}
				});
	}

	class ButtonClick1 implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			SelfInfoActivity.this.finish();
		}
	}

	// 修改昵称
	class ChangeText1 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The editor gets the field key and the current value to display.
			Intent intent = new Intent(SelfInfoActivity.this,
					ChangeTextActivity.class);
			intent.putExtra("key", "nickName");
			intent.putExtra("des", nickName);
			startActivityForResult(intent, 1100);
		}
	}

	// 修改性别
	class ChangeText2 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// 下拉选项
			Intent intent = new Intent(SelfInfoActivity.this,
					ChangeSelectActivity.class);
			// The select editor gets the key and a string-array resource id listing the allowed
			// options.
			intent.putExtra("key", "sex");
			intent.putExtra("aid", R.array.sex);
			startActivityForResult(intent, 1200);
		}
	}

	// 修改年龄
	class ChangeText3 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SelfInfoActivity.this,
					ChangeTextActivity.class);
			intent.putExtra("key", "year");
			intent.putExtra("des", year);
			startActivityForResult(intent, 1300);
		}
	}

	// 修改家乡
	class ChangeText4 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SelfInfoActivity.this,
					ChooseCity2Activity.class);
			// The city picker receives the login bean and returns its choice under "cityValue".
			intent.putExtra("login", lb);
			startActivityForResult(intent, 1400);
		}
	}

	// 修改真实姓名
	class ChangeText5 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SelfInfoActivity.this,
					ChangeTextActivity.class);
			intent.putExtra("key", "realName");
			intent.putExtra("des", realName);
			startActivityForResult(intent, 1500);
		}
	}

	// 修改手机号
	class ChangeText6 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SelfInfoActivity.this,
					ChangeTextActivity.class);
			intent.putExtra("key", "phone");
			intent.putExtra("des", phone);
			startActivityForResult(intent, 1600);
		}
	}

	// 修改职位类型
	class ChangeText7 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// 下拉选项
			Intent intent = new Intent(SelfInfoActivity.this,
					ChangeSelectActivity.class);
			// The key sent is "postType", while the value shown on screen comes from the server's
			// "typeDes" field.
			intent.putExtra("key", "postType");
			intent.putExtra("aid", R.array.job);
			startActivityForResult(intent, 1700);
		}
	}

	// 修改薪水
	class ChangeText8 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SelfInfoActivity.this,
					ChangeTextActivity.class);
			intent.putExtra("key", "salary");
			intent.putExtra("des", salary);
			startActivityForResult(intent, 1800);
		}
	}

	class UpImg1 implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// A size of 0 means slot 1 is empty, so the picker opens; otherwise the dialog acts on
			// the first photo ID; each UpImg class makes the same test against its own slot index.
			if (SelfInfoActivity.this.imgList.size() <= 0) {
				SelfInfoActivity.this.showImgWin(2100);
			} else {
				SelfInfoActivity.this
						.imgDialog(SelfInfoActivity.this.imgList.get(0));
			}
		}
	}

	class UpImg2 implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// With one photo, size 1 is at most 1, so tapping slot 2 opens the picker with code
			// 2200.
			if (SelfInfoActivity.this.imgList.size() <= 1) {
				SelfInfoActivity.this.showImgWin(2200);
			} else {
				SelfInfoActivity.this
						.imgDialog(SelfInfoActivity.this.imgList.get(1));
			}
		}
	}

	class UpImg3 implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			if (SelfInfoActivity.this.imgList.size() <= 2) {
				SelfInfoActivity.this.showImgWin(2300);
			} else {
				SelfInfoActivity.this
						.imgDialog(SelfInfoActivity.this.imgList.get(2));
			}
		}
	}

	class UpImg4 implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			if (SelfInfoActivity.this.imgList.size() <= 3) {
				SelfInfoActivity.this.showImgWin(2400);
			} else {
				SelfInfoActivity.this
						.imgDialog(SelfInfoActivity.this.imgList.get(3));
			}
		}
	}

	class UpImg5 implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			if (SelfInfoActivity.this.imgList.size() <= 4) {
				SelfInfoActivity.this.showImgWin(2500);
			} else {
				SelfInfoActivity.this
						.imgDialog(SelfInfoActivity.this.imgList.get(4));
			}
		}
	}

	class UpImg6 implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			if (SelfInfoActivity.this.imgList.size() <= 5) {
				SelfInfoActivity.this.showImgWin(2600);
			} else {
				SelfInfoActivity.this
						.imgDialog(SelfInfoActivity.this.imgList.get(5));
			}
		}
	}

	/**
	 * 新增图片
	 * 
	 * @param fileName
	 *            SD卡根目录下的图片名字
	 */
	public void uploadImg(String fileName) {
		String mFileName = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// Rebuilds the same path that setImg wrote the image to.
		mFileName = mFileName + "/" + fileName;
		File file = new File(mFileName);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", this.lb.getLoginName());
		params.put("password", this.lb.getPassword());
		try {
			// The image is sent as a multipart file part named "img".
			params.put("img", file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		client.post("http://" + SakConfig.DHADDRESS + "/NMGClient/AddImg",
				params, new TextHttpResponseHandler() {
					@Override
					public void onStart() {
						// Progress is reset and the dialog shown while the upload runs; no
						// intermediate progress is set, so the bar jumps from 0 to 100.
						SelfInfoActivity.this.self_task_pBar.setProgress(0);
						SelfInfoActivity.this.self_task_pBar.show();
						super.onStart();
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, String arg2,
							Throwable arg3) {
						// cancel hides the dialog before the failure toast is shown.
						SelfInfoActivity.this.self_task_pBar.cancel();
						SelfInfoActivity.this.showMsg("上传失败");
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, String arg2) {
						SelfInfoActivity.this.self_task_pBar.setProgress(100);
						SelfInfoActivity.this.self_task_pBar.cancel();
						try {
							JSONObject json = new JSONObject(arg2);
							boolean success = json.getBoolean("success");
							if (success) {
								SelfInfoActivity.this.showMsg("上传成功");
								// Reloading the profile gives the new photo its slot and its ID in
								// imgList.
								SelfInfoActivity.this.querySelfInfo();
							} else {
								String temp = "上传失败";
								// optString returns an empty string when "msg" is absent, so the
								// default text is kept in that case.
								if (!json.optString("msg").isEmpty()) {
									temp = json.getString("msg");
								}
								SelfInfoActivity.this.showMsg(temp);
								return;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 删除图片
	 * 
	 * @param imgID
	 *            图片的ID
	 */
	public void delImg(String imgID) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", this.lb.getLoginName());
		params.put("password", this.lb.getPassword());
		// photoID is the value taken from imgList for the tapped slot.
		params.put("photoID", imgID);

		client.post("http://" + SakConfig.DHADDRESS + "/NMGClient/DelImg",
				params, new TextHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, String arg2,
							Throwable arg3) {
						SelfInfoActivity.this.showMsg("删除失败");
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, String arg2) {
						try {
							JSONObject json = new JSONObject(arg2);
							boolean success = json.getBoolean("success");
							if (success) {
								SelfInfoActivity.this.showMsg("删除成功");
								// Reloading shifts the remaining photos down one slot and realigns
								// imgList with the slots.
								SelfInfoActivity.this.querySelfInfo();
							} else {
								String temp = "删除失败";
								if (!json.optString("msg").isEmpty()) {
									temp = json.getString("msg");
								}
								SelfInfoActivity.this.showMsg(temp);
								return;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 把图片设为头像
	 * 
	 * @param imgID
	 *            图片的ID
	 */
	public void setAvatar(String imgID) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", this.lb.getLoginName());
		params.put("password", this.lb.getPassword());
		params.put("photoID", imgID);

		client.post("http://" + SakConfig.DHADDRESS + "/NMGClient/SetImg",
				params, new TextHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, String arg2,
							Throwable arg3) {
						SelfInfoActivity.this.showMsg("设置失败");
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, String arg2) {
						try {
							JSONObject json = new JSONObject(arg2);
							boolean success = json.getBoolean("success");
							if (success) {
								// Success only shows a toast; the album is not reloaded.
								SelfInfoActivity.this.showMsg("设置成功");
							} else {
								String temp = "设置失败";
								if (!json.optString("msg").isEmpty()) {
									temp = json.getString("msg");
								}
								SelfInfoActivity.this.showMsg(temp);
								return;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 修改信息项
	 * 
	 * @param k
	 *            要修改的项
	 * @param v
	 *            新的值
	 */
	public void editSelfInfo(String k, String v) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", this.lb.getLoginName());
		params.put("password", this.lb.getPassword());
		// The key and value arrive already checked against the pattern in onActivityResult, where
		// the field has one.
		params.put("key", k);
		params.put("value", v);

		client.post("http://" + SakConfig.DHADDRESS
				+ "/NMGClient/EditSelfInfo", params,
				new TextHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, String arg2,
							Throwable arg3) {
						SelfInfoActivity.this.showMsg("修改失败");
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, String arg2) {
						try {
							JSONObject json = new JSONObject(arg2);
							boolean success = json.getBoolean("success");
							if (success) {
								SelfInfoActivity.this.showMsg("修改成功");
								// Reloading redraws the text rows and refreshes the cached fields
								// that the editors receive as "des".
								SelfInfoActivity.this.querySelfInfo();
							} else {
								String temp = "修改失败";
								if (!json.optString("msg").isEmpty()) {
									temp = json.getString("msg");
								}
								SelfInfoActivity.this.showMsg(temp);
								return;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
}
