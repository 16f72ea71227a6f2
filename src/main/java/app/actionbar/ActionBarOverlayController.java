/*
 * Holds public overlay state (visibility, hide offset, a DeviceDataHolder reference and an
 * animation flag) on an ActionBarBase subclass.
 */
package app.actionbar;

import device.DeviceDataHolder;

public final class ActionBarOverlayController extends app.actionbar.ActionBarBase {
	public boolean overlayVisible;
	public int hideOffset;
	public DeviceDataHolder dataHolder;
	public boolean animating;

	// Always throws a NullPointerException.
	public final void setOverlayShown(boolean overlayShown) {
		throw null;
	}
}
