package app.calibrate;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import bitstream.FileItem;

public final class FileItemClickListener implements AdapterView.OnItemClickListener {

    public final FileListFragment fragment;

    public FileItemClickListener(FileListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Moves the adapter's highlight to the tapped row and redraws the list. It then keeps the
        // chosen FileItem on the fragment for later use.
        fragment.fileAdapter.selectedPosition = position;
        fragment.fileAdapter.notifyDataSetChanged();
        fragment.selectedFile = (FileItem) fragment.fileListView.getItemAtPosition(position);
        Log.d(FileListFragment.TAG, "fileList choose and save file:" + fragment.selectedFile.fileName);
    }
}
