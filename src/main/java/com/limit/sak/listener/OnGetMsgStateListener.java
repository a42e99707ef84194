/*
 * Receives each MSG frame message of type 112 or 113, one per call.
 */
package com.limit.sak.listener;

import com.limit.sak.socket.SakMsgBean;

public interface OnGetMsgStateListener
{
	void getMsgState(SakMsgBean smb);
}
