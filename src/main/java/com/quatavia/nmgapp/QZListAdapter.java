/*
 * Renders job-posting rows from String arrays, each holding title, company nickname, avatar,
 * amount, location, post, backtick-separated labels, two flags and time, into the qz_item layout.
 * Callers set a database and a LoginBean through setDb and setLb after construction: a null db
 * falls back to MainActivity's database, which then requires the Context to be MainActivity, and a
 * null login bean makes row taps do nothing. Tapping a row opens the posting page in
 * ShowWebActivity, and tapping the like icon sends a background POST through LikeListTask and
 * queryLike, toasting when the server reports success.
 */
package com.quatavia.nmgapp;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.limit.util.HttpTool;
import com.limit.util.SakConfig;
import com.quatavia.nmgapp.tools.textview.MyTextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class QZListAdapter extends BaseAdapter {
	private Context context = null;
	private ArrayList<String[]> list = null;
	private LayoutInflater inflater = null;
	/**
	 * Null until setDb is called; while null, avatar loading uses MainActivity's db instead.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Supplies the credentials for like requests and the extras for row taps; set through setLb.
	 */
	private LoginBean lb = null;
	
	public QZListAdapter(Context context, ArrayList<String[]> list) {
		super();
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
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
	    return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.qz_item, null);
		
		// Each array needs at least 11 entries in the order read below, or indexing throws.
		String[] ss = list.get(position);
		
		final String id = ss[0];
		String tit = ss[1];//标题
		String com1 = ss[2];//公司昵称
		String img = ss[3];//头像
		String oth = ss[4];//金额
		String area = ss[5];//工作地点
		String jtype = ss[6];//工作岗位
		String labels = ss[7];//标签
		String defImg = ss[8];//是否使用默认头像
		String mps =  ss[9];
		String time = ss[10];//发布时间
		
		TextView tv1 = (TextView) view.findViewById(R.id.textView1);
		TextView tv2 = (TextView) view.findViewById(R.id.textViewCom);
		TextView tv3 = (TextView) view.findViewById(R.id.textViewMoney);
		TextView tv4 = (TextView) view.findViewById(R.id.textViewType);
		TextView tv5 = (TextView) view.findViewById(R.id.textViewArea);
		TextView tv6 = (TextView) view.findViewById(R.id.textViewTime);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageViewFace);
		TextView tvimg = (TextView) view.findViewById(R.id.imageViewFaceText);
		
		tv1.setText(tit);
		tv2.setText(com1);
		tv3.setText(oth);
		tv4.setText(jtype);
		tv5.setText(area);
		tv6.setText(time);
		
		// With the default-avatar flag "true" the image is hidden and the first character of the
		// company nickname stands in, which needs a nickname of at least one character; any other
		// value loads the avatar through IMGCacheLoader.
		if(defImg.equals("true")){
			
			imageView.setVisibility(View.GONE);
			
			tvimg.setVisibility(View.VISIBLE);
			tvimg.setText(com1.substring(0, 1));
			
		}else{
			if(db==null){
				new IMGCacheLoader(((MainActivity)context).db,imageView,img).loadImg();
			}else{
				new IMGCacheLoader(db,imageView,img).loadImg();
			}
		}
		
		TextView label1 = (TextView) view.findViewById(R.id.textViewLabel1);
		TextView label2 = (TextView) view.findViewById(R.id.textViewLabel2);
		TextView label3 = (TextView) view.findViewById(R.id.textViewLabel3);
		TextView label4 = (TextView) view.findViewById(R.id.textViewLabel4);
		TextView label5 = (TextView) view.findViewById(R.id.textViewLabel5);
		// The empty check matters because splitting an empty string yields one empty piece that
		// would reveal label1 blank. Only the first five pieces fill the five label views: "a`b`c"
		// shows three labels, and pieces past the fifth are dropped.
		if(!labels.isEmpty()){
			String[] labelTexts = labels.split("`");
			for(int i=0;i< labelTexts.length;i++){
				String s = labelTexts[i];
				if(i==0){
					label1.setText(s);
					label1.setVisibility(View.VISIBLE);
				}else if(i==1){
					label2.setText(s);
					label2.setVisibility(View.VISIBLE);
				}else if(i==2){
					label3.setText(s);
					label3.setVisibility(View.VISIBLE);
				}else if(i==3){
					label4.setText(s);
					label4.setVisibility(View.VISIBLE);
				}else if(i==4){
					label5.setText(s);
					label5.setVisibility(View.VISIBLE);
				}
			}
		}
		
		MyTextView textmps = (MyTextView) view.findViewById(R.id.mps);
		// Only the exact string "true" reveals the mps marker; otherwise it keeps its layout
		// visibility.
		if(mps.equals("true")){
			textmps.setVisibility(View.VISIBLE);
		}
		
		LinearLayout item = (LinearLayout) view.findViewById(R.id.qz_Item_top);
		item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a login bean the tap is ignored. The page URL appends the posting id as
				// jid plus isA=1 to the configured QZ_URL, and the user's uid and login name
				// travel as extras.
				if(lb!=null){
					Intent intent = new Intent(context,ShowWebActivity.class);
					intent.putExtra("login", lb);
					intent.putExtra("url", SakConfig.QZ_URL+"?jid="+id+"&isA=1");
					intent.putExtra("uid", lb.getUid());
					intent.putExtra("username", lb.getLoginName());
					context.startActivity(intent);
				}
			}
		});
		
		View like = view.findViewById(R.id.imageViewZan);
		like.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts the background like request for this row's id.
				QZListAdapter.this.queryLikeList(id+"");
			}
		});
		
		return view;
	}
	
    /**
     * Builds a 300 ms fade from transparent to opaque; a delay factor of 0 makes every child start
     * together, so the normal order adds no stagger.
     */
    protected LayoutAnimationController getAnimationController() {  
        int duration=300;
        AnimationSet set = new AnimationSet(true);  
  
        Animation animation = new AlphaAnimation(0.0f, 1.0f);  
        animation.setDuration(duration);  
        set.addAnimation(animation);  
  
        LayoutAnimationController controller = new LayoutAnimationController(  
                set, 0.0f);  
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);  
        return controller;  
    }
    
    /**
     * Runs queryLike off the main thread and handles the outcome on it. The result is either the
     * raw response text or a marker: "break" when no usable id was given, "error" when an
     * exception was caught.
     */
    class LikeListTask extends AsyncTask<String, Integer, String>  {

		@Override
		protected String doInBackground(String... params) {
			publishProgress(0);
			try {
				String id = "0";
				// Anything but exactly one argument keeps the id at "0", which skips the network
				// and returns "break".
				if(params.length==1){
					id = params[0];
				}
				publishProgress(10);
				String result = "";
				if(id.equals("0")){
					result = "break";
				}else{
					result = queryLike(id);
				}
				publishProgress(100);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "error";
		}

		@Override
		protected void onPostExecute(String res) {
			// Only a real response is parsed; a toast appears when its success field is true, and
			// a missing field or bad JSON is caught and only printed.
			if (!res.isEmpty() && !res.equals("error")
					&& !res.equals("break")) {
				try {
					JSONObject json = new JSONObject(res);
					boolean succ = json.getBoolean("success");
					if(succ){
						Toast.makeText(context, "系统已经记录您的喜好", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}  
    }
    /**
     * Posts jid, k (login name) and v (password) to the ILikeJob endpoint on the configured API
     * host and port and returns the body. Any exception, including one from a null login bean,
     * gives "error".
     */
    public String queryLike(String id){
    	String result = "";
		try{
			ArrayList<String[]> query = new ArrayList<String[]>();
			query.add(new String[] { "jid", id });
			query.add(new String[] { "k", lb.getLoginName() });
			query.add(new String[] { "v", lb.getPassword() });
			HttpTool ht = new HttpTool();
			result = ht.executePost("http://"
					+ SakConfig.IP + ":" + SakConfig.API_PORT
					+ "/jmxClient/ILikeJob", query);

		}catch (Exception e) {
			e.printStackTrace();
			return "error";
		}
		return result;
    }
    /**
     * A new task is created per call because an AsyncTask instance can run only once.
     */
    public void queryLikeList(String id) {
    	LikeListTask task = new LikeListTask();
		task.execute(new String[] { id });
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

	
}
