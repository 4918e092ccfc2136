package com.elsavo.photosync.receiving;

import android.widget.BaseAdapter;

/**
 * Base of the receiving action menu adapters: holds the listener that the buttons report their
 * clicks to.
 */
public abstract class ActionMenuReceiveBaseAdapter extends BaseAdapter {

	private ActionMenuReceiveListener listener;

	public ActionMenuReceiveListener getListener() {
		return listener;
	}

	public void setListener(ActionMenuReceiveListener listener) {
		this.listener = listener;
	}
}
