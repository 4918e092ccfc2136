package com.elsavo.photosync.sending;

import android.widget.BaseAdapter;

/**
 * Base of the sending action menu adapters: holds the listener that the buttons report their
 * clicks to.
 */
public abstract class ActionMenuSendBaseAdapter extends BaseAdapter {

	private ActionMenuSendListener listener;

	public ActionMenuSendListener getListener() {
		return listener;
	}

	public void setListener(ActionMenuSendListener listener) {
		this.listener = listener;
	}
}
