package com.quatavia.nmgapp.aidl;

import com.quatavia.nmgapp.aidl.forActivity;

// IMService's binder, as the screens call it
interface forService {
	void invokCallBack();
	void registerCallback(forActivity cb);
	void showState();
	void showText(String s);
	int getState();
	String getCode();
	void sendMSG(long uid, String msg);
	void sendExp(long uid, String exp);
	void sendLoc(long uid, String loc);
	void sendMSGToGroup(long gid, String msg);
	void GetMsgRead(long uid, long mid);
	void setLogout(boolean b);
	void sendVoice(long uid, String voice);
	void sendVoiceToGroup(long gid, String voice);
	void sendBig(long uid, String img1, String img2);
	void sendBigToGroup(long gid, String img1, String img2);
	void sendClick(long uid, String key);
	void GetFFRead(long mid);
	String GetLocation();
	void setIsLong(boolean isLong);
}
