package app.calibrate;

import app.usb.UiHost;
import app.usb.UsbEventListener;

/**
 * The connection page's listener on UsbCommunicator; hands every event to its page.
 */
public final class CommunicationCallback implements UsbEventListener, UiHost {

    public final ConnectionFragment owner;

    public CommunicationCallback(ConnectionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onUsbEvent(int event, String text) {
        owner.showEvent(event, text);
    }

    @Override
    public void dispatch(int event, String text) {
        owner.showEvent(event, text);
    }
}
