package com.quatavia.nmgapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * 按url缓存的图片(cache_img)：有就显示，否则下载、存表、显示
 */
public class IMGCacheLoader {

	private SQLiteDatabase db = null;
	private ImageView iv = null;
	private String url = null;

	public IMGCacheLoader(SQLiteDatabase db, ImageView iv, String url) {
		this.db = db;
		this.iv = iv;
		this.url = url;
	}

	public void loadImg() {
		Cursor cursor = db.rawQuery("select img from cache_img where url = ?", new String[] { url });
		byte[] img = null;
		if (cursor.moveToFirst()) {
			img = cursor.getBlob(0);
		}
		cursor.close();
		if (img != null) {
			IMGLoader.show(iv, img);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				final byte[] b = IMGLoader.download(url);
				if (b == null) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							db.delete("cache_img", "url = ?", new String[] { url });
							ContentValues cv = new ContentValues();
							cv.put("url", url);
							cv.put("img", b);
							db.insert("cache_img", null, cv);
						} catch (Exception e) {
							e.printStackTrace();
						}
						IMGLoader.show(iv, b);
					}
				});
			}
		}.start();
	}
}
