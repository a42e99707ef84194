package com.quatavia.nmgapp.aidl;

// IMService calls back the screen that registered it
interface forActivity {
	void performAction2(String s);
	void performAction3(int state);
	void performAction4(String s);
	void exit();
}
