/*
 * Renders each 13-string job row as a card with title, company, figures, area, time, up to five
 * labels, a state badge and a remark. The host must supply the database, LoginBean and t through
 * the setters. IMGCacheLoader uses the database for logos, and lb plus t build the detail-page
 * intent. Without a database, the adapter falls back to the host context's db, which requires that
 * context to be a MainActivity.
 */
package com.quatavia.nmgapp;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.limit.util.SakConfig;
import com.quatavia.nmgapp.tools.textview.MyTextView;

import java.util.ArrayList;

//职位列表
public class SelfQZListAdapter extends BaseAdapter {
	private Context context = null;
	private ArrayList<String[]> list = null;
	private LayoutInflater inflater = null;
	
	private SQLiteDatabase db=null;
	private LoginBean lb=null;
	/**
	 * Empty by default, which keeps card clicks inert until setT is called.
	 */
	private String t="";
	
	public SelfQZListAdapter(Context context, ArrayList<String []> list) {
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
		// The position doubles as the id; rows carry no stable id here.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		
		// A new view is inflated on every call and convertView is ignored, so each card starts
		// from the layout's defaults rather than a recycled row's state.
		view = inflater.inflate(R.layout.qz_self_item, null);
		
		String[] ss = list.get(position);
		// Indices follow the order InviteListTask builds the row: id at 0 through remark at 12.
		final String id=ss[0];
		String tit=ss[1];
		String com=ss[2];
		String img=ss[3];
		String oth=ss[4];
		String area=ss[5];
		String jtype=ss[6];
		String labels=ss[7];
		String defImg=ss[8];
		String mps=ss[9];
		String time=ss[10];
		String state=ss[11];
		String remark=ss[12];
		
		TextView tv1 = (TextView) view.findViewById(R.id.textView1);
		TextView tv2 = (TextView) view.findViewById(R.id.textViewCom);
		TextView tv3 = (TextView) view.findViewById(R.id.textViewMoney);
		TextView tv4 = (TextView) view.findViewById(R.id.textViewType);
		TextView tv5 = (TextView) view.findViewById(R.id.textViewArea);
		TextView tv6 = (TextView) view.findViewById(R.id.textViewTime);
		
		ImageView imageView=(ImageView) view.findViewById(R.id.imageViewFace);
		TextView tvimg = (TextView) view.findViewById(R.id.imageViewFaceText);

		tv1.setText(tit);
		tv2.setText(com);
		tv3.setText(oth);
		tv4.setText(jtype);
		tv5.setText(area);
		tv6.setText(time);
		
		if (defImg.equals("true")) {
			imageView.setVisibility(View.GONE);
			tvimg.setVisibility(View.VISIBLE);
			// The placeholder shows the first character of the company name, so this branch needs
			// a non-empty company string.
			tvimg.setText(com.substring(0,1));
		} else {
			if(db==null){
				// With no database set, the host context must be a MainActivity, whose db is used
				// instead.
				IMGCacheLoader imgCacheLoader = new IMGCacheLoader(((MainActivity)context).db, imageView, img);
				imgCacheLoader.loadImg();
			} else {
				IMGCacheLoader imgCacheLoader = new IMGCacheLoader(db, imageView, img);
				imgCacheLoader.loadImg();
			}
		}
		

		TextView label1 = (TextView) view.findViewById(R.id.textViewLabel1);
		TextView label2 = (TextView) view.findViewById(R.id.textViewLabel2);
		TextView label3 = (TextView) view.findViewById(R.id.textViewLabel3);
		TextView label4 = (TextView) view.findViewById(R.id.textViewLabel4);
		TextView label5 = (TextView) view.findViewById(R.id.textViewLabel5);

		if (!labels.isEmpty()) {
			// Labels are backtick-separated. For example, "A`B`C" fills label1 to label3, and any
			// pieces beyond the fifth are ignored.
			String[] sss = labels.split("`");
			for (int i = 0; i < sss.length; i++) {
				String s = sss[i];
				
				if (i == 0) {
					label1.setText(s);
					label1.setVisibility(View.VISIBLE);
				} else if (i == 1) {
					label2.setText(s);
					label2.setVisibility(View.VISIBLE);
				} else if (i == 2) {
					label3.setText(s);
					label3.setVisibility(View.VISIBLE);
					
				} else if (i == 3) {
					label4.setText(s);
					label4.setVisibility(View.VISIBLE);
					
				} else if (i == 4) {
					label5.setText(s);
					label5.setVisibility(View.VISIBLE);
				}
			}
		}

		MyTextView textmps=(MyTextView) view.findViewById(R.id.mps);
		if(mps.equals("true")){
			textmps.setVisibility(View.VISIBLE);
		}
		
		TextView tvState = (TextView) view.findViewById(R.id.textViewState);
		TextView tvRemark = (TextView) view.findViewById(R.id.textViewRemark);
		
		// State codes map to a text and a badge background: "true" and "false" for read and
		// unread, then -4, -1, 0 and 1, with 2 and 3 both meaning done. Any other value is shown
		// unchanged with no background set.
		if(!state.isEmpty()){
			String temp=state;
			if(temp.equals("true")){
				temp="已读";
				tvState.setBackgroundResource(R.drawable.bd_state_success);
			} else if(temp.equals("false")){
				temp="未读";
				tvState.setBackgroundResource(R.drawable.bd_state_danger);
			} else if(temp.equals("-4")){
				temp="没去";
				tvState.setBackgroundResource(R.drawable.bd_state_danger);
			} else if(temp.equals("-1")){
				temp="被拒";
				tvState.setBackgroundResource(R.drawable.bd_state_danger);
			} else if(temp.equals("0")){
				temp="想去";
				tvState.setBackgroundResource(R.drawable.bd_state_info);
			} else if(temp.equals("1")){
				temp="同意";
				tvState.setBackgroundResource(R.drawable.bd_state_warning);
			} else if(temp.equals("2")){
				temp="完成";
				tvState.setBackgroundResource(R.drawable.bd_state_success);
			} else if(temp.equals("3")){
				temp="完成";
				tvState.setBackgroundResource(R.drawable.bd_state_success);
			}
			
			tvState.setText(temp);
			tvState.setVisibility(View.VISIBLE);
		}
		
		if(!remark.isEmpty()){
			tvRemark.setText(remark);
			tvRemark.setVisibility(View.VISIBLE);
		}

		final LinearLayout item = (LinearLayout) view.findViewById(R.id.qz_Item_top);
		item.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Details open only once both lb and t have been set.
				if(lb!=null && !t.isEmpty()){
					Intent intent = new Intent(context, ShowWebActivity.class);
		            intent.putExtra("login", lb);
		            // For example, id "5" with t "41" appends ?jid=5&isA=1&f41=1 to QZ_URL.
		            intent.putExtra("url", SakConfig.QZ_URL+"?jid="+id+"&isA=1&f"+t+"=1");
		            intent.putExtra("uid", lb.getUid());
		            intent.putExtra("username", lb.getLoginName());
		            context.startActivity(intent);
				}
			}
		});
		
		return view;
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

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}
	
}
