/*
 * Plain holder for one watch-list row: number and name are fixed at construction, while presence
 * and time change together through setPresence when a push arrives.
 */
package com.ws.wh.fragment;

/**
 * A watched number with its name, its last known presence and the time of that change in seconds
 * (0 while unknown).
 */
class WatchItem {

	private final String pnumber;
	private final String name;
	private boolean online;
	private int time;

	WatchItem(String pnumber, String name, boolean online, int time) {
		this.pnumber = pnumber;
		this.name = name;
		this.online = online;
		this.time = time;
	}

	String getPnumber() {
		return pnumber;
	}

	String getName() {
		return name;
	}

	boolean isOnline() {
		return online;
	}

	int getTime() {
		return time;
	}

	void setPresence(boolean online, int time) {
		this.online = online;
		this.time = time;
	}
}
