/*
 * Binds a list of ListBean friends to rows of list_item. Each row shows an avatar loaded through
 * ImageLoader, the remark or name, the time, a sign cut to 15 characters, and a fixed state icon.
 * Tapping a row opens ImActivity with the login bean and that friend. The login bean comes from lb
 * when it has been set, otherwise from the hosting UserListActivity, so the context must be that
 * activity whenever lb is null. A long press opens a two-button dialog.
 */
package com.quatavia.nmgapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * @desc  带请求回来的数据填充列表的数据适配器
 */
public class UserListAdapter extends BaseAdapter {
	private Context context = null;
    /**
     * Kept by reference; getCount and getView read it directly on each call.
     */
    private List<ListBean> userList = null;
    private LayoutInflater inflater = null;
	/**
	 * Optional login bean set through setLb; when null, row clicks read it from the context
	 * activity.
	 */
	private LoginBean lb = null;
    public UserListAdapter(Context context, List<ListBean> userList) {
		this.context = context;
		this.userList = userList;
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
		// The id is the position itself, so ids change if rows move.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, so no state from an earlier row carries over.
		View view = inflater.inflate(R.layout.list_item, null);
		
		LinearLayout ll1 = (LinearLayout)view.findViewById(R.id.item_linear1);
		ImageView iv1 = (ImageView)view.findViewById(R.id.item_img);
		ImageView iv2 = (ImageView)view.findViewById(R.id.item_stateImg); 
		TextView tv1 = (TextView)view.findViewById(R.id.item_name);
		TextView tv2 = (TextView)view.findViewById(R.id.item_time);
		TextView tv3 = (TextView)view.findViewById(R.id.item_msg);
		
		final ListBean listBean = userList.get(position);
		listBean.getUid();
		// The remark replaces the name here; UserActivity instead shows both as "remark(name)".
		String userName = listBean.getRemark().isEmpty() ? listBean.getUserName() : listBean.getRemark();
		String sign = listBean.getSign();
		String img = listBean.getImg();
		String time = listBean.getTime();
		// A sign longer than 15 characters is cut with an ellipsis: a 20-character sign shows its
		// first 15 characters plus "...", while a 15-character one shows unchanged. sign must not
		// be null.
		String msg_show = sign.length() > 15 ? sign.subSequence(0,15)+"..."  : sign; 
		@SuppressWarnings("deprecation")
		DisplayImageOptions options = new DisplayImageOptions.Builder()
	      .showImageOnLoading(R.drawable.jiazai)
	      .showImageOnFail(R.drawable.user)
	      .cacheInMemory(true)
		  .cacheOnDisk(true)
		  .bitmapConfig(Bitmap.Config.ALPHA_8)
		  .build();
	    ImageLoader.getInstance().displayImage(img, iv1, options);
	    
		tv1.setText(userName);
		tv2.setText(time);
		tv3.setText(msg_show);
		
		// Every row shows the same visible state icon, whatever its data.
		iv2.setVisibility(View.VISIBLE);
		iv2.setImageResource(R.drawable.s_u);

		ll1.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View arg0) {
					MobclickAgent.onEvent(context, "03_04");
					if(lb != null){
						Intent im = new Intent(context, ImActivity.class);
						im.putExtra("login", lb);
						im.putExtra("tar", listBean);
						context.startActivity(im);
					}
					else{
						Intent im = new Intent(context, ImActivity.class);
						// The cast throws ClassCastException unless the adapter's context is a
						// UserListActivity.
						im.putExtra("login", ((UserListActivity)context).lb);
						im.putExtra("tar", listBean);
						context.startActivity(im);
					}
					
				}
	    });	        	        
	    ll1.setOnLongClickListener(new View.OnLongClickListener() {		
			@Override
			public boolean onLongClick(View arg0) {
				AlertDialog adRef = new AlertDialog.Builder(context).create();
				adRef.setTitle("选择操作");
				// Both buttons only cancel the dialog; no request is sent from here.
				adRef.setButton("删除好友", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				adRef.setButton2("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				adRef.show();
				// Returning true consumes the long press, so the row's click listener does not
				// fire as well.
				return true;
			}
		});		
		return view;
      }
	public LoginBean getLb() {
		return lb;
	}
	public void setLb(LoginBean lb) {
		this.lb = lb;
	}
}
