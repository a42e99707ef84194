/*
 * Receives the old and new client state on each real change.
 */
package com.limit.sak.listener;

public interface OnStateChangeListener
{
	void stateChange(int os, int ns);
}
