/*
 * Click listener that fixes a position when built and hands each click, with that position and the
 * clicked view, to a callback.
 */
package com.zaltevio.digital.ui.listener;

import android.view.View;

public final class PositionClickListener implements View.OnClickListener {
	final ItemClickCallback callback;
	final int position;

	public PositionClickListener(ItemClickCallback callback, int position) {
		this.callback = callback;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		callback.onItemClick(position, v);
	}

	public interface ItemClickCallback {
		void onItemClick(int position, View v);
	}

}
