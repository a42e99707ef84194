/*
 * Receives, one per call, each type 7 message of a MSG frame.
 */
package com.limit.sak.listener;

import com.limit.sak.socket.SakMsgBean;

public interface OnGetFFListener
{
	void getFF(SakMsgBean smb);
}
