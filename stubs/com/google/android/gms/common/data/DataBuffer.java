package com.google.android.gms.common.data;

import java.util.List;

/** Stand-in for the games services' data buffers (a game's server, not rebuilt): a closable list. */
public class DataBuffer<T> {

	private List<T> mItems;

	public DataBuffer(List<T> items) {
		mItems = items;
	}

	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	public T get(int i) {
		if (mItems == null)
			throw new IllegalStateException("buffer closed");
		return mItems.get(i);
	}

	public void close() {
		mItems = null;
	}
}
