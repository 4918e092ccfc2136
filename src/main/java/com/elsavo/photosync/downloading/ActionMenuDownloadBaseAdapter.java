package com.elsavo.photosync.downloading;

import android.widget.BaseAdapter;

/**
 * Base of the downloading action menu adapters: holds the listener that the buttons report their
 * clicks to.
 */
public abstract class ActionMenuDownloadBaseAdapter extends BaseAdapter {

	private ActionMenuDownloadListener listener;

	public ActionMenuDownloadListener getListener() {
		return listener;
	}

	public void setListener(ActionMenuDownloadListener listener) {
		this.listener = listener;
	}
}
