/*
 * Receives each MSG frame message whose type is not 7, 112 or 113.
 */
package com.limit.sak.listener;

import com.limit.sak.socket.SakMsgBean;

public interface OnGetMsgListener
{
	void getMsg(SakMsgBean smb);
}
