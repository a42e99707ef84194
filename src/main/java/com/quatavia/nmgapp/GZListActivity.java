/*
 * Shows the job list for one company. onCreate reads the login bean, company id, type and name
 * from the intent extras and starts queryGZList. queryGZList posts them to the server, fills the
 * list with GZInfoListAdapter or a wait or empty placeholder, and loads up to six thumbnails that
 * open large images when tapped. The adapter's checkboxes record chosen job ids in sakMap, and the
 * third button joins those ids and passes them to goBaoming, which posts the sign-up and toasts
 * the result. The other two buttons close the screen or offer to dial a service number.
 */
package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak") public class GZListActivity extends Activity {
	/**
	 * Read from the "login" extra in onCreate; its login name and password go with every request,
	 * so it must be set before queryGZList or goBaoming runs.
	 */
	LoginBean lb = null;
	String cid="";
	/**
	 * Company id and type come from the extras; goBaoming sends this type field rather than taking
	 * one as a parameter.
	 */
	String type="";
	/**
	 * Default title, replaced by the "cname" extra in onCreate.
	 */
	String cname="企业详细";
	SakListView qlv1 = null;
	TextView title=null;
	/**
	 * iv1 to iv6 receive the first six thumbnail URLs in order, and each tap opens the large URL
	 * at the same index.
	 */
	ImageView iv1=null;
	ImageView iv2=null;
	ImageView iv3=null;
	ImageView iv4=null;
	ImageView iv5=null;
	ImageView iv6=null;
	private ArrayList<Object[]> qzList = null;
	private GZInfoListAdapter qzAdapter = null;
	/**
	 * Selected job ids, each keyed to itself; the adapter's checkboxes write it and ButtonClick3
	 * reads it. It is public so the adapter can reach it through its context.
	 */
	public HashMap<String, String> sakMap = null;
	
    /**
     * Paired with onPause so the analytics agent sees when this screen gains and loses focus.
     */
    public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
    public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_gzlist);
		findViewById(R.id.button1).setOnClickListener(new ButtonClick1());
		findViewById(R.id.button2).setOnClickListener(new ButtonClick2());
		findViewById(R.id.button3).setOnClickListener(new ButtonClick3());
		// getExtras must be non-null here; an intent without extras fails at the next line.
		Bundle bundle = getIntent().getExtras();
		lb = (LoginBean)bundle.getSerializable("login");
		cid = bundle.getString("cid");
		type = bundle.getString("type");
		cname = bundle.getString("cname");
		title = (TextView) findViewById(R.id.title);
		title.setText(cname);
		iv1= (ImageView) findViewById(R.id.imageView1);
		iv2= (ImageView) findViewById(R.id.imageView2);
		iv3= (ImageView) findViewById(R.id.imageView3);
		iv4= (ImageView) findViewById(R.id.imageView4);
		iv5= (ImageView) findViewById(R.id.imageView5);
		iv6= (ImageView) findViewById(R.id.imageView6);
		qlv1 = (SakListView) this.findViewById(R.id.content_view);
		// The map is created before the query starts, so it exists by the time the adapter's rows
		// read it.
		sakMap = new HashMap<String, String>();
		queryGZList(cid,type);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	public void showMsg(String msg) {		
		Toast.makeText(GZListActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
	
	public void showCall() {
		AlertDialog adRef = new AlertDialog.Builder(GZListActivity.this).create();
		// Fallback number shown when the login bean has no mobile value.
		String temp = "400-000-0000";
		if(lb.getMobile() != null && !lb.getMobile().isEmpty()){
			temp = lb.getMobile();
		}
		// Dashes are stripped only for the tel: URI, so "12-34" dials "1234" while the message
		// keeps the dashes.
		final String number = temp.replaceAll("-","");
		adRef.setTitle("联系客服");
		adRef.setMessage("客服电话："+ temp);
		adRef.setButton("确定拨打",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ACTION_CALL places the call directly rather than opening the dialer.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
				startActivity(intent);
				dialog.cancel();
			}

		});
		adRef.setButton2("取消" ,new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {  
				dialog.cancel();  
			}
		});  
		adRef.show();
	}
	
	//查询招聘企业
	public void queryGZList(String cid, String type){
		// Each call builds a new client and posts the login name, password, company id and type to
		// the JobList path on the configured host; the handler then swaps the list's adapter.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("comID", cid);
		params.put("type", type);
		client.post("http://" + SakConfig.DHADDRESS + "/NMGClient/JobList" ,params, new TextHttpResponseHandler() {

			@Override
			public void onStart() {
				// A one-item wait adapter shows while the request runs; the catch below checks for
				// it to tell whether the list was ever replaced.
				ArrayList<String[]> temp = new ArrayList<String[]>();
				temp.add(new String[]{"wait"});
				QZListWaitAdapter qzAdapterWait = new QZListWaitAdapter(GZListActivity.this, temp);
				qlv1.setAdapter(qzAdapterWait);
				super.onStart();
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, String arg2,
					Throwable arg3) {
				// Clearing the adapter removes the wait row before the failure toast.
				qlv1.setAdapter(null);
				showMsg("职位加载失败");
			}
			@Override
			public void onSuccess(int arg0, Header[] arg1, String arg2) {
				try
				{
					// qzList is rebuilt on every successful response, so rows from an earlier
					// query are dropped.
					qzList = new ArrayList<Object[]>();
					JSONObject json = new JSONObject(arg2);
					// getBoolean throws if success is missing, which lands in the catch and its
					// failure toast.
					boolean success = json.getBoolean("success");
					if(success){
						JSONArray rows = json.getJSONArray("rows");
						JSONArray imgs = json.getJSONArray("imgs");//小图
						JSONArray imgb = json.getJSONArray("imgb");//大图
						for(int i=0;i<rows.length();i++){
							JSONObject ojs = (JSONObject) rows.get(i);
							// The numeric jobID becomes a string, so 57 becomes "57"; this is the
							// key the checkboxes store in sakMap.
							String gid = "" + ojs.getLong("jobID");
							String gname = ojs.getString("jobName");
							String gnum = ojs.getString("jobNum");
							String gmoney = ojs.getString("jobSalary");
							String gtime = ojs.getString("workTime");
							String gday = ojs.getString("jobDay");
							String gmoney2 = ojs.getString("salaryTrue");
							String ghday = ojs.getString("restTime");
							// Requirements arrive URL-encoded and are decoded as UTF-8, so "a%20b"
							// becomes "a b".
							String gdes = URLDecoder.decode(ojs.getString("requirements"),"UTF-8");
							JSONArray labels=ojs.getJSONArray("labels");
							
							// The slot order here must match the indexes GZInfoListAdapter.getView
							// reads.
							qzList.add(new Object[]{gid,gname,gnum, gmoney, gtime, gday, gmoney2, ghday, gdes,labels});
						}
						
						// An empty rows array shows the same placeholder as an unsuccessful
						// response rather than an empty list.
						if(rows.length()==0){
							ArrayList<String[]> temp = new ArrayList<String[]>();
							temp.add(new String[]{"当前条件下还没有招聘企业"});
							QZListNullAdapter qzAdapterNull = new QZListNullAdapter(GZListActivity.this, temp);
							qlv1.setAdapter(qzAdapterNull);
						}else{
							qzAdapter = new GZInfoListAdapter(GZListActivity.this, qzList);
							qzAdapter.setLb(lb);
							qlv1.setAdapter(qzAdapter);
						}
						
						// Images load only when the small and large arrays have equal length,
						// because each thumbnail is paired with the large image at the same index;
						// with a mismatch, none load.
						if(imgs.length()==imgb.length()){
							// Indexes 0 to 5 go to iv1 to iv6 with identical options; entries from
							// index 6 on are ignored, and views past the array length keep what
							// they showed.
							for(int i=0;i<imgs.length();i++){
								if(i==0){
									final String url1_1 = imgs.getString(i);
									final String url1_2 = imgb.getString(i);
									// The options show R.drawable.tm while loading and on failure,
									// cache in memory and on disk, and decode as ALPHA_8.
									DisplayImageOptions options = new DisplayImageOptions.Builder()
									.showImageOnLoading(R.drawable.tm)
									.showImageOnFail(R.drawable.tm)
									.cacheInMemory(true)
									.cacheOnDisk(true)
									.bitmapConfig(Bitmap.Config.ALPHA_8)
									.build();
									ImageLoader.getInstance().displayImage(url1_1, iv1, options);
									iv1.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(GZListActivity.this, ShowNetImageActivity.class);
											// The final url1_2 lets the tap open the large image
											// that matches this thumbnail; the other five branches
											// do the same for their own views.
											intent.putExtra("url", url1_2);
											startActivity(intent);
										}
									});

								}else if(i==1){
									final String url2_1 = imgs.getString(i);
									final String url2_2 = imgb.getString(i);
									DisplayImageOptions options = new DisplayImageOptions.Builder()
									.showImageOnLoading(R.drawable.tm)
									.showImageOnFail(R.drawable.tm)
									.cacheInMemory(true)
									.cacheOnDisk(true)
									.bitmapConfig(Bitmap.Config.ALPHA_8)
									.build();
									ImageLoader.getInstance().displayImage(url2_1, iv2, options);
									iv2.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(GZListActivity.this, ShowNetImageActivity.class);
											intent.putExtra("url", url2_2);
											startActivity(intent);
										}
									});
								}else if(i==2){
									final String url3_1 = imgs.getString(i);
									final String url3_2 = imgb.getString(i);
									DisplayImageOptions options = new DisplayImageOptions.Builder()
									.showImageOnLoading(R.drawable.tm)
									.showImageOnFail(R.drawable.tm)
									.cacheInMemory(true)
									.cacheOnDisk(true)
									.bitmapConfig(Bitmap.Config.ALPHA_8)
									.build();
									ImageLoader.getInstance().displayImage(url3_1, iv3, options);
									iv3.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(GZListActivity.this, ShowNetImageActivity.class);
											intent.putExtra("url", url3_2);
											startActivity(intent);
										}
									});
								}else if(i==3){
									final String url4_1 = imgs.getString(i);
									final String url4_2 = imgb.getString(i);
									
									DisplayImageOptions options = new DisplayImageOptions.Builder()
									.showImageOnLoading(R.drawable.tm)
									.showImageOnFail(R.drawable.tm)
									.cacheInMemory(true)
									.cacheOnDisk(true)
									.bitmapConfig(Bitmap.Config.ALPHA_8)
									.build();
									ImageLoader.getInstance().displayImage(url4_1, iv4, options);
									iv4.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(GZListActivity.this, ShowNetImageActivity.class);
											intent.putExtra("url", url4_2);
											startActivity(intent);
										}
									});
								}else if(i==4){
									final String url5_1 = imgs.getString(i);
									final String url5_2 = imgb.getString(i);
									
									DisplayImageOptions options = new DisplayImageOptions.Builder()
									.showImageOnLoading(R.drawable.tm)
									.showImageOnFail(R.drawable.tm)
									.cacheInMemory(true)
									.cacheOnDisk(true)
									.bitmapConfig(Bitmap.Config.ALPHA_8)
									.build();
									ImageLoader.getInstance().displayImage(url5_1, iv5, options);
									iv5.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(GZListActivity.this, ShowNetImageActivity.class);
											intent.putExtra("url", url5_2);
											startActivity(intent);
										}
									});
									
								}else if(i==5){
									final String url6_1 = imgs.getString(i);
									final String url6_2 = imgb.getString(i);
									DisplayImageOptions options = new DisplayImageOptions.Builder()
									.showImageOnLoading(R.drawable.tm)
									.showImageOnFail(R.drawable.tm)
									.cacheInMemory(true)
									.cacheOnDisk(true)
									.bitmapConfig(Bitmap.Config.ALPHA_8)
									.build();
									ImageLoader.getInstance().displayImage(url6_1, iv6, options);
									iv6.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(GZListActivity.this, ShowNetImageActivity.class);
											intent.putExtra("url", url6_2);
											startActivity(intent);
										}
									});
								}
							}
						}

					}else{
						ArrayList<String[]> temp = new ArrayList<String[]>();
						temp.add(new String[]{"当前条件下还没有招聘企业"});
						QZListNullAdapter qzAdapterNull = new QZListNullAdapter(GZListActivity.this, temp);
						qlv1.setAdapter(qzAdapterNull);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// The wait row is cleared only if it is still showing. If the failure came
					// after a result adapter was set, that adapter stays, but the failure toast
					// still appears.
					if(qlv1.getAdapter() instanceof QZListWaitAdapter){
						qlv1.setAdapter(null);
					}
					showMsg("职位加载失败");
				}
			}

		});
	}
	//报名
	public void goBaoming(String cid,String jobIds){
		// Posts the login, company id, this activity's type and the comma-joined job ids to the
		// SignUpJobs path; the response only produces a toast.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("comID", cid);
		params.put("type", type);
		params.put("jobID", jobIds);
		client.post("http://" + SakConfig.DHADDRESS + "/NMGClient/SignUpJobs" ,params, new TextHttpResponseHandler() {

			@Override
			public void onStart() {
				
				super.onStart();
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, String arg2,
					Throwable arg3) {
				showMsg("报名失败");
			}
			@Override
			public void onSuccess(int arg0, Header[] arg1, String arg2) {
				try
				{
					
					JSONObject json = new JSONObject(arg2);
					boolean success = json.getBoolean("success");
					if(success){
						showMsg("报名成功");
					}else{
						String temp = "报名失败";
						// A non-empty msg from the server replaces the default failure text;
						// optString returns an empty string when msg is absent.
						if(!json.optString("msg").isEmpty()){
							temp = json.optString("msg");
						}
						showMsg(temp);
					}
				}
				catch (Exception e)
				{
					// An unparseable response is only logged, so the user sees no toast in that
					// case.
					e.printStackTrace();
				}
			}

		});
	}
	
	class ButtonClick1 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			GZListActivity.this.finish();
		}
	}
	
	class ButtonClick2 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showCall();
		}
	}
	class ButtonClick3 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The event is logged before the selection is checked, so it is recorded even when
			// nothing is chosen.
			MobclickAgent.onEvent(GZListActivity.this, "02_06");
			// The size check keeps the trailing-comma trim below from running on an empty string,
			// where substring would throw.
			if(GZListActivity.this.sakMap.size()!=0){
				// Join the selected job ids with commas
				String jobs = "";
				Iterator<Map.Entry<String, String>> iter = GZListActivity.this.sakMap.entrySet().iterator();
				while (iter.hasNext()) {
				  Map.Entry<String, String> entry = iter.next();
				  String key = entry.getKey();
				  jobs+=key+",";
				}
				// Drops the trailing comma, so ids 12 and 40 give "12,40," and then "12,40". The
				// order follows HashMap iteration, not the order in which the boxes were checked.
				jobs = jobs.substring(0, jobs.length()-1);
				goBaoming(cid,jobs);
			}else{
				showMsg("还没有选择岗位");	
			}
		}
	}

}
