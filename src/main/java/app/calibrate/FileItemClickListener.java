package app.calibrate;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import bitstream.TextPair;

public final class FileItemClickListener implements AdapterView.OnItemClickListener {

    public final FirmwareUpdateFragment fragment;

    public FileItemClickListener(FirmwareUpdateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Moves the adapter's highlight to the tapped row and redraws the list. It then keeps the
        // chosen TextPair on the fragment for later use.
        fragment.fileAdapter.selectedIndex = position;
        fragment.fileAdapter.notifyDataSetChanged();
        fragment.selectedFile = (TextPair) fragment.fileListView.getItemAtPosition(position);
        Log.d(FirmwareUpdateFragment.TAG, "fileList choose and save file:" + fragment.selectedFile.first);
    }
}
