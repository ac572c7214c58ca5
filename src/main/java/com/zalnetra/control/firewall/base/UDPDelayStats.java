/*
 * Records elapsed-realtime timestamps, in milliseconds since boot, for the stages of handling one
 * outgoing UDP packet. Each method overwrites its own field with the current clock, and the
 * constructor stamps start. A stage that never ran leaves its field at zero, so the time between
 * two stages is found by subtracting their stamps once both have run.
 */
package com.zalnetra.control.firewall.base;

import android.os.SystemClock;

public final class UDPDelayStats {

	private final OSSupport osSupport;
	
	UDPDelayStats(OSSupport osSupport){
		this.osSupport = osSupport;
		this.start = SystemClock.elapsedRealtime();
	}
	
	/**
	 * Package-private, so code in this package reads the stamps directly. Each holds the last time
	 * its stage ran, or zero if it never ran.
	 */
	long start, allowSocketConnection, processTUNDownUDP, 
	forwardToUDPSocket, gotSocket, createdSocket, incomingLock, 
	writing, deepPacketInspection, deepPacketInspectionDone,
	checkBlocked, checksDone, writeDone, doneWriting, doneClosing;
	
	long wakeNow, done;
	
	public void processTUNDownUDP(){
		processTUNDownUDP = SystemClock.elapsedRealtime();
	}
	
	public void allowSocketConnection(){
		allowSocketConnection = SystemClock.elapsedRealtime();
	}
	
	public void forwardToUDPSocket(){
		forwardToUDPSocket = SystemClock.elapsedRealtime();
	}
	
	public void gotSocket(){
		// One clock read stamps both fields, so createdSocket minus gotSocket stays zero unless
		// createdSocket is called later.
		gotSocket = createdSocket = SystemClock.elapsedRealtime();
	}
	
	public void createdSocket(){
		createdSocket = SystemClock.elapsedRealtime();
	}
	
	public void incomingLock(){
		incomingLock = SystemClock.elapsedRealtime();
	}
	
	public void writing(){
		writing = SystemClock.elapsedRealtime();
	}
	
	public void deepPacketInspection(){
		deepPacketInspection = SystemClock.elapsedRealtime();
	}
	
	public void deepPacketInspectionDone(){
		deepPacketInspectionDone = SystemClock.elapsedRealtime();
	}
	
	public void checkBlocked(){
		checkBlocked = SystemClock.elapsedRealtime();
	}
	
	public void checksDone(){
		checksDone = SystemClock.elapsedRealtime();
	}
	
	public void writeDone(boolean done){
		writeDone = SystemClock.elapsedRealtime();
	}
	
	public void doneWriting(){
		doneWriting = SystemClock.elapsedRealtime();
	}
	
	public void doneClosing(){
		doneClosing = SystemClock.elapsedRealtime();
	}
	
	public void wakeNow(){
		wakeNow = SystemClock.elapsedRealtime();
	}
	
	public void done(){
		done = SystemClock.elapsedRealtime();
	}
	
}
