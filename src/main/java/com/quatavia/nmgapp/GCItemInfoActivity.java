/*
 * Shows one post from a list of posts, reads it from a string array and a login bean passed in the
 * launching intent, and lets the user comment on it, like it, play its audio or open a private
 * chat with its author. onCreate stores the extras, buttonInit binds the views and fills them from
 * the array, and getTucaoList loads the comment list. Each server call sends the bean's login name
 * and password, and its result is handled in the async callback. The activity keeps one
 * MediaPlayer and one lazily built PopupWindow, and releases the player in onDestroy.
 */
package com.quatavia.nmgapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.limit.util.SakConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GCItemInfoActivity extends Activity {

	/**
	 * Login data from the launching intent; getTucaoList, goTucao, goDianzan and goToIM all read
	 * its name and password, so it must be set in onCreate before any of them runs.
	 */
	LoginBean lb = null;
	// 本页面所需显示的所有参数
	String[] datas = null;

	/*
	 * ==========================================================
	 * =========================音频播放=========================
	 * ========================================================
	 */

	private MediaPlayer mPlayer = null;

	/*
	 * ==========================================================
	 * =========================界面组件间绑定=========================
	 * ========================================================
	 */

	String sid = null;

	// 返回按钮
	View bt1 = null;
	// 该界面的标题
	TextView tv5 = null;
	// 用户昵称
	TextView unameTv = null;
	// 发布时间段
	TextView timeTv = null;
	// 与用户的距离
	TextView distanceTv = null;
	// 描述，没有描述则不显示
	View descTvFa = null;
	/**
	 * The text goes in here, but it becomes visible only when its parent descTvFa is shown.
	 */
	TextView descTv = null;
	// 年龄
	TextView age_fTv = null;
	/**
	 * Only one of the two age views is made visible: sex "0" uses age_mTv and any other value uses
	 * age_fTv, each showing the birthday string as received.
	 */
	TextView age_mTv = null;
	// 用户头像
	ImageView iv1 = null;

	// 图片1
	View imgFa1 = null;
	/**
	 * img1 to img3 sit in the first row, imgFa1, and img4 to img6 in the second row, imgFa2.
	 */
	ImageView img1 = null;
	ImageView img2 = null;
	ImageView img3 = null;
	// 图片2
	View imgFa2 = null;
	ImageView img4 = null;
	ImageView img5 = null;
	ImageView img6 = null;

	// 音频播放
	View voiceFa = null;
	/**
	 * A tap here toggles playback of the post's audio; the parent voiceFa appears only when an
	 * audio URL is present.
	 */
	View voice = null;

	// 剩余次数
	TextView remain = null;

	// 更多操作
	View more = null;
	/**
	 * Created by initPopuptWindow and set back to null by its own touch listener, so the next tap
	 * on "more" builds a fresh one.
	 */
	private PopupWindow popupWindow; // 声明一个弹出框

	// 赞个数
	TextView likeN = null;
	// 评论
	TextView comN = null;
	// 评论框
	EditText et1 = null;
	// 回复按钮
	View send = null;
	// 评论列表
	SakListView tlv1 = null;

	// 所有吐槽列表项信息保存
	private ArrayList<Object[]> tcList = null; // 数据源

	// 列表适配器
	private TCListAdapter tcAdapter; // 自定义的适配器

	// ---------------------------------------------//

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
	 * Must run after setContentView and after datas is set; datas must hold at least 15 entries,
	 * because indexes 0 to 14 are read without a length check.
	 */
	public void buttonInit() {
		bt1 = findViewById(R.id.button1);
		tv5 = (TextView) findViewById(R.id.textView5);
		unameTv = (TextView) findViewById(R.id.uname);
		timeTv = (TextView) findViewById(R.id.timeTv);
		distanceTv = (TextView) findViewById(R.id.distance);
		descTvFa = findViewById(R.id.descTvFa);
		descTv = (TextView) findViewById(R.id.descTv);
		age_fTv = (TextView) findViewById(R.id.age_fTv);
		age_mTv = (TextView) findViewById(R.id.age_mTv);
		iv1 = (ImageView) findViewById(R.id.image1);
		imgFa1 = findViewById(R.id.imgFa1);
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		img3 = (ImageView) findViewById(R.id.img3);
		imgFa2 = findViewById(R.id.imgFa2);
		img4 = (ImageView) findViewById(R.id.img4);
		img5 = (ImageView) findViewById(R.id.img5);
		img6 = (ImageView) findViewById(R.id.img6);
		voiceFa = findViewById(R.id.voiceFa);
		voice = findViewById(R.id.voice);
		remain = (TextView) findViewById(R.id.remain);
		more = findViewById(R.id.more);
		tlv1 = (SakListView) findViewById(R.id.gcitem_list1);
		likeN = (TextView) findViewById(R.id.likeN);
		comN = (TextView) findViewById(R.id.comN);
		et1 = (EditText) findViewById(R.id.im_content);
		send = findViewById(R.id.im_send);

		// bt1 closes the page; send checks the typed text and posts it as a top-level comment.
		bt1.setOnClickListener(new ButtonClick1());
		send.setOnClickListener(new ButtonClick2());

		// 首先获取并赋值各个控件
		final String[] ss = datas;
		// Fixed layout of datas: 0 post id, 1 avatar URL, 2 sex, 3 birthday, 4 time, 5 state, 6
		// remaining count, 7 nickname, 8 description, 9 photo URLs, 10 audio URL, 11 chat id, 12
		// distance, 13 like count, 14 comment count.
		final String sid = ss[0];
		final String imgUrl = ss[1];
		String sex = ss[2];
		String birthday = ss[3];
		String createTime = ss[4];
		String state = ss[5];
		final String remaining = ss[6];
		String nickName = ss[7];
		String description = ss[8];
		String picUrl = ss[9];
		final String radioUrl = ss[10];
		final String imID = ss[11];
		String distance = ss[12];
		String likeNum = ss[13];
		String comNum = ss[14];

		unameTv.setText(nickName);
		timeTv.setText(createTime);
		distanceTv.setText(distance);
		likeN.setText(likeNum);
		comN.setText(comNum);
		// An empty description leaves descTvFa at the visibility set in the layout.
		if (!description.isEmpty()) {
			descTvFa.setVisibility(View.VISIBLE);
			descTv.setText(description);
		}

		if (sex.equals("0")) {
			age_mTv.setText(birthday);
			age_mTv.setVisibility(View.VISIBLE);
		} else {
			age_fTv.setText(birthday);
			age_fTv.setVisibility(View.VISIBLE);
		}

		// 图片缓存配置
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.jiazai)
				.showImageOnFail(R.drawable.user).cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.ALPHA_8).build();

		// 头像展示
		if (imgUrl.isEmpty()) {
			// An empty avatar URL shows the placeholder directly and skips the image loader.
			iv1.setImageResource(R.drawable.user);
		} else {
			ImageLoader.getInstance().displayImage(imgUrl, iv1, options);
		}

		// 照片墙的展示
		final String[] imgs = picUrl.split("<\\*>");
		// Photo URLs are joined by the literal "<*>", so "a<*>b" splits into two entries; an empty
		// string still splits into one empty entry, which is why the emptiness test comes first.
		if (!picUrl.isEmpty()) {
			// Each following block shows one more slot, so five URLs fill img1 to img5 and any URL
			// past the sixth is ignored; a tap opens ShowNetImageActivity with that slot's URL.
			if (imgs.length >= 1) {
				imgFa1.setVisibility(View.VISIBLE);
				img1.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(imgs[0], img1, options);
				img1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GCItemInfoActivity.this, ShowNetImageActivity.class);
						intent.putExtra("url", imgs[0]);
						startActivity(intent);
					}
				});
			}
			if (imgs.length >= 2) {
				img2.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(imgs[1], img2, options);
				img2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GCItemInfoActivity.this, ShowNetImageActivity.class);
						intent.putExtra("url", imgs[1]);
						startActivity(intent);
					}
				});
			}
			if (imgs.length >= 3) {
				img3.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(imgs[2], img3, options);
				img3.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GCItemInfoActivity.this, ShowNetImageActivity.class);
						intent.putExtra("url", imgs[2]);
						startActivity(intent);
					}
				});
			}
			// The second row appears only once a fourth photo exists.
			if (imgs.length >= 4) {
				imgFa2.setVisibility(View.VISIBLE);
				img4.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(imgs[3], img4, options);
				img4.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GCItemInfoActivity.this, ShowNetImageActivity.class);
						intent.putExtra("url", imgs[3]);
						startActivity(intent);
					}
				});
			}
			if (imgs.length >= 5) {
				img5.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(imgs[4], img5, options);
				img5.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GCItemInfoActivity.this, ShowNetImageActivity.class);
						intent.putExtra("url", imgs[4]);
						startActivity(intent);
					}
				});
			}
			if (imgs.length >= 6) {
				img6.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(imgs[5], img6, options);
				img6.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(GCItemInfoActivity.this, ShowNetImageActivity.class);
						intent.putExtra("url", imgs[5]);
						startActivity(intent);
					}
				});
			}
		}

		// 音频入口显示
		if (!radioUrl.isEmpty()) {
			voiceFa.setVisibility(View.VISIBLE);
		}

		// 显示剩余次数
		if (state.equals("2")) {
			// The digits-only test keeps parseInt from seeing values such as "" or "-1"; with
			// state "2" and "3", the label reads three portions remaining, while "0" keeps it
			// hidden.
			if (remaining.matches("\\d+")) {
				int re = Integer.parseInt(remaining);
				if (re > 0) {
					remain.setVisibility(View.VISIBLE);
					remain.setText("剩余：" + re + "份 点击查看");
				}
			}
		}

		// 开始定义每个控件都将要做什么事
		voice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the final local radioUrl captured when the view was bound, so later changes
				// to datas do not affect it.
				startPlaying(radioUrl);
			}
		});

		more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is built or dismissed first, then shown so its right edge meets the
				// button's left edge: a button at x=700 with a 360px popup puts it at x=340.
				getPopupWindow(sid, ss, imID); 

				//获取需要在其右侧或左侧显示的位置
				//也就是坐上或坐下角的座标
				int[] location = new int[2];     
				//获取在当前窗口内的绝对坐标      
				v.getLocationOnScreen(location);

				//设置popupWindow显示的位置，参数：父View,，x，y偏移量(以父组件的左上角为标准，default=0)   
				popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - popupWindow.getWidth(), location[1]); 
			}
		});
	}

	/**
	 * The extras must hold "datas" and "login"; sid is copied before buttonInit so later requests
	 * and the list load use the post id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gc_item);
		Bundle bundle = this.getIntent().getExtras();
		datas = bundle.getStringArray("datas");
		lb = (LoginBean) bundle.getSerializable("login");

		sid = datas[0];
		buttonInit();
		// 下载本次吐槽列表
		getTucaoList(sid);
	}

	@Override
	public void finish() {
		super.finish();
		// Every call to finish, including from bt1, ends with a fade instead of the default
		// transition.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onDestroy() {
		// Releases the player before the activity is torn down, so audio does not keep playing
		// after the page closes.
		stopPlaying();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful result with request code 7400 is handled; its "des" text and "fid"
		// parent id go through the same 140-character limit as typed comments.
		if (resultCode == RESULT_OK) {/* 判断是否成功的返回本页面 */
			switch (requestCode) {
			case 7400:/* 输入完成返回值 */
				String des = data.getStringExtra("des");
				String fid = data.getStringExtra("fid");
				// The length is counted in Java chars, so a text of 141 chars is rejected with a
				// toast and nothing is sent.
				if (des.length() > 140) {
					showMsg("评论字数不可超过140个");
				} else {
					// 提交吐槽
					goTucao(des, fid);
				}
				break;
			default:
				break;
			}
		}
	}

	// 监听点击事件
	class ButtonClick1 implements OnClickListener {

		@Override
		public void onClick(View v) {
			// 返回功能实现
			finish();
		}
	}

	// 发送评论
	class ButtonClick2 implements OnClickListener {

		@Override
		public void onClick(View v) {
			// 准备发起请求，发起吐槽
			String des = et1.getText().toString();
			// A parent id of "0" posts the comment at top level, unlike the reply path in
			// onActivityResult, which passes its own fid.
			String fid = "0";
			// Only the upper limit is checked, so an empty input is still sent to goTucao.
			if (des.length() > 140) {
				showMsg("评论字数不可超过140个");
			} else {
				// 提交吐槽
				goTucao(des, fid);
			}
		}
	}

	/*
	 * 弹出popWindow
	 */
	protected void initPopuptWindow(final String sid, final String[] ss, final String imID)
	{
		// Builds the action popup with like, reply and chat entries, and binds the post id, the
		// data array and the chat id into their listeners.
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupWindow_view = layoutInflater.inflate(R.layout.pop, null, false);
		// 第二个参数width：PopupWindow的宽度
		// 第三个参数height：PopupWindow的高度
		popupWindow = new PopupWindow(popupWindow_view, dip2px(this, 240), dip2px(this, 28), true);
		// 设置动画效果
		popupWindow.setAnimationStyle(R.style.AnimationFade);

		// 点击其他地方消失
		popupWindow_view.setOnTouchListener(new OnTouchListener() {

			// Returning false does not consume the touch; the popup is dismissed and nulled so it
			// is not reused.
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});

		/**
		 * 以下是PopupWindow中相关内容的点击类容监听事件，请注意 这些事件必须写在setOnTouchListener事件之下。
		 */

		// 吐槽点赞
		View z = popupWindow_view.findViewById(R.id.z);
		// 吐槽回复
		View p = popupWindow_view.findViewById(R.id.p);
		// 发起私聊
		View l = popupWindow_view.findViewById(R.id.l);

		//
		z.setOnClickListener(new OnClickListener() {
			// 点赞
			public void onClick(View v) {
				MobclickAgent.onEvent(GCItemInfoActivity.this, "01_07");

				// 执行点赞操作
				goDianzan(sid);

				// The popup is dismissed but not nulled, so the next tap on "more" reshows this
				// same instance.
				popupWindow.dismiss();
			}
		});

		//
		p.setOnClickListener(new OnClickListener() {
			// 吐槽回复（仅准备参数，不跳转）
			public void onClick(View v) {
				Intent itemIntent = new Intent(GCItemInfoActivity.this, GCItemInfoActivity.class);
				// 携带参数
				Bundle bundle = new Bundle();
				bundle.putSerializable("login", lb);
				bundle.putStringArray("datas", ss);
				itemIntent.putExtras(bundle);

				popupWindow.dismiss();
			}
		});

		//
		l.setOnClickListener(new OnClickListener() {
			// 进入个人私聊界面
			public void onClick(View v) {
				MobclickAgent.onEvent(GCItemInfoActivity.this, "01_08");

				// 准备发起请求，获取用户基础数据，进入私聊
				goToIM(imID);

				popupWindow.dismiss();
			}
		});

	}

	// 展示或隐藏popupWindow的方法
	private void getPopupWindow(final String sid, String[] ss, String imID) {
		// An existing popup is dismissed here and reshown by the caller; only when none exists is
		// a new one built.
		if (null != popupWindow) {
			popupWindow.dismiss();
		} else {
			initPopuptWindow(sid, ss, imID);
		}
	}

	/**
	 * 开始播放音频，正在播放时则停止
	 * @param path
	 */
	public void startPlaying(String path) {
		// Acts as a toggle: while audio is playing, a tap stops it; otherwise any old player is
		// released and a new one starts. A player that is still preparing is not playing, so a tap
		// during preparation restarts it.
		if (mPlayer == null || !mPlayer.isPlaying()) {
			// Releases a previous player, for example one still preparing, before the field is
			// overwritten.
			stopPlaying();
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Releasing on completion means the next tap streams the file again from the
					// start.
					stopPlaying();
				}
			});
			mPlayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// Playback begins only after prepareAsync finishes, so the network load does
					// not block the UI thread.
					mp.start();
				}
			});
			try {
				mPlayer.setDataSource(path);
				// If setDataSource throws, the stack trace is printed and the unprepared player
				// stays in mPlayer until the next tap or onDestroy releases it.
				mPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			stopPlaying();
		}
	}

	/**
	 * 停止音频播放并释放
	 */
	private void stopPlaying() {
		// Safe to call repeatedly, since the field is nulled after release and a second call does
		// nothing.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * 对该条信息进行点赞操作
	 */
	public void goDianzan(String sid) {

		// Posts a like for the given post id; the outcome is shown only as a toast.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("sid", sid);

		client.post("http://" + SakConfig.DHADDRESS + "/NMGClient/SquarePraise", params, new TextHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				showMsg("点赞失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					JSONObject json = new JSONObject(responseString);
					boolean success = json.getBoolean("success");
					if (success) {
						showMsg("点赞成功");
					} else {
						String temp = "点赞失败";
						// optString returns "" for a missing key, so the default failure text is
						// used unless the server sent a non-empty msg.
						if (!json.optString("msg").isEmpty()) {
							temp = json.getString("msg");
						}
						showMsg(temp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * 获取通信用户的基础信息并进入私聊
	 * @param uid
	 */
	public void goToIM(final String uid) {
		// Fetches the target user's profile and opens ImActivity with it; a network failure or a
		// reply with success false does nothing visible.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("target", uid);

		client.post("http://" + SakConfig.DHADDRESS + "/NMGClient/FriendDes", params, new TextHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					ListBean listBean = new ListBean();
					JSONObject result = new JSONObject(responseString);
					boolean success = result.getBoolean("success");
					if (success) {
						// A uid that is not a number throws here, and the catch block then prints
						// the trace and skips the chat.
						long targetUid = Long.parseLong(uid);
						String imgUrl = result.getString("imgUrl");
						String backImg = result.getString("backImg");
						String nickName = result.getString("nickName");
						// 用户类型由ID末位决定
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
						// The login bean and the built ListBean are passed to ImActivity as
						// serializable extras.
						if (lb != null) {
							Intent im = new Intent(GCItemInfoActivity.this, ImActivity.class);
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

	// ---------------------------------------------//

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showLog(String msg) {
		// A null or empty message is logged as "error" instead.
		Log.v("!", msg == null ? "error" : (msg.isEmpty()) ? "error" : msg);
	}

	/*
	 * ==========================================================
	 * =========================吐槽列表请求网络并展示=========================
	 * ========================================================
	 */

	/**
	 * 获取吐槽列表，保存到列表中，供展示使用
	 * @param sid
	 *            "id"
	 * 
	 *            "nickName"
	 * 
	 *            "imgUrl"
	 * 
	 *            "des"
	 * 
	 *            "time"
	 * 
	 *            { "nickNameIn", "imgUrlIn", "desIn" }
	 */
	public void getTucaoList(String sid) {
		// Downloads the comment list for a post and binds it to tlv1; it is called from onCreate
		// and again after each successful post.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("sid", sid);
		showLog(sid);

		client.post("http://" + SakConfig.DHADDRESS + "/NMGClient/SquareTucaoList", params,
				new TextHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						showLog(responseString);
						try {
							JSONArray rows = new JSONArray(responseString);
							// A new list is built on each call, so entries from an earlier load
							// are not carried over.
							tcList = new ArrayList<Object[]>();
							for (int i = 0; i < rows.length(); i++) {
								JSONObject json = (JSONObject) rows.get(i);
								String id = "" + json.getLong("id");
								// Nicknames and text are URL-decoded as UTF-8, while image URLs
								// are used as received; each row becomes id, nickname, avatar,
								// text, time and a list of three-string replies.
								String nickName = URLDecoder.decode(json.getString("nickName"), "UTF-8");
								String imgUrl = json.getString("imgUrl");
								String des = URLDecoder.decode(json.getString("des"), "UTF-8");
								String time = json.getString("time");
								JSONArray replyRows = json.getJSONArray("rows");
								ArrayList<String[]> replies = new ArrayList<String[]>();
								for (int j = 0; j < replyRows.length(); j++) {
									JSONObject reply = (JSONObject) replyRows.get(j);
									String nickNameIn = URLDecoder.decode(reply.getString("nickNameIn"), "UTF-8");
									String imgUrlIn = reply.getString("imgUrlIn");
									String desIn = URLDecoder.decode(reply.getString("desIn"), "UTF-8");
									replies.add(new String[] { nickNameIn, imgUrlIn, desIn });
								}
								tcList.add(new Object[] { id, nickName, imgUrl, des, time, replies });
							}

							// An empty array leaves any adapter from an earlier load in place, and
							// a parse error anywhere leaves the view unchanged.
							if (rows.length() > 0) {

								// 适配器绑定
								tcAdapter = new TCListAdapter(GCItemInfoActivity.this, tcList);
								// 携带数据
								tcAdapter.setLb(lb);

								tlv1.setAdapter(tcAdapter);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/*
	 * ==========================================================
	 * =========================评论============================
	 * ========================================================
	 */

	/**
	 * 提交评论
	 * @param des
	 * @param fid
	 */
	public void goTucao(String des, String fid) {
		// Posts a comment on the current post, using the field sid; fid is the parent comment id,
		// with "0" for top level.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("sid", sid);
		params.put("des", des);
		params.put("father", fid);

		client.post("http://" + SakConfig.DHADDRESS + "/NMGClient/SquareTucao", params, new TextHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

				// 清除布局焦点
				et1.clearFocus();
				// 获得系统服务
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// 隐藏输入法
				imm.hideSoftInputFromWindow(et1.getWindowToken(), 0);
			}

			// The keyboard is hidden whether or not the request succeeds, before the reply is
			// parsed.
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {

				// 清除布局焦点
				et1.clearFocus();
				// 获得系统服务
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// 隐藏输入法
				imm.hideSoftInputFromWindow(et1.getWindowToken(), 0);

				try {
					JSONObject json = new JSONObject(responseString);
					boolean success = json.getBoolean("success");
					String msg = json.getString("msg");
					if (success) {
						// The list is reloaded to show the new comment, and the input box is
						// cleared only on success.
						getTucaoList(sid);
						// 清空输入框内容
						et1.setText("");
					} else {
						showMsg(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 住：根据手机的分辨率从 dp 的单位 转成为 px(像素)
	public static int dip2px(Context context, float dpValue) {
		// Rounds half up for positive values: 28 dp at density 1.5 gives 42.5 and becomes 42.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
