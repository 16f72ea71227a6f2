package app.usb;

/**
 * The page that shows the USB link; UsbCommunicator keeps it as uiHost.
 */
public interface UiHost {
}
