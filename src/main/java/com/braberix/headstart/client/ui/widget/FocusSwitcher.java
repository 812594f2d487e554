package com.braberix.headstart.client.ui.widget;

/**
 * Utility methods for establishing focus switching among components.
 */
public abstract class FocusSwitcher {

	/**
	 * Called when focus should move back to the previous component.
	 */
	public abstract void goBack();

	/**
	 * Called when focus moves past the last component.
	 */
	public abstract void onEndReached();
}
