/*
 * Receives the result and the stored frame of each non-image send.
 */
package com.limit.sak.listener;

import com.limit.sak.socket.SakIMUdpTempBean;

public interface OnSendListener
{
	void onSend(String res, SakIMUdpTempBean sb0);
}
