/*
 * Binds each entry of a list of string arrays to an inflated gc_item row showing nickname, time,
 * like and comment counts, an age label, an avatar, up to six pictures, a voice indicator and a
 * remaining count. Taps on the avatar, voice icon and "more" button lead into the rest of the
 * class: a popup offering delete or like, comment and private chat, a single shared MediaPlayer,
 * and POST requests to paths under SakConfig.DHADDRESS. Each request sends the login name and
 * password from the LoginBean given through setLb and reads a JSON reply with a "success" flag, so
 * setLb must be called before any row action is used.
 */
package com.quatavia.nmgapp;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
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

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class GCListAdapter extends BaseAdapter {

	/**
	 * Used to inflate layouts, start activities and show toasts; deleteGC also casts it to
	 * SelfGCActivity on success.
	 */
	private Context context = null;
	/**
	 * Held by reference, so getCount and getView always reflect the list's current contents.
	 */
	private ArrayList<String[]> list = null;
	private LayoutInflater inflater = null;
	/**
	 * Only stored and returned through getDb/setDb in this class.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Its credentials go into every request, and it is passed as the "login" extra to each
	 * activity opened from a row.
	 */
	private LoginBean lb = null;
	/**
	 * Read when the popup is built: true shows delete and hides like.
	 */
	private boolean isSelf = false;
	/**
	 * The one popup on screen; replaced on each "more" tap and set to null by its own touch
	 * handler.
	 */
	private PopupWindow popupWindow;

	public GCListAdapter(Context context, ArrayList<String[]> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so every optional view
		// starts hidden or empty as the layout defines it and no state from an earlier row carries
		// over.
		convertView = inflater.inflate(R.layout.gc_item, null);
		// The array must hold at least 15 entries; the locals below give the meaning of each
		// index, and a shorter array throws ArrayIndexOutOfBoundsException.
		final String[] ss = list.get(position);
		final String sid = ss[0];
		String imgUrl = ss[1];
		String sex = ss[2];
		String birthday = ss[3];
		String createTime = ss[4];
		String state = ss[5];
		String remaining = ss[6];
		String nickName = ss[7];
		String description = ss[8];
		String picUrl = ss[9];
		final String radioUrl = ss[10];
		final String imID = ss[11];
		String distance = ss[12];
		String likeNum = ss[13];
		String comNum = ss[14];

		TextView unameTv = (TextView) convertView.findViewById(R.id.uname);
		TextView timeTv = (TextView) convertView.findViewById(R.id.timeTv);
		View descTvFa = convertView.findViewById(R.id.descTvFa);
		TextView descTv = (TextView) convertView.findViewById(R.id.descTv);
		TextView age_fTv = (TextView) convertView.findViewById(R.id.age_fTv);
		TextView age_mTv = (TextView) convertView.findViewById(R.id.age_mTv);
		RoundImageView iv1 = (RoundImageView) convertView
				.findViewById(R.id.image1);
		View imgFa1 = convertView.findViewById(R.id.imgFa1);
		ImageView img1 = (ImageView) convertView.findViewById(R.id.img1);
		ImageView img2 = (ImageView) convertView.findViewById(R.id.img2);
		ImageView img3 = (ImageView) convertView.findViewById(R.id.img3);
		View imgFa2 = convertView.findViewById(R.id.imgFa2);
		ImageView img4 = (ImageView) convertView.findViewById(R.id.img4);
		ImageView img5 = (ImageView) convertView.findViewById(R.id.img5);
		ImageView img6 = (ImageView) convertView.findViewById(R.id.img6);
		View voiceFa = convertView.findViewById(R.id.voiceFa);
		final ImageView voice = (ImageView) convertView.findViewById(R.id.voice);
		final TextView voiceTime = (TextView) convertView
				.findViewById(R.id.voice_time);
		TextView remain = (TextView) convertView.findViewById(R.id.remain);
		View more = convertView.findViewById(R.id.more);
		TextView distanceTv = (TextView) convertView
				.findViewById(R.id.distance);
		TextView likeN = (TextView) convertView.findViewById(R.id.likeN);
		TextView comN = (TextView) convertView.findViewById(R.id.comN);

		unameTv.setText(nickName);
		timeTv.setText(createTime);
		likeN.setText(likeNum);
		comN.setText(comNum);

		// An empty distance leaves the layout's default text in place.
		if (!distance.isEmpty())
			distanceTv.setText(distance);

		// 描述
		if (!description.isEmpty()) {
			descTvFa.setVisibility(View.VISIBLE);
			descTv.setText(description);
		}

		// "0" fills age_mTv; any other value, including an empty string, fills age_fTv instead.
		if (sex.equals("0")) {
			age_mTv.setText(birthday);
			age_mTv.setVisibility(View.VISIBLE);
		} else {
			age_fTv.setText(birthday);
			age_fTv.setVisibility(View.VISIBLE);
		}

		// 头像
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.jiazai)
				// 设置图片在下载期间显示的图片
				.showImageOnFail(R.drawable.user)
				// 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)
				// 设置下载的图片是否缓存在SD卡中
				.bitmapConfig(Bitmap.Config.ALPHA_8)// 设置图片的解码类型
				.build();
		// An empty avatar URL shows the default drawable directly, without calling the image
		// loader.
		if (imgUrl.isEmpty()) {
			iv1.setImageResource(R.drawable.user);
		} else {
			ImageLoader.getInstance().displayImage(imgUrl, iv1, options);
		}

		// 加载图片
		final String[] imgs = picUrl.split("<\\*>");
		if (!picUrl.isEmpty()) {
			// Each block below shows one picture and captures the final imgs array, so a tap opens
			// ShowNetImageActivity with that picture's URL under "url". Entries past the sixth are
			// never shown.
			if (imgs.length >= 1) {
				imgFa1.setVisibility(View.VISIBLE);
				img1.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(imgs[0], img1, options);
				img1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(GCListAdapter.this.context,
								ShowNetImageActivity.class);
						i.putExtra("url", imgs[0]);
						GCListAdapter.this.context.startActivity(i);
					}
				});
			}
			if (imgs.length >= 2) {
				img2.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(imgs[1], img2, options);
				img2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(GCListAdapter.this.context,
								ShowNetImageActivity.class);
						i.putExtra("url", imgs[1]);
						GCListAdapter.this.context.startActivity(i);
					}
				});
			}
			if (imgs.length >= 3) {
				img3.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(imgs[2], img3, options);
				img3.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(GCListAdapter.this.context,
								ShowNetImageActivity.class);
						i.putExtra("url", imgs[2]);
						GCListAdapter.this.context.startActivity(i);
					}
				});
			}
			// The fourth picture also reveals imgFa2, the second row of thumbnails; imgFa1 is
			// revealed by the first.
			if (imgs.length >= 4) {
				imgFa2.setVisibility(View.VISIBLE);
				img4.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(imgs[3], img4, options);
				img4.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(GCListAdapter.this.context,
								ShowNetImageActivity.class);
						i.putExtra("url", imgs[3]);
						GCListAdapter.this.context.startActivity(i);
					}
				});
			}
			if (imgs.length >= 5) {
				img5.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(imgs[4], img5, options);
				img5.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(GCListAdapter.this.context,
								ShowNetImageActivity.class);
						i.putExtra("url", imgs[4]);
						GCListAdapter.this.context.startActivity(i);
					}
				});
			}
			if (imgs.length >= 6) {
				img6.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(imgs[5], img6, options);
				img6.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(GCListAdapter.this.context,
								ShowNetImageActivity.class);
						i.putExtra("url", imgs[5]);
						GCListAdapter.this.context.startActivity(i);
					}
				});
			}
		}

		// 音频
		if (!radioUrl.isEmpty()) {
			// Only the container's visibility depends on the URL; the voice click listener below
			// is attached whether or not a URL exists.
			voiceFa.setVisibility(View.VISIBLE);
		}
		// 剩余
		if (state.equals("2") && remaining.matches("\\d+")) {
			int re = Integer.parseInt(remaining);
			if (re > 0) {
				remain.setVisibility(View.VISIBLE);
				remain.setText("剩余：" + re + "份 点击查看");
			}
		}

		// 音乐
		voice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles playback through the one player shared by all rows.
				startPlaying(radioUrl, voice, voiceTime);
			}
		});
		// 查看资料
		iv1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goToUser(imID);
			}
		});
		// 更多
		more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rebuilds the popup for this row's id, array and imID. The x offset subtracts the
				// popup width (240 dp), placing it just left of the button with its top edge
				// aligned to the button's top.
				getPopupWindow(sid, ss, imID);
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0]
						- popupWindow.getWidth(), location[1]);
			}
		});
		return convertView;
	}

	// PopupWindow
	protected void initPopuptWindow(final String sid, final String[] ss,
			final String imID) {

		// The popup is 240 by 28 dp and focusable, so it receives key and touch events while
		// showing.
		View popupWindow_view = inflater.inflate(R.layout.pop, null, false);
		popupWindow = new PopupWindow(popupWindow_view,
				dip2px(context, 240),
				dip2px(context, 28), true);

		popupWindow.setAnimationStyle(R.style.AnimationFade);

		// A touch that reaches the popup root dismisses it and clears the field. Returning false
		// leaves the event unconsumed.
		popupWindow_view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});

		View d = popupWindow_view.findViewById(R.id.d);
		View z = popupWindow_view.findViewById(R.id.z);
		View p = popupWindow_view.findViewById(R.id.p);
		View l = popupWindow_view.findViewById(R.id.l);

		// 自己就显示删除 不是自己就显示赞
		if (isSelf) {
			// When the list is not the user's own, the layout's default visibility for d and z
			// applies unchanged.
			d.setVisibility(View.VISIBLE);
			z.setVisibility(View.GONE);
		}

		// 删除
		d.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteGC(sid);
				popupWindow.dismiss();
			}
		});

		// 赞
		z.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An analytics event is recorded before the like request is sent.
				MobclickAgent.onEvent(context, "01_07");
				goDianzan(sid);
				popupWindow.dismiss();
			}
		});
		// 评论
		p.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context,"01_05");
				Intent i = new Intent(context, GCItemInfoActivity.class);
				i.putExtra("login", lb);
				// The whole row array is passed as "datas", so the detail screen receives every
				// field, not just the id.
				i.putExtra("datas", ss);
				context.startActivity(i);
				popupWindow.dismiss();
			}
		});
		// 私聊
		l.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context,"01_08");
				goToIM(imID);
				
				popupWindow.dismiss();
			}
		});

	}

	private void getPopupWindow(String sid, String[] ss, String imID) {
		// Dismissing first keeps more than one popup from showing when "more" is tapped again
		// before the last one closes.
		if (null != popupWindow) {
			popupWindow.dismiss();
		}
		initPopuptWindow(sid, ss, imID);
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	public void setDb(SQLiteDatabase db) {
		this.db = db;
	}

	public LoginBean getLb() {
		return lb;
	}

	public void setLb(LoginBean lb) {
		this.lb = lb;
	}

	/**
	 * Null whenever nothing is loaded; stopPlaying restores this state after every stop,
	 * completion or error.
	 */
	private MediaPlayer mPlayer = null;

	/**
	 * Acts as a toggle. If no player exists or the current one is not playing, any old player is
	 * released and a new one prepares the path asynchronously. A player still preparing counts as
	 * not playing, so a second tap during preparation restarts it. A tap while audio is playing
	 * resets the icon and stops. The icon and text view passed in belong to the tapped row only.
	 */
	public void startPlaying(String path, final ImageView iv, final TextView tv) {
		if (mPlayer == null || !mPlayer.isPlaying()) {
			stopPlaying();
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					iv.setImageResource(R.drawable.new11);
					stopPlaying();
				}
			});
			mPlayer.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// 播放时间
					int musicTime = mp.getDuration() / 1000;
					// Seconds are not zero-padded: a 125000 ms clip gives 125 s, shown as "2:5".
					String time = musicTime / 60 + ":" + musicTime % 60;
					tv.setText(time);
					mp.start();
				}
			});
			// setDataSource can throw for a bad path; the catch resets the icon and releases the
			// half-built player.
			try {
				iv.setImageResource(R.drawable.new111);
				mPlayer.setDataSource(path);
				mPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
				iv.setImageResource(R.drawable.new11);
				stopPlaying();
			}
		} else {
			iv.setImageResource(R.drawable.new11);
			stopPlaying();
		}
	}

	private void stopPlaying() {
		if (mPlayer != null) {
			// Setting the field to null after release is what lets the next startPlaying call
			// build a new player instead of touching a released one.
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void showLog(String msg) {
		// A null or empty message is logged as "error".
		Log.v("!", (msg == null || msg.isEmpty()) ? "error" : msg);
	}

	public void showMsg(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Posts the entry id to DelFromSquare. On a true "success" it shows a toast and calls
	 * refreshGC on the context, so this action requires the adapter to be hosted by
	 * SelfGCActivity. On false it shows the server's "msg" if present; a reply that fails to parse
	 * is only printed.
	 */
	public void deleteGC(final String sid) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("sid", sid);
		String url = "http://" + SakConfig.DHADDRESS
				+ "/NMGClient/DelFromSquare";
		client.post(url, params, new TextHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable error) {
				showMsg("删除失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				try {
					JSONObject json = new JSONObject(responseBody);
					boolean success = json.getBoolean("success");
					if (success) {
						showMsg("删除成功");
						((SelfGCActivity) context).refreshGC();
					} else {
						String temp = "删除失败";
						// optString returns an empty string for a missing key, so the default text
						// is kept when the server sends no message.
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
	 * 点赞
	 */
	public void goDianzan(final String sid) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("sid", sid);
		String url = "http://" + SakConfig.DHADDRESS
				+ "/NMGClient/SquarePraise";
		client.post(url, params, new TextHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable error) {
				showMsg("点赞失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				try {
					JSONObject json = new JSONObject(responseBody);
					boolean success = json.getBoolean("success");
					if (success) {
						showMsg("点赞成功");
					} else {
						String temp = "点赞失败";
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
	 * 私聊
	 */
	public void goToIM(final String uid) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("target", uid);
		String url = "http://" + SakConfig.DHADDRESS + "/NMGClient/FriendDes";
		client.post(url, params, new TextHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable error) {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				try {
					ListBean listBean = new ListBean();

					JSONObject result = new JSONObject(responseBody);
					boolean success = result.getBoolean("success");
					if (success) {
						// A non-numeric id throws here; the catch below swallows it, so no screen
						// opens.
						long targetUid = Long.parseLong(uid);
						String imgUrl = result.getString("imgUrl");
						String backImg = result.getString("backImg");
						String nickName = result.getString("nickName");

						// 用户类型由 ID 末位决定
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

						// The activity is opened only when credentials exist, although the request
						// above has already read them.
						if (lb != null) {
							Intent im = new Intent(context, ImActivity.class);
							im.putExtra("login", lb);
							im.putExtra("tar", listBean);
							context.startActivity(im);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * 查看资料
	 */
	public void goToUser(final String uid) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("target", uid);
		String url = "http://" + SakConfig.DHADDRESS + "/NMGClient/FriendDes";
		client.post(url, params, new TextHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable error) {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				try {
					ListBean listBean = new ListBean();

					JSONObject result = new JSONObject(responseBody);
					boolean success = result.getBoolean("success");
					if (success) {
						long targetUid = Long.parseLong(uid);
						String imgUrl = result.getString("imgUrl");
						String backImg = result.getString("backImg");
						String nickName = result.getString("nickName");

						// 用户类型由 ID 末位决定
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
							Intent im = new Intent(context, UserActivity.class);
							im.putExtra("login", lb);
							im.putExtra("tar", listBean);
							context.startActivity(im);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * dip转化成px
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: 240 dp at
		// density 2.0 gives 480.5, truncated to 480.
		return (int) (dpValue * scale + 0.5f);

	}

	public boolean isSelf() {
		return isSelf;
	}

	/**
	 * Must be set before "more" is tapped, because the popup reads the flag only when it is built.
	 */
	public void setSelf(boolean isSelf) {
		this.isSelf = isSelf;
	}

}
