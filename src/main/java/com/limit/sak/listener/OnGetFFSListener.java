/*
 * Receives all type 7 messages of a MSGS frame as one array.
 */
package com.limit.sak.listener;

import com.limit.sak.socket.SakMsgBean;

public interface OnGetFFSListener
{
	void getFFS(SakMsgBean[] smbs);
}
