/*
 * Defines the app's local SQLite schema: login data, user and session lists, chat messages,
 * several image blob caches, and single-row string caches. onCreate builds the tables on a fresh
 * database and seeds three of them with one starting row each. onUpgrade drops every table and
 * rebuilds the same schema with the same seed rows, so the two method bodies must stay identical
 * for an upgraded database to match a new one. Callers choose the file name and version through
 * the constructor.
 */
package com.quatavia.nmgapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SakSQLiteHelper extends SQLiteOpenHelper{

	/**
	 * Passes every argument straight to SQLiteOpenHelper; a version higher than the one stored in
	 * the file is what makes onUpgrade run on the next open.
	 */
	public SakSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	/**
	 * Runs when the database has no schema yet. The create statements use if not exists, so
	 * running them again on existing tables does not fail.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//登录信息
		db.execSQL("create table if not exists login_info(uid integer, loginName varchar, password varchar, userName varchar, sign varchar, menu varchar, img varchar, imgb varchar, areaId integer, areaName varchar, areaImg varchar, state integer, key varchar, city varchar, cityValue varchar)");
		//用户列表
		db.execSQL("create table if not exists user_list(uid integer, userName varchar, sign varchar, menu varchar, img varchar, imgb varchar, type integer, remark varchar)");
		//会话列表
		db.execSQL("create table if not exists session_list(uid integer)");
		//聊天消息
		db.execSQL("create table if not exists msg_list("
				+ "id integer primary key AUTOINCREMENT,"
				+ "mid integer ,"
				+ "uid integer ,"
				+ "gid integer ,"
				+ "msg varchar ,"
				+ "img blob ,"
				+ "imgb blob ,"
				+ "time varchar ,"
				+ "fromType integer ,"
				+ "msgType integer ,"
				+ "msgState integer"
				+ ")");
		//地区头像
		db.execSQL("create table if not exists area_img(uid integer, size varchar, img blob)");
		//群头像
		db.execSQL("create table if not exists face_img(uid integer, size varchar, img blob)");
		//群大背景
		db.execSQL("create table if not exists back_img(uid integer, size varchar, img blob)");
		//最新/热点 消息图片
		db.execSQL("create table if not exists news_img(uid integer, size varchar, img blob)");
		
		//临时列表 1.发起会话 2.群
		db.execSQL("create table if not exists temp_list(uid integer, userName varchar, sign varchar, menu varchar, img varchar, imgb varchar, type integer, remark varchar)");
		
		//默认信息
		db.execSQL("create table if not exists init_info(uid integer, isfirst integer)");
		// Seeds the single init_info row with uid 0 and isfirst 1; the table has no key, so each
		// extra insert adds another row rather than replacing this one.
		db.execSQL("insert into init_info(uid, isfirst) values(0, 1)");
		
		//主页缓存
		db.execSQL("create table if not exists home_cache(zph varchar, newJob varchar, goodJob varchar, xsJob varchar, city varchar)");
		// Creates the one home_cache row with every column set to an empty string, so the row
		// exists before any value is stored.
		db.execSQL("insert into home_cache(zph, newJob, goodJob, xsJob, city) values('', '', '', '', '')");
		
		db.execSQL("create table if not exists cache_img(url varchar, img blob)");
		
		db.execSQL("create table if not exists nmg_cache(gcFj varchar, gcLx varchar, gcHy varchar, gcDx varchar, gzCy varchar, gzJd varchar, gzYl varchar, gzJz varchar, ggList varchar, cityList varchar)");
		// Same single-row seeding for nmg_cache: ten columns and ten empty strings, in the same
		// order as the column list above.
		db.execSQL("insert into nmg_cache(gcFj, gcLx, gcHy, gcDx, gzCy, gzJd, gzYl, gzJz, ggList, cityList) values('', '', '', '', '', '', '', '', '', '')");
		
		System.out.println("database create");
	}

	/**
	 * oldVersion and newVersion are used only for logging: every table is dropped and rebuilt, so
	 * any version change erases stored logins, messages and cached images. A table added to
	 * onCreate must also be added to both the drop list and the create list here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//登录信息
		db.execSQL("drop table if exists login_info");
		//用户列表
		db.execSQL("drop table if exists user_list");
		//会话列表
		db.execSQL("drop table if exists session_list");
		//聊天消息
		db.execSQL("drop table if exists msg_list");
		//地区头像
		db.execSQL("drop table if exists area_img");
		//群头像
		db.execSQL("drop table if exists face_img");
		//群大背景
		db.execSQL("drop table if exists back_img");
		//最新/热点 消息图片
		db.execSQL("drop table if exists news_img");
		//临时列表 1.发起会话 2.群
		db.execSQL("drop table if exists temp_list");
		//默认信息
		db.execSQL("drop table if exists init_info");
		//主页缓存
		db.execSQL("drop table if exists home_cache");
		db.execSQL("drop table if exists cache_img");
		
		db.execSQL("drop table if exists nmg_cache");
		
		//登录信息
		db.execSQL("create table if not exists login_info(uid integer, loginName varchar, password varchar, userName varchar, sign varchar, menu varchar, img varchar, imgb varchar, areaId integer, areaName varchar, areaImg varchar, state integer, key varchar, city varchar, cityValue varchar)");
		//用户列表
		db.execSQL("create table if not exists user_list(uid integer, userName varchar, sign varchar, menu varchar, img varchar, imgb varchar, type integer, remark varchar)");
		//会话列表
		db.execSQL("create table if not exists session_list(uid integer)");
		//聊天消息
		db.execSQL("create table if not exists msg_list("
				+ "id integer primary key AUTOINCREMENT,"
				+ "mid integer ,"
				+ "uid integer ,"
				+ "gid integer ,"
				+ "msg varchar ,"
				+ "img blob ,"
				+ "imgb blob ,"
				+ "time varchar ,"
				+ "fromType integer ,"
				+ "msgType integer ,"
				+ "msgState integer"
				+ ")");
		//地区头像
		db.execSQL("create table if not exists area_img(uid integer, size varchar, img blob)");
		//群头像
		db.execSQL("create table if not exists face_img(uid integer, size varchar, img blob)");
		//群大背景
		db.execSQL("create table if not exists back_img(uid integer, size varchar, img blob)");
		//最新/热点 消息图片
		db.execSQL("create table if not exists news_img(uid integer, size varchar, img blob)");
		//临时列表 1.发起会话 2.群
		db.execSQL("create table if not exists temp_list(uid integer, userName varchar, sign varchar, menu varchar, img varchar, imgb varchar, type integer, remark varchar)");
		//默认信息
		db.execSQL("create table if not exists init_info(uid integer, isfirst integer)");
		// The seed rows must be inserted again because the tables were just dropped; without these
		// inserts the rebuilt tables would start empty, unlike a fresh install.
		db.execSQL("insert into init_info(uid, isfirst) values(0, 1)");
		//主页缓存
		db.execSQL("create table if not exists home_cache(zph varchar, newJob varchar, goodJob varchar, xsJob varchar, city varchar)");
		db.execSQL("insert into home_cache(zph, newJob, goodJob, xsJob, city) values('', '', '', '', '')");
		//图片缓存
		db.execSQL("create table if not exists cache_img(url varchar, img blob)");
		db.execSQL("create table if not exists nmg_cache(gcFj varchar, gcLx varchar, gcHy varchar, gcDx varchar, gzCy varchar, gzJd varchar, gzYl varchar, gzJz varchar, ggList varchar, cityList varchar)");
		db.execSQL("insert into nmg_cache(gcFj, gcLx, gcHy, gcDx, gzCy, gzJd, gzYl, gzJz, ggList, cityList) values('', '', '', '', '', '', '', '', '', '')");
		
		System.out.println("database version " + newVersion);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
}
