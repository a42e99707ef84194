/*
 * Receives the result of an image send, with its uid and both images.
 */
package com.limit.sak.listener;

public interface OnSendImageListener
{
	void onSendImage(String res, long uid, byte[] small, byte[] big);
}
