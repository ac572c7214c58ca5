/*
 * Gives a timestamp value of eight times the current milliseconds, truncated to an int so it
 * wraps, and stores tsRecent.
 */
package com.zalnetra.control.firewall.base;

class TCPTimestamp 
{
	private int tsRecent;
	
	public TCPTimestamp()
	{
		
	}
	
	public int getValue()
	{
		int value=0;
		
		value += (int) ((System.currentTimeMillis()*8));
		
		return value;
	}
	public int getTsRecent() {
		return tsRecent;
	}

	public void setTsRecent(int tsRecent) {
		this.tsRecent = tsRecent;
	}
}
