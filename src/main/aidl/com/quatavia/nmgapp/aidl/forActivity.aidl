package com.quatavia.nmgapp.aidl;

// IMService calls back the screen that registered it
interface forActivity {
	void showText(String s);
	void showState(int state);
	void refresh(String reason);
	void exit();
}
