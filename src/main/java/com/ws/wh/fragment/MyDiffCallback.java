/*
 * Compares two watch-item lists for DiffUtil and matches items by phone number. Contents are never
 * treated as equal, so every matched item is reported as changed.
 */
package com.ws.wh.fragment;

import android.support.v7.util.DiffUtil;

import java.util.List;

class MyDiffCallback extends DiffUtil.Callback {

	private List<WatchItem> oldWatchItems;
	private List<WatchItem> newWatchItems;

	/**
	 * The constructor takes the new list first and the old list second.
	 */
	MyDiffCallback(List<WatchItem> newWatchItems, List<WatchItem> oldWatchItems) {
		this.newWatchItems = newWatchItems;
		this.oldWatchItems = oldWatchItems;
	}

	@Override
	public int getOldListSize() {
		return oldWatchItems.size();
	}

	@Override
	public int getNewListSize() {
		return newWatchItems.size();
	}

	@Override
	public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
		return oldWatchItems.get(oldItemPosition).getPnumber().equals(newWatchItems.get(newItemPosition).getPnumber());
	}

	@Override
	public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
		return false;
	}
}
