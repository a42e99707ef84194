/*
 * Feeds a ListView with one row per ListBean, each showing a face image, name, time, a shortened
 * sign line and a fixed state icon. The hosting Context must be MainActivity: getView casts it to
 * reach its db for image loading, and the row listeners cast it to reach its lb, showMsg and
 * startActivityForResult. A tap opens ImActivity for that entry, while a long press opens a dialog
 * whose delete choice only shows a notice.
 */
package com.quatavia.nmgapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.limit.util.SakConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class PublicListAdapter extends BaseAdapter {
	private Context context = null;
	private List<ListBean> userList = null;
	private LayoutInflater inflater = null;
	private DisplayImageOptions options = null;
	public PublicListAdapter(Context context, List<ListBean> userList,
			DisplayImageOptions options) {
		super();
		this.context = context;
		// The list is kept by reference, so rows reflect later changes to it once the adapter is
		// told its data changed.
		this.userList = userList;
		this.options = options;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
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
		View view = inflater.inflate(R.layout.list_item, null);
		LinearLayout ll1 = (LinearLayout) view.findViewById(R.id.item_linear1);
		ImageView iv1 = (ImageView) view.findViewById(R.id.item_img);
		ImageView iv2 = (ImageView) view.findViewById(R.id.item_stateImg);
		TextView tv1 = (TextView) view.findViewById(R.id.item_name);
		TextView tv2 = (TextView) view.findViewById(R.id.item_time);
		TextView tv3 = (TextView) view.findViewById(R.id.item_msg);
		
		final ListBean listBean = userList.get(position);
		
		long uid = listBean.getUid();
		final String userName = listBean.getUserName();
		String sign = listBean.getSign();
		String img = listBean.getImg();
		String time = listBean.getTime();
		String msg_show = "";
		// Signs longer than 15 characters are cut to their first 15 plus "...": a 20-character
		// sign shows 15 characters and the ellipsis, while one of exactly 15 is shown whole.
		if(sign.length()>15){
			msg_show = sign.subSequence(0, 15)+"...";
		}else{
			msg_show = sign;
		}
		// The face image address joins the configured image host and view port with the /faceDump/
		// path and the bean's image name.
		String imgUrl = "http://"+SakConfig.IMAGE_IP+":"+SakConfig.IMAGE_VIEW_PORT+"/faceDump/"+img;
		
		// The loader is given MainActivity's database, the target ImageView, the URL, the
		// "face_img" string, and the bean's uid and image name.
		IMGLoader imgL = new IMGLoader(((MainActivity)context).db,iv1,imgUrl,"face_img",uid,img);
		imgL.loadImg();
		
		tv1.setText(userName);
		tv2.setText(time);
		tv3.setText(msg_show);
		// The state icon is made visible with the s_p drawable on every row, whatever the bean
		// holds.
		iv2.setVisibility(View.VISIBLE);
		iv2.setImageResource(R.drawable.s_p);
		
		ll1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The intent carries MainActivity's login bean as "login" and the tapped entry as
				// "tar", and the result returns to MainActivity under request code 3000.
				Intent im = new Intent(context,ImActivity.class);
				im.putExtra("login", ((MainActivity)PublicListAdapter.this.context).lb);
				im.putExtra("tar", listBean);
				((MainActivity)PublicListAdapter.this.context).startActivityForResult(im, 3000);
				
			}
		});
		
		ll1.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning true marks the long press as handled, so the ordinary click listener
				// does not also fire.
				AlertDialog adRef = new AlertDialog.Builder(
						context).create();
				adRef.setTitle("选择操作");
				// The delete-subscription choice does not unsubscribe; it only shows
				// MainActivity's notice that unsubscribing is not allowed for now, then closes the
				// dialog.
				adRef.setButton("删除订阅", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((MainActivity)PublicListAdapter.this.context).showMsg("暂时不允许取消订阅");
						dialog.cancel();
					}
				});
				adRef.setButton2("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				adRef.show();
				return true;
			}
		});
		
		
		return view;
	}
	
}
