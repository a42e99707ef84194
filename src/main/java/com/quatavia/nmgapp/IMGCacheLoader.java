/*
 * Reuses IMGLoader's load flow, but caches in cache_img by url. The uid 0 and null code passed to
 * the parent go unused, since both cache methods are overridden.
 */
package com.quatavia.nmgapp;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

/**
 * 按url缓存的图片(cache_img)：有就显示，否则下载、存表、显示
 */
public class IMGCacheLoader extends IMGLoader {

	public IMGCacheLoader(SQLiteDatabase db, ImageView iv, String url) {
		super(db, iv, url, "cache_img", 0, null);
	}

	@Override
	protected byte[] cached() {
		return blob(db.rawQuery("select img from cache_img where url = ?", new String[] { url }));
	}

	@Override
	protected void store(byte[] b) {
		// Deleting first keeps at most one row per url.
		db.delete("cache_img", "url = ?", new String[] { url });
		ContentValues cv = new ContentValues();
		cv.put("url", url);
		cv.put("img", b);
		db.insert("cache_img", null, cv);
	}
}
