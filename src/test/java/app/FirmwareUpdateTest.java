/*
 * Drives the firmware update page against the simulated frame. It covers a whole update from a
 * file in a temporary folder, the boot-mode checksum rule, the listing of files on storage
 * volumes, and the refusal of an image over 512 KiB. startUpdate writes a seeded random image,
 * selects it on page 4 and presses start. The tests then wait on the progress bar or the update
 * thread and read the page's log and the frame's firmware.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import app.calibrate.FirmwareUpdateFragment;
import app.calibrate.FirmwareUpdateTask;
import app.usb.UsbCommunicator;
import bitstream.TaggedString;
import bitstream.TextPair;

public class FirmwareUpdateTest extends AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FirmwareUpdateFragment startUpdate(int size) throws Exception {
        byte[] image = new byte[size];
        // A fixed seed gives the same image bytes on every run, so a failure repeats.
        new Random(7).nextBytes(image);
        File file = folder.newFile("image.bin");
        Files.write(file.toPath(), image);
        start(true);
        FirmwareUpdateFragment page = page(4);
        page.selectedFile = new TextPair();
        page.selectedFile.first = file.getName();
        page.selectedFile.second = file.getPath();
        page.startButton.performClick();
        return page;
    }

    private TaggedString lastLog(FirmwareUpdateFragment page) {
        // Expects at least one log entry; an empty log throws IndexOutOfBoundsException.
        return page.logItems.get(page.logItems.size() - 1);
    }

    @Test
    public void aWholeUpdateLoadsTheNewFirmwareAndReturnsToPageZero() throws Exception {
        FirmwareUpdateFragment page = startUpdate(5000);
        waitFor(() -> page.progressBar.getProgress() == 100, 10000);
        assertEquals(100, page.progressBar.getProgress());
        // Every byte of the 5000-byte image is counted as written.
        assertEquals(5000, page.writeCount);
        assertTrue(frame.firmware.startsWith("FW-"));
        // After the update the frame leaves boot mode and is plugged again, and the app returns to
        // the first page; the connect button then reads the new firmware string into deviceInfo.
        waitFor(() -> activity.viewPager.getCurrentItem() == 0 && !frame.bootMode && frame.plugged, 3000);
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertTrue(page.startButton.isEnabled());
        activity.findViewById(com.melveren.jrttouchtest.R.id.view_btn_connect).performClick();
        idle();
        assertEquals(frame.firmware, activity.deviceInfo.firmware);
    }

    @Test
    public void theDeviceRefusesAWrongChecksum() {
        start(true);
        // Replugging with bootMode set makes the frame appear as the boot device, which
        // openBootDevice opens before the boot transfers below.
        frame.bootMode = true;
        frame.unplug();
        frame.plug();
        UsbCommunicator communicator = UsbCommunicator.getInstance(app);
        assertTrue(communicator.openBootDevice());
        byte[] data = FirmwareUpdateTask.frame(0xB2, 0);
        // The 0xB1 frame announces 2 bytes and this 0xB2 frame carries 10 and 20, so only a 0xB3
        // frame with their sum, 30, is accepted: 31 is refused.
        data[7] = 2;
        data[8] = 10;
        data[9] = 20;
        assertTrue(FirmwareUpdateTask.transfer(communicator, FirmwareUpdateTask.frame(0xB1, 2)));
        assertTrue(FirmwareUpdateTask.transfer(communicator, data));
        assertFalse(FirmwareUpdateTask.transfer(communicator, FirmwareUpdateTask.frame(0xB3, 31)));
        assertTrue(FirmwareUpdateTask.transfer(communicator, FirmwareUpdateTask.frame(0xB3, 30)));
        communicator.bootIn = null;
        // With the boot reply endpoint gone, bootTransfer gives 40, the same failure status as
        // dataTransfer.
        assertEquals(40, communicator.bootTransfer(FirmwareUpdateTask.frame(0xB1, 2), new byte[64], 100));
    }

    private StorageVolume volume(String id, File path, String state) {
        // The state argument decides whether the volume counts as mounted.
        return new StorageVolume(id, path, path, id, false, false, false, false, false, 0, Process.myUserHandle(), null,
                null, state);
    }

    @Test
    public void aVolumeWithoutADirectoryDoesNotHideTheNextOne() throws Exception {
        folder.newFile("a.bin");
        start(true);
        FirmwareUpdateFragment page = page(4);
        StorageManager storage = app.getSystemService(StorageManager.class);
        // The unmounted card volume is added first; the file must still be found on the mounted
        // internal volume added after it.
        shadowOf(storage).addStorageVolume(volume("card", folder.newFolder("card"), Environment.MEDIA_UNMOUNTED));
        shadowOf(storage).addStorageVolume(volume("internal", folder.getRoot(), Environment.MEDIA_MOUNTED));
        page.loadFileItems();
        assertEquals(1, page.fileItems.size());
        assertEquals("a.bin", page.fileItems.get(0).first);
    }

    @Test
    public void aFileLargerThanTheBufferIsAnError() throws Exception {
        // One byte over 512 KiB: the update thread ends with an error entry in the log, and the
        // frame keeps its starting firmware V1.00.
        FirmwareUpdateFragment page = startUpdate(512 * 1024 + 1);
        waitFor(() -> page.updateThread == null, 10000);
        idle();
        assertTrue(lastLog(page).flag);
        assertTrue(lastLog(page).text.contains("larger than"));
        assertEquals("V1.00", frame.firmware);
    }

    @Test
    public void onlyVisibleBinFilesDirectlyInTheFolderAreFound() throws Exception {
        for (String name : new String[] {"a.bin", "b.BIN", ".hidden.bin", "notes.txt"}) {
            folder.newFile(name);
        }
        folder.newFolder("sub.bin");
        // Only a.bin passes: b.BIN shows that the extension match is case-sensitive, .hidden.bin
        // is skipped for its leading dot, notes.txt has another extension, and sub.bin is a
        // folder, not a file.
        ArrayList<File> found = new FirmwareUpdateFragment().scanFiles(new ArrayList<>(), folder.getRoot().getPath());
        assertEquals(1, found.size());
        assertEquals("a.bin", found.get(0).getName());
        // A folder that does not exist yields an empty list rather than an exception.
        assertEquals(0, new FirmwareUpdateFragment().scanFiles(new ArrayList<>(), folder.getRoot() + "/none").size());
    }
}
