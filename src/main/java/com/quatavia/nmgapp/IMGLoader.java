/*
 * Loads an image into an ImageView, caching bytes in a SQLite table. loadImg tries cached() first;
 * on a miss, a new thread downloads the image, then posts to the main looper to store the bytes
 * and show them. Subclasses change only cached and store.
 */
package com.quatavia.nmgapp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片：表(face_img/back_img/news_img)中有uid且size==code的缓存就显示，否则下载、存表、显示
 */
public class IMGLoader {

	protected SQLiteDatabase db = null;
	private ImageView iv = null;
	protected String url = null;
	private String table = null;
	private long uid = 0;
	private String code = null;

	public IMGLoader(SQLiteDatabase db, ImageView iv, String url, String table, long uid, String code) {
		this.db = db;
		this.iv = iv;
		this.url = url;
		this.table = table;
		this.uid = uid;
		this.code = code;
	}

	public void loadImg() {
		byte[] img = cached();
		// On a hit, show runs on the calling thread, so that thread needs to be the main one for
		// the view update.
		if (img != null) {
			show(iv, img);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				final byte[] b = download(url);
				// A failed download leaves the view unchanged and stores nothing.
				if (b == null) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							// A failure to store is only printed; the downloaded image is still
							// shown.
							store(b);
						} catch (Exception e) {
							e.printStackTrace();
						}
						show(iv, b);
					}
				});
			}
		}.start();
	}

	protected byte[] cached() {
		// A hit needs both uid and size to match. If the row for uid 5 holds a different size than
		// code, this misses, and the image is downloaded again.
		return blob(db.rawQuery("select img from " + table + " where uid = ? and size = ?",
				new String[] { uid + "", code }));
	}

	protected void store(byte[] b) {
		// Every row for the uid is deleted regardless of size, so each uid keeps one row, holding
		// the latest code.
		db.delete(table, "uid = ?", new String[] { uid + "" });
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("size", code);
		cv.put("img", b);
		db.insert(table, null, cv);
	}

	/**
	 * Returns the first column of the first row, or null when there are no rows, and always closes
	 * the cursor.
	 */
	static byte[] blob(Cursor cursor) {
		byte[] img = null;
		if (cursor.moveToFirst()) {
			img = cursor.getBlob(0);
		}
		cursor.close();
		return img;
	}

	static void show(ImageView iv, byte[] b) {
		Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
		// Bytes that do not decode to a bitmap leave the view as it was.
		if (bmp != null) {
			iv.setImageBitmap(bmp);
		}
	}

	// 下载图片字节，失败返回null
	static byte[] download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Waits up to 10 s to connect and 20 s per read; any status other than 200 gives null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			is.close();
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
