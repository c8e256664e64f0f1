/*
 * Callback that reports a change of view by its position.
 */
package com.brabeno.myListener;

public interface OnViewChangeListener {
	public void OnViewChange(int position);
}
