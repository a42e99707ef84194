/*
 * Binds one job row per entry of a list of ten-slot Object arrays into the gz_list_item layout for
 * a list view. getView reads the slots by fixed index and fills the text fields. It shows up to
 * five labels from the JSONArray in the last slot. When the day, second salary and rest fields are
 * all empty, it switches to the compact bottom layout. Each row's checkbox reads and writes the
 * sakMap of the hosting GZListActivity, so the context passed in must be that activity and its map
 * must exist before rows are drawn.
 */
package com.quatavia.nmgapp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class GZInfoListAdapter extends BaseAdapter { 
   private Context context = null; 
   /**
    * Each entry holds, in order, job id, name, number, salary, work time, day, second salary, rest
    * time, decoded requirements and a JSONArray of labels; getView depends on this order and on
    * slot 9 being a JSONArray.
    */
   private ArrayList<Object[]> list = null; 
   private LayoutInflater inflater = null; 
   private LoginBean lb = null;
   
   public GZInfoListAdapter(Context context, ArrayList<Object[]> list) { 
      this.context = context; 
      this.list = list; 
      this.inflater = LayoutInflater.from(context); 
   } 
   
   public int getCount() { 
      return list.size(); 
   } 

   
   public Object getItem(int position) { 
      return list.get(position); 
   } 

   
   public long getItemId(int position) { 
      return position; 
   } 

   public int getViewTypeCount() { 
      return 1; 
   } 
   @Override 
   public View getView(int position, View convertView, ViewGroup parent) { 
      
      // A new row is inflated on every call and convertView is not used, so no listener, check
      // state or visibility from an earlier row carries over.
      View view = inflater.inflate(R.layout.gz_list_item, null); 
      
      Object[] ss = list.get(position); 
      // Slots are read with toString, so a null slot throws here; the id is final because both
      // listeners below capture it.
      final String id = ss[0].toString();
      String gnames = ss[1].toString();
      String gnums = ss[2].toString();
      String gmoneys = ss[3].toString();
      String gtimes = ss[4].toString();
      String gdays = ss[5].toString();
      String gmoney2s = ss[6].toString();
      String ghdays = ss[7].toString();
      String gdess = ss[8].toString();
      JSONArray labels=(JSONArray) ss[9];
      
      View v1 = view.findViewById(R.id.layout_top);
      View v2 = view.findViewById(R.id.layout_bottom);
      TextView t1 = (TextView) view.findViewById(R.id.gname);
      TextView t2 = (TextView) view.findViewById(R.id.gnum);
      TextView t3 = (TextView) view.findViewById(R.id.gmoney);
      TextView t4 = (TextView) view.findViewById(R.id.gtime);
      TextView t5 = (TextView) view.findViewById(R.id.gday);
      TextView t6 = (TextView) view.findViewById(R.id.gmoney2);
      TextView t7 = (TextView) view.findViewById(R.id.ghday);
      TextView t8 = (TextView) view.findViewById(R.id.gdes);
      TextView t9 = (TextView) view.findViewById(R.id.label1);
      TextView t10 = (TextView) view.findViewById(R.id.label2);
      TextView t11 = (TextView) view.findViewById(R.id.label3);
      TextView t12 = (TextView) view.findViewById(R.id.label4);
      TextView t13 = (TextView) view.findViewById(R.id.label5);
      TextView tn = (TextView) view.findViewById(R.id.b_num);
      TextView tm1 = (TextView) view.findViewById(R.id.b_money);
      TextView tt1 = (TextView) view.findViewById(R.id.b_time);
      CheckBox cb = (CheckBox)view.findViewById(R.id.checkBox1);
      t1.setText(gnames);
      t2.setText(gnums);
      t3.setText(gmoneys);
      t4.setText(gtimes);
      t5.setText(gdays);
      t6.setText(gmoney2s);
      t7.setText(ghdays);
      t8.setText(gdess);
      tn.setText(gnums);
      tm1.setText(gmoneys);
      tt1.setText(gtimes);
      
      // Without day, second salary and rest info, show the compact bottom layout instead
      if(gdays.isEmpty()&&gmoney2s.isEmpty()&&ghdays.isEmpty()){
    	  v1.setVisibility(View.GONE);
    	  v2.setVisibility(View.VISIBLE);
      }
      
      // Labels fill label1 to label5 in order. A two-entry array shows label1 and label2 only and
      // leaves the other three as the layout sets them; entries past the fifth are ignored.
      try {
		if(labels.length()>=1){
			String lb1=labels.getString(0);
			t9.setVisibility(View.VISIBLE);
			t9.setText(lb1);
		}
		if(labels.length()>=2){
			String lb2=labels.getString(1);
			t10.setVisibility(View.VISIBLE);
			t10.setText(lb2);
		}
		if(labels.length()>=3){
			String lb3=labels.getString(2);
			t11.setVisibility(View.VISIBLE);
			t11.setText(lb3);
		}
		if(labels.length()>=4){
			String lb4=labels.getString(3);
			t12.setVisibility(View.VISIBLE);
			t12.setText(lb4);
		}
		if(labels.length()>=5){
			String lb5=labels.getString(4);
			t13.setVisibility(View.VISIBLE);
			t13.setText(lb5);
		}
	  } catch (JSONException e2) {
		// If reading a label fails, the labels after it are skipped, but the row is still
		// returned.
		e2.printStackTrace();
	  }
      t1.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			System.out.println(id);
		}
	  });
      // The box is checked before its listener is attached, so restoring the state from the map
      // does not run the listener and change the map.
      cb.setChecked(((GZListActivity)context).sakMap.containsKey(id));
      cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
	    public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
		// Track the selected job ids in the activity's map
		HashMap<String, String> map = (((GZListActivity)context).sakMap);
		// The map keys each id to itself; checking an id already present, or unchecking one that
		// is absent, leaves the map as it is.
		if(map.get(id)==null){
			if(isChecked)
				map.put(id, id);
		}else{
			if(!isChecked)
				map.remove(id);
		}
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
   public void showLog(String str){
	    // Null or empty text is replaced with "error" before it reaches Log.v under the "!" tag.
	    if(str==null||str.isEmpty()) str = "error";
		Log.v("!",str);;
	}
   public void showMsg(String str){
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
}
