/*
 * A thread that, while running, asks IMService for its location string once a minute. It logs the
 * string with the login name whenever it differs from the previous reading. startSend sets the
 * flag before starting; stopSend clears it and interrupts the sleep, so the loop ends at once.
 */
package com.quatavia.nmgapp.wl;

import android.util.Log;

import com.quatavia.nmgapp.IMService;
import com.quatavia.nmgapp.LoginBean;

/**
 * 运行期间定时读取IMService的当前位置（纬度,经度,时间）
 */
public class SendLocThread extends Thread {

	private static final long INTERVAL = 60000;

	private IMService service = null;
	private LoginBean lb = null;
	private volatile boolean isRun = false;
	private String lastLoc = null;

	public SendLocThread(IMService service, LoginBean lb) {
		this.service = service;
		this.lb = lb;
	}

	public void startSend() {
		isRun = true;
		// A Thread can be started only once, so a second startSend throws.
		start();
	}

	public void stopSend() {
		isRun = false;
		interrupt();
	}

	@Override
	public void run() {
		while (isRun) {
			String loc = service.GetLocationS();
			if (!loc.equals(lastLoc)) {
				lastLoc = loc;
				Log.v("!", lb.getLoginName() + " loc " + loc);
			}
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
