/*
 * Renders a chat-history list of ImBean messages, choosing one of two row layouts per message. A
 * message whose text starts with the quoted sakFF tag and a colon is parsed as a JSON news card.
 * The card shows a headline with image and up to four sub-items; each loads its picture through
 * IMGLoader and opens ShowWebNewActivity on tap. Any other message is shown as plain text in the
 * incoming-message layout. The context must be a ShowHistoryActivity, since its db and lb fields
 * are read for image loading and for the login details sent with each opened item.
 */
package com.quatavia.nmgapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.limit.util.SakConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdapter extends BaseAdapter {
	private Context context = null;
	/**
	 * Held by reference; getCount and getView read it live, so it must not change without a
	 * notifyDataSetChanged call.
	 */
	private List<ImBean> imList = null;
	private LayoutInflater inflater = null;

	public HistoryAdapter(Context context, List<ImBean> imList) {
		this.context = context;
		this.imList = imList;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return imList.size();
	}

	@Override
	public Object getItem(int position) {
		return imList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		String msg = imList.get(position).getMsg();
		// The colon split is only a shape test. For a message made of the quoted tag followed by
		// :{"tit":"a"}, the parts are the quoted tag, {"tit" and "a"}, so the length exceeds 2 and
		// the first part matches. A message that has the tag anywhere but at its start fails the
		// first-part test.
		final String[] msgs = msg.split(":");
		if (msgs.length > 2 && msgs[0].equals("\"sakFF\"")) {
			view = inflater.inflate(R.layout.im_ff_item, null);
			TextView tv3 = (TextView) view.findViewById(R.id.tv_time);
			tv3.setText(imList.get(position).getTime());
			try {
				// The quoted tag plus its colon is eight characters, so substring(8) leaves the
				// JSON object after it. The keys tit, img, text, url, size and rows must all be
				// present, or the JSONException skips the rest of the card.
				JSONObject result = new JSONObject(msg.substring(8));
				final String tit = result.getString("tit");
				final long img = result.getLong("img");
				final String text = result.getString("text");
				final String url = result.getString("url");
				// get is optional: when the key is missing or not a boolean, the empty catch keeps
				// the default true.
				boolean get = true;
				try {
					get = result.getBoolean("get");
				} catch (Exception e) {
				}
				final boolean isGet = get;
				final int size = result.getInt("size");
				final JSONArray rows = result.getJSONArray("rows");
				ImageView iv_tit = (ImageView) view.findViewById(R.id.image1);
				TextView tv_tit = (TextView) view.findViewById(R.id.text1);
				tv_tit.setText(tit);
				String imgUrl = "http://" + SakConfig.FF_URL + img;
				new IMGLoader(((ShowHistoryActivity) context).db, iv_tit,
						imgUrl, "news_img", img, "").loadImg();
				// The handler reads lb from the activity when tapped, not when the row is built,
				// so lb must be non-null by then for getUid and getLoginName.
				iv_tit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putLong("img", img);
						bundle.putString("tit", tit);
						bundle.putString("text", text);
						bundle.putString("url", url);
						bundle.putBoolean("isGet", isGet);
						bundle.putSerializable("login", ((ShowHistoryActivity) context).lb);
						bundle.putLong("uid", ((ShowHistoryActivity) context).lb.getUid());
						bundle.putString("username", ((ShowHistoryActivity) context).lb.getLoginName());
						Intent news = new Intent(context,ShowWebNewActivity.class);
						news.putExtras(bundle);
						((ShowHistoryActivity) context).startActivity(news);
					}
				});
						
				// size gates the sub-items but does not bound them. With size 2 and six entries in
				// rows, four slots are still filled, because the loop stops at the lesser of
				// rows.length() and 4.
				if (size > 0) {
					for (int i = 0; i < rows.length() && i < 4; i++) {
						// Each entry must be a JSONObject; the cast throws ClassCastException
						// otherwise, which the JSONException catch below does not handle.
						JSONObject news = (JSONObject) rows.get(i);
						final String ntit = news.getString("tit");
						final long nimg = news.getLong("img");
						final String ntext = news.getString("text");
						final String nurl = news.getString("url");
						// Same optional rule as the headline: an absent or non-boolean get keeps
						// true.
						boolean nget = true;
						try {
							nget = news.getBoolean("get");
						} catch (Exception e) {
						}
						final boolean nisGet = nget;
						// The four branches differ only in the list, list_image and list_text ids
						// they use. A slot becomes visible only when its entry exists, so with two
						// entries list3 and list4 keep their layout visibility.
						if (i == 0) {
							LinearLayout ll_it1 = (LinearLayout) view
									.findViewById(R.id.list1);
							ll_it1.setVisibility(View.VISIBLE);
							ImageView iv_it1 = (ImageView) view
									.findViewById(R.id.list_image1);
							TextView tv_it1 = (TextView) view
									.findViewById(R.id.list_text1);
							tv_it1.setText(ntit);
							String imgUrl1 = "http://" + SakConfig.FF_URL
									+ nimg;
							new IMGLoader(((ShowHistoryActivity) context).db,
									iv_it1, imgUrl1, "news_img", nimg, "")
									.loadImg();
							// Each slot's listener captures that entry's final values, so it opens
							// its own article with the same bundle keys as the headline.
							ll_it1.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									bundle.putLong("img", nimg);
									bundle.putString("tit", ntit);
									bundle.putString("text", ntext);
									bundle.putString("url", nurl);
									bundle.putBoolean("isGet", nisGet);
									bundle.putSerializable("login", ((ShowHistoryActivity) context).lb);
									bundle.putLong("uid", ((ShowHistoryActivity) context).lb.getUid());
									bundle.putString("username", ((ShowHistoryActivity) context).lb.getLoginName());
									Intent news = new Intent(context,ShowWebNewActivity.class);
									news.putExtras(bundle);
									((ShowHistoryActivity) context).startActivity(news);
								}
							});
						} else if (i == 1) {
							LinearLayout ll_it2 = (LinearLayout) view
									.findViewById(R.id.list2);
							ll_it2.setVisibility(View.VISIBLE);
							ImageView iv_it2 = (ImageView) view
									.findViewById(R.id.list_image2);
							TextView tv_it2 = (TextView) view
									.findViewById(R.id.list_text2);
							tv_it2.setText(ntit);
							String imgUrl2 = "http://" + SakConfig.FF_URL
									+ nimg;
							new IMGLoader(((ShowHistoryActivity) context).db,
									iv_it2, imgUrl2, "news_img", nimg, "")
									.loadImg();
							ll_it2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									bundle.putLong("img", nimg);
									bundle.putString("tit", ntit);
									bundle.putString("text", ntext);
									bundle.putString("url", nurl);
									bundle.putBoolean("isGet", nisGet);
									bundle.putSerializable("login", ((ShowHistoryActivity) context).lb);
									bundle.putLong("uid", ((ShowHistoryActivity) context).lb.getUid());
									bundle.putString("username", ((ShowHistoryActivity) context).lb.getLoginName());
									Intent news = new Intent(context,ShowWebNewActivity.class);
									news.putExtras(bundle);
									((ShowHistoryActivity) context).startActivity(news);
								}
							});
						} else if (i == 2) {
							LinearLayout ll_it3 = (LinearLayout) view
									.findViewById(R.id.list3);
							ll_it3.setVisibility(View.VISIBLE);
							ImageView iv_it3 = (ImageView) view
									.findViewById(R.id.list_image3);
							TextView tv_it3 = (TextView) view
									.findViewById(R.id.list_text3);
							tv_it3.setText(ntit);
							String imgUrl3 = "http://" + SakConfig.FF_URL
									+ nimg;
							new IMGLoader(((ShowHistoryActivity) context).db,
									iv_it3, imgUrl3, "news_img", nimg, "")
									.loadImg();
							ll_it3.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									bundle.putLong("img", nimg);
									bundle.putString("tit", ntit);
									bundle.putString("text", ntext);
									bundle.putString("url", nurl);
									bundle.putBoolean("isGet", nisGet);
									bundle.putSerializable("login", ((ShowHistoryActivity) context).lb);
									bundle.putLong("uid", ((ShowHistoryActivity) context).lb.getUid());
									bundle.putString("username", ((ShowHistoryActivity) context).lb.getLoginName());
									Intent news = new Intent(context,ShowWebNewActivity.class);
									news.putExtras(bundle);
									((ShowHistoryActivity) context).startActivity(news);
								}
							});
						} else if (i == 3) {
							LinearLayout ll_it4 = (LinearLayout) view
									.findViewById(R.id.list4);
							ll_it4.setVisibility(View.VISIBLE);
							ImageView iv_it4 = (ImageView) view
									.findViewById(R.id.list_image4);
							TextView tv_it4 = (TextView) view
									.findViewById(R.id.list_text4);
							tv_it4.setText(ntit);
							String imgUrl4 = "http://" + SakConfig.FF_URL
									+ nimg;
							new IMGLoader(((ShowHistoryActivity) context).db,
									iv_it4, imgUrl4, "news_img", nimg, "")
									.loadImg();
							ll_it4.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									bundle.putLong("img", nimg);
									bundle.putString("tit", ntit);
									bundle.putString("text", ntext);
									bundle.putString("url", nurl);
									bundle.putBoolean("isGet", nisGet);
									bundle.putSerializable("login", ((ShowHistoryActivity) context).lb);
									bundle.putLong("uid", ((ShowHistoryActivity) context).lb.getUid());
									bundle.putString("username", ((ShowHistoryActivity) context).lb.getLoginName());
									Intent news = new Intent(context,ShowWebNewActivity.class);
									news.putExtras(bundle);
									((ShowHistoryActivity) context).startActivity(news);
								}
							});
						}
					}
				}

			} catch (JSONException e) {
				// A JSON failure leaves the card partly filled: slots set before the failing key
				// stay, and the rest keep layout defaults.
				e.printStackTrace();
			}
		} else {
			// Non-card messages use the incoming-message layout with the avatar, name and
			// textView2 hidden, showing the raw message text and its time.
			view = inflater.inflate(R.layout.im_from_item, null);
			ImageView iv1 = (ImageView) view.findViewById(R.id.iv_user_image);
			TextView tv1 = (TextView) view.findViewById(R.id.textView1);
			TextView tv2 = (TextView) view.findViewById(R.id.tv_content);
			TextView tv3 = (TextView) view.findViewById(R.id.tv_time);
			TextView tv4 = (TextView) view.findViewById(R.id.textView2);

			iv1.setVisibility(View.GONE);
			tv1.setVisibility(View.GONE);
			tv2.setText(imList.get(position).getMsg());
			tv3.setText(imList.get(position).getTime());
			tv4.setVisibility(View.GONE);
		}
		return view;
	}

}
