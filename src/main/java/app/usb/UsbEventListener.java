package app.usb;

/**
 * USB and app events: 101 init success, 401 init failed, 402 ask to connect, 403 USB disk
 * unplugged, 404 other USB device unplugged, 405 touch frame unplugged.
 */
public interface UsbEventListener {

    void onUsbEvent(int event, String text);

    void dispatch(int event, String text);
}
