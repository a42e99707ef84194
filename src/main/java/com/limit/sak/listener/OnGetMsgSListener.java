/*
 * Receives a MSGS frame's messages other than type 7, as one array.
 */
package com.limit.sak.listener;

import com.limit.sak.socket.SakMsgBean;

public interface OnGetMsgSListener
{
	void getMsgS(SakMsgBean[] smbs);
}
