/*
 * Receives the two ints of a NOTICE frame, in frame order.
 */
package com.limit.sak.listener;

public interface OnGetNoticeListener
{
	void getNotice(int[] notice);
}
