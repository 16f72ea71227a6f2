/*
 * Lets the user pick a .bin firmware file from storage and run a firmware update on a background
 * thread, showing its log and progress. The search button scans storage volumes, or a path
 * announced by a mount broadcast, and fills the file list. The start button sends a 64-byte
 * command over USB and then starts FirmwareUpdateTask on a new thread. The worker reports back by
 * posting numbered messages to LogHandler, which updates the log list, the progress bar and the
 * buttons on the thread that owns the handler. mountedPath, selectedFile and progressPercent are
 * shared between the click handlers, the broadcast receiver, the handler and the worker.
 */
package app.calibrate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.melveren.jrttouchtest.R;
import com.melveren.jrttouchtest.TouchTestApplication;
import com.melveren.jrttouchtest.ui.activitys.MainActivity;

import bitstream.TaggedString;
import bitstream.TextPair;
import fragment.BaseFragment;
import device.DeviceDataHolder;
import androidx.viewpager.widget.ViewPager;
import permission.PermissionRequester;
import app.usb.UsbCommunicator;
import app.usb.UsbDevices;
import adapter.FileListAdapter;
import adapter.LogAdapter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FirmwareUpdateFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created in the constructor with the no-argument Handler constructor, so it is bound to the
     * Looper of the thread that builds the fragment. Messages are handled in the order they are
     * sent.
     */
    @SuppressLint("HandlerLeak")
    public android.os.Handler logHandler;
    /**
     * An empty value makes loadFileItems scan storage volumes. A non-empty value set by
     * MountReceiver makes it scan only this directory.
     */
    public String mountedPath = "";
    /**
     * 1024 * 512 = 524288 bytes.
     */
    public byte[] readBuffer = new byte[1024*512];
    public int totalCount;
    public int readCount;
    public int writeCount;
    public int pendingCount;
    /**
     * Read by LogHandler case 3. Only values from 0 to 100 are shown; the value 100 exactly also
     * triggers the page switch.
     */
    public float progressPercent;
    public String statusText;
    public static final String TAG = FirmwareUpdateFragment.class.getSimpleName();

    public Button  searchButton;
    public Button  stopButton;
    public Button  startButton;
    public TextView  progressText;
    public ProgressBar progressBar;
    public ListView fileListView;
    public ListView logListView;
    public FileListAdapter fileAdapter;
    public LogAdapter logAdapter;
    public ArrayList<TextPair> fileItems = new ArrayList<>();
    public ArrayList<TaggedString> logItems =new ArrayList<>();
    public MountReceiver mountReceiver;
    public Thread updateThread = null;
    public TextPair selectedFile;
    public FragmentActivity host;
    public String pathCache;
    /**
     * The receiver must be registered before the first broadcast it should see and unregistered in
     * onDestroy.
     */
    public String lastPath;

    public FirmwareUpdateFragment(){
        mountReceiver = new MountReceiver();
        logHandler = new LogHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_firmware_update, null);
        host  = getActivity();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Start and stop are hidden, not disabled, when read permission is missing at view
        // creation. They stay hidden until the view is created again.
        searchButton = getView().findViewById(R.id.view_btn_search_file);
        startButton = getView().findViewById(R.id.view_btn_start_update);
        stopButton = getView().findViewById(R.id.view_btn_stop_update);
        fileListView = getView().findViewById(R.id.lv_files);
        logListView = getView().findViewById(R.id.lv_update_log);
        progressText = getView().findViewById(R.id.tv_update_progres_value);
        progressBar = getView().findViewById(R.id.pb_udpdate);
        searchButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        if(!hasStoragePermission()){
            startButton.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.INVISIBLE);
        }
        fileAdapter = new FileListAdapter(getContext(), fileItems);
        fileListView.setAdapter(fileAdapter);
        fileListView.setOnItemClickListener(new FileItemClickListener(this));
        progressText.setText("0%");
        progressBar.setProgress(0);
        logAdapter = new LogAdapter(getContext(),logItems);
        logListView.setAdapter(logAdapter);
        // Both custom actions are matched by MountReceiver.onReceive. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melveren.jrttouchtest.SD_MOUNTED");
        intentFilter.addAction("com.melveren.jrttouchtest.SD_UNMOUNTED");
        ContextCompat.registerReceiver(getContext(), mountReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Below Android M, permissions are granted at install time, so the method returns true without
     * checking.
     */
    public boolean hasStoragePermission(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(host, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Adds matching files to the given list and returns that same list; it does not search
     * subdirectories. The match is case-sensitive. For example "fw.bin" is added, while ".fw.bin"
     * and "fw.BIN" are not. A missing path or an unreadable directory (listFiles returns null)
     * leaves the list unchanged.
     */
    public ArrayList<File> scanFiles(ArrayList<File> fileList, String path){
        File dir = new File(path);
        if(dir.exists()){
            File[] files = dir.listFiles();
            if(files!=null){
                for(int i=0;i<files.length;i++){
                    if(files[i].isFile()){
                        File f = files[i];
                        if(f.getName().endsWith(".bin") && !f.getName().startsWith(".")){
                            Log.e(TAG, "==USB文件== " + files[i].getName());
                            fileList.add(f);
                        }
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * Rebuilds fileItems from scratch, with the file name in first and the absolute path in
     * second. The caller must notify the adapter afterwards.
     */
    public void loadFileItems() {
        fileItems.clear();
        // Three sources are possible. With no mounted path and a USB disk present, removable
        // volumes are scanned. With no USB disk, non-removable volumes are scanned. Otherwise only
        // mountedPath is scanned.
        if(TextUtils.isEmpty(mountedPath)){
            Log.d(TAG, "check file path that from u disk");
            if(UsbDevices.hasUsbDisk(getContext())){
                ArrayList<String> diskPaths = getStorageVolumePaths(true);
                Log.d(TAG, "diskPaths:" + diskPaths.toString());
                ArrayList<File> fileList = new ArrayList<>();
                if(diskPaths.size()>0){
                    for (String path:diskPaths) {
                        // Each volume gets a fresh list, so entries from earlier volumes are not
                        // added twice.
                        fileList = scanFiles(new ArrayList<File>(),path);
                        for (File f:fileList){
                            if(f!=null){
                                TextPair item = new TextPair();
                                item.first = f.getName();
                                item.second = f.getAbsolutePath();
                                fileItems.add(item);
                            }
                        }
                    }
                }
            }
            else{
                ArrayList<String> diskPaths = getStorageVolumePaths(false);
                ArrayList<File> fileList = new ArrayList<>();
                Log.d(TAG, "diskPaths:" + diskPaths.toString());
                if(diskPaths.size()>0){
                    for (String path:diskPaths) {
                        fileList = scanFiles(new ArrayList<File>(),path);
                        for (File f:fileList){
                            if(f!=null){
                                TextPair item = new TextPair();
                                item.first = f.getName();
                                item.second = f.getAbsolutePath();
                                fileItems.add(item);
                            }
                        }
                    }
                }
            }
        }
        else{
            Log.d(TAG,"check file path that from broadcast");
            ArrayList<File> fileList = new ArrayList<>();
            fileList = scanFiles(fileList,this.mountedPath);
            if(fileList.size()>0){
                for (File f:fileList) {
                    if(f!=null){
                        TextPair item = new TextPair();
                        item.first = f.getName();
                        item.second = f.getAbsolutePath();
                        fileItems.add(item);
                    }
                }
            }
        }
    }

    /**
     * Called from the search button and from MountReceiver. It returns early, with the list left
     * as it was, whenever a permission is missing.
     */
    public void searchFiles(){
        Log.d(TAG, "search File ...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Without all-files access the settings screen is opened and the scan is skipped. The
            // user has to press search again after granting access.
            if (!Environment.isExternalStorageManager()) {
                Intent request = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getContext().getPackageName()));
                startActivity(request);
                Log.e(TAG,"call the all file access permission");
                Toast.makeText(getContext(), getString(R.string.page_firmware_update_request_file_permission), Toast.LENGTH_SHORT).show();
                return;
            }
            else{
                File externalFilesDir = getContext().getExternalFilesDir("mounted");
                Log.e(TAG,"SDK_INIT > R, externalFilesDir:"+externalFilesDir.getAbsolutePath());
                ArrayList<File> fileList = new ArrayList<>();
                // The result of this scan is only written to the log; the list shown to the user
                // comes from loadFileItems below.
                fileList = scanFiles(fileList,externalFilesDir.getAbsolutePath());
                Log.e(TAG,"fileList: "+fileList.toString());
            }
        }
        // Starts as true, so if hasStoragePermission throws, the search still goes ahead.
        boolean hasPermission = true;
        try {
            hasPermission = hasStoragePermission();
            if(!hasPermission) {
                PermissionRequester.requestPermissions(host, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(!hasPermission){
            return;
        }

        // Locks on the same monitor as sendLogMessage, so a rebuild of the list and a queued log
        // message do not run at the same time.
        synchronized(this){
            if(this.fileListView!=null && this.fileAdapter != null){
                loadFileItems();
                // -1 marks that no row is selected, because indexes from the old list no longer
                // apply to the new one.
                fileAdapter.selectedIndex = -1;
                fileAdapter.notifyDataSetChanged();
                fileListView.requestFocusFromTouch();
            }
        }
    }

    @Override
    public void onClick(View v) {

        int vId = v.getId();
        if(vId == R.id.view_btn_search_file){
            searchFiles();
        }
        else if(vId == R.id.view_btn_start_update){
            // what=2 clears the old log and resets the progress to 0% before a new run starts.
            if(logHandler!=null){
                Message msg = Message.obtain();
                msg.what = 2;
                logHandler.sendMessage(msg);
            }
            Log.d(TAG,"start File ...");
            // selectedFile has to be set by a list item click before start does anything;
            // otherwise only a toast is shown.
            if(selectedFile!=null) {
                Log.d(TAG, "2:choose file is:" + selectedFile.first);
                // restart command sent to the device before the update thread starts
                byte[] rstCmd = new byte[64];
                // Only bytes 0, 1, 10, 11 and 12 are set; bytes 2 to 9 and 13 to 63 stay zero.
                rstCmd[0] = (byte)0xFE;
                rstCmd[1] = (byte)0xA8;
                rstCmd[10] = (byte)0xAA;
                rstCmd[11] = (byte)0x55;
                rstCmd[12] = 30;
                byte[] rstCmdRsp = new byte[64];
                // The last argument is 100. The return code is only logged: a value other than 200
                // does not stop the update thread from starting.
                int ret = UsbCommunicator.getInstance(TouchTestApplication.appContext).dataTransfer(rstCmd, rstCmdRsp, 100);
                if(200==ret){
                    Log.d(TAG, "3:restart device succeed ...");
                }

                // The null check stops a second worker from starting while one is still
                // referenced.
                if(this.updateThread == null){
                    Log.d(TAG,"启动线程刷新数据");
                    this.updateThread = new Thread(new FirmwareUpdateTask(this));
                    this.updateThread.start();
                }
                // Start and search stay disabled until LogHandler case 1 or 5 enables them again.
                if(this.startButton!=null){
                    this.startButton.setEnabled(false);
                }
                if(this.searchButton!=null){
                    this.searchButton.setEnabled(false);
                }
            }
            else{
                Toast.makeText(getContext(), getString(R.string.page_firmware_update_not_choose_file), Toast.LENGTH_SHORT).show();
            }
        }
        else if(vId == R.id.view_btn_stop_update){
            Log.d(TAG,"stop File ...");
            if(this.updateThread != null){
                // interrupt only sets the thread's interrupt flag. The worker stops only if it
                // checks that flag or is blocked in a call that can be interrupted.
                this.updateThread.interrupt();
                this.updateThread = null;
            }
            // what=5 enables the buttons again, then what=2 clears the log and progress. Both are
            // handled in that order.
            if(logHandler!=null){
                Message msg = Message.obtain();
                msg.what = 5;
                logHandler.sendMessage(msg);
            }
            if(logHandler!=null){
                Message msg = Message.obtain();
                msg.what = 2;
                logHandler.sendMessage(msg);
            }
        }
    }
    /**
     * Message codes: 0 appends a normal log line, 1 appends an error line and enables the buttons,
     * 2 clears the log and resets progress, 3 shows progressPercent, 4 disables stop, 5 enables
     * the buttons.
     */
    class LogHandler extends android.os.Handler{
        public void handleMessage(Message msg){
            switch (msg.what){
                case 0:
                {
                    String receiveData = (String)msg.obj;
                    if(logItems!=null){
                        TaggedString newItem = new TaggedString(receiveData,false);
                        logItems.add(newItem);
                        logAdapter.notifyDataSetChanged();
                        if(logListView!=null){
                            // Scrolls to the last row so the newest line stays visible; with one
                            // item the position is 0.
                            logListView.smoothScrollToPosition(logItems.size() - 1);
                        }
                    }
                    break;
                }
                case 1:
                {
                    String receiveData = (String)msg.obj;
                    if(logItems!=null){
                        TaggedString newItem = new TaggedString(receiveData,true);
                        logItems.add(newItem);
                        logAdapter.notifyDataSetChanged();
                        if(logListView!=null){
                            logListView.smoothScrollToPosition(logItems.size() - 1);
                        }
                    }
                    // An error line ends the run from the UI's point of view, so the buttons are
                    // enabled again.
                    setButtonsEnabled(FirmwareUpdateFragment.this);
                    break;
                }
                case 2:
                {
                    if(logItems!=null){
                        logItems.clear();
                        logAdapter.notifyDataSetChanged();
                    }
                    if(progressText!=null&&progressBar!=null){
                        progressText.setText("0%");
                        progressBar.setProgress(0);
                        progressPercent = 0;
                    }
                    break;
                }
                case 3:
                {
                    // Values outside 0 to 100 are ignored. For example 57.8 is cut to 57 and shown
                    // as "57%".
                    if(progressPercent >=0&&progressPercent <=100){
                        int progress = (int)progressPercent;
                        progressText.setText(progress+"%");
                        progressBar.setProgress(progress);

                        // Only exactly 100 triggers this, so 99.9 does not. After 2000 ms the
                        // pager goes back to page 0 and the device data is reset.
                        if(100 == progressPercent && host!=null){
                            try {

                                logHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewPager viewPager = ((MainActivity) host).viewPager;
                                        if(viewPager!=null){
                                            viewPager.setCurrentItem(0);
                                        }

                                        DeviceDataHolder.reset();
                                    }
                                }, 2000);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // If posting the delayed task throws, the reset still happens, but
                                // right away and without the page change.
                                DeviceDataHolder.reset();
                            }
                        }
                    }

                    break;
                }
                case 4:
                {
                    if(stopButton!=null){
                        stopButton.setEnabled(false);
                    }
                    break;
                }
                case 5:
                {
                    setButtonsEnabled(FirmwareUpdateFragment.this);
                    break;
                }
            }
        }
    }

    /**
     * Can be called from the worker thread. The message is delivered on the handler's thread, so
     * the views are only touched there. The error flag selects code 1, which also enables the
     * buttons again, instead of code 0.
     */
    public static void sendLogMessage(FirmwareUpdateFragment thiz,String logText,boolean error){
        synchronized(thiz){
            if(thiz.logHandler!=null){
                Message msg = Message.obtain();
                msg.obj = logText;
                if(error){
                    msg.what = 1;
                }
                else{
                    msg.what = 0;
                }
                thiz.logHandler.sendMessage(msg);
            }
        }
    }


    /**
     * Each button is checked for null, so this can be called before the view exists.
     */
    public static void setButtonsEnabled(FirmwareUpdateFragment thiz){
        if(thiz.startButton!=null){
            thiz.startButton.setEnabled(true);
        }
        if(thiz.stopButton!=null){
            thiz.stopButton.setEnabled(true);
        }
        if(thiz.searchButton!=null){
            thiz.searchButton.setEnabled(true);
        }
    }

    /**
     * Returns mounted volume paths whose removable flag matches the argument. Before Android N no
     * volumes are queried and the list is empty.
     */
    public ArrayList<String> getStorageVolumePaths(boolean removable){
        ArrayList<String> paths = new ArrayList<>();
        StorageManager storageManager = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            List<StorageVolume> volumes = storageManager.getStorageVolumes();
            // Any exception ends the whole scan. Paths gathered so far are still returned.
            try {
                // isRemovable and, below Android R, getPath are called through reflection. A
                // missing method throws, which lands in the catch below.
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                Method isRemovableMethod = volumeClass.getMethod("isRemovable");
                for(int i=0;i<volumes.size();i++){
                    StorageVolume volume = volumes.get(i);
                    String storagePath;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        // A volume that is not mounted has no directory: its path is empty.
                        storagePath = volume.getDirectory() == null ? "" : volume.getDirectory().getAbsolutePath();
                    }
                    else{
                        storagePath = (String) volumeClass.getMethod("getPath").invoke(volume);
                    }
                    boolean isRemovableResult = (Boolean) isRemovableMethod.invoke(volume);
                    String description = volume.getDescription(getContext());
                    // Volumes with an empty path are skipped in both modes.
                    if(!"".equals(storagePath)){
                        if(removable){
                            // In removable mode, fixed volumes are skipped. The else branch does
                            // the opposite, so each volume is listed in at most one mode.
                            if(!isRemovableResult){
                                continue;
                            }
                            paths.add(storagePath);
                            Log.e(TAG, "CanRemoveDisk i=" + i + " ,storagePath=" + storagePath + " ,isRemovableResult="
                                    + isRemovableResult + " ,description=" + description);
                        }
                        else{
                            if(isRemovableResult){
                                continue;
                            }
                            paths.add(storagePath);
                            Log.e(TAG, "UnRemoveDisk i=" + i + " ,storagePath=" + storagePath + " ,isRemovableResult="
                                    + isRemovableResult + " ,description=" + description);
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "getUDiskPaths exception:" + e);
            }
        }
        return paths;
    }


    class MountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() is called on the intent without a null check, so an intent without an
            // action throws here.
            if(intent.getAction().equals("com.melveren.jrttouchtest.SD_MOUNTED")){
                String path = intent.getStringExtra("path");
                // A mount broadcast without a path keeps the earlier mountedPath and still starts
                // a rescan.
                if(!TextUtils.isEmpty(path)){
                    mountedPath = path;
                }
                Log.d(TAG,"已挂载,路径为："+path);
                Toast.makeText(getActivity(), getString(R.string.page_firmware_update_disk_mounted), Toast.LENGTH_SHORT).show();
                searchFiles();
            }
            else if (intent.getAction().equals("com.melveren.jrttouchtest.SD_UNMOUNTED")) {
                Log.d(TAG,"已拔出");
                boolean hasUsbDisk = UsbDevices.hasUsbDisk(getContext());
                // While a USB disk is still attached, the log and file lists are only cleared and
                // no rescan is done.
                if(hasUsbDisk){
                    if(logItems!=null&&logAdapter!=null){
                        logItems.clear();
                        logAdapter.notifyDataSetChanged();
                    }
                    if(fileItems!=null&&fileAdapter!=null){
                        fileItems.clear();
                        fileAdapter.notifyDataSetChanged();
                    }
                }
                else{
                    // Clearing mountedPath sends the rescan back to the storage volume scan.
                    mountedPath = "";
                    searchFiles();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mountReceiver!=null){
            // Unregisters the receiver registered in onViewCreated. The worker is interrupted so
            // that it can end once the fragment is gone.
            getContext().unregisterReceiver(mountReceiver);
        }
        if(updateThread!=null){
            Log.e(TAG,"销毁线程");
            updateThread.interrupt();
            updateThread = null;
        }
    }
}
