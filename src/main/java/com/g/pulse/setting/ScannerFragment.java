/*
 * Builds an AlertDialog whose list is backed by an ArrayAdapter and starts a legacy LE scan as the
 * dialog is created. ScannerServiceParser checks each scan record against the requested UUID.
 * Matching devices are posted to a handler and added once per address. mDevices and the adapter
 * rows are kept in step, so the index of a tapped row picks the right device. The scan stops on a
 * tap and again on dismissal; mIsScanning makes the second stop do nothing.
 */
package com.g.pulse.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ArrayAdapter;

import com.g.pulse.R;
import com.g.pulse.global.ScannerServiceParser;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Scan dialog of the settings tab: scans while it is shown and lists, by name and address, each
 * device whose advertising data holds the requested service. A tap hands the device to the
 * listener and closes the dialog; cancel calls onDialogCanceled.
 */
public class ScannerFragment extends DialogFragment {

    /**
     * Tied to the looper of the thread that creates the fragment; scan results are posted through
     * it, so mDevices and mAdapter change on one thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Entry i belongs to row i of mAdapter, since addDevice appends to both together.
     */
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> mAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    private OnDeviceSelectedListener mListener;
    private UUID mUuid;
    private boolean mDiscoverableRequired;
    private boolean mIsScanning = false;

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device);

        void onDialogCanceled();
    }

    /**
     * Sets the fields directly on the new instance; no arguments Bundle is used.
     */
    public static ScannerFragment getInstance(Context context, UUID uuid, boolean discoverableRequired,
            OnDeviceSelectedListener listener) {
        final ScannerFragment fragment = new ScannerFragment();
        fragment.mUuid = uuid;
        fragment.mDiscoverableRequired = discoverableRequired;
        fragment.mListener = listener;
        return fragment;
    }

    /** The service this dialog scans for. */
    public UUID GetUUID() {
        return mUuid;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.scanner_title)
                // the dialog closes itself after an item click
                .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopScan();
                        // The scan stops before the listener runs, so no rows are added while the
                        // caller handles the choice.
                        mListener.onDeviceSelected(mDevices.get(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onDialogCanceled();
                    }
                }).create();

        final BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();
        // Scanning begins when the dialog is built, before it is shown; mIsScanning lets stopScan
        // know there is a scan to end.
        mBluetoothAdapter.startLeScan(mLEScanCallback);
        mIsScanning = true;
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        stopScan();
        super.onDismiss(dialog);
    }

    private void stopScan() {
        // The guard lets both the click handler and the later onDismiss call this, while
        // stopLeScan runs only once.
        if (mIsScanning) {
            mBluetoothAdapter.stopLeScan(mLEScanCallback);
            mIsScanning = false;
        }
    }

    /** Runs on the UI thread; a device already listed (same address) is skipped. */
    private void addDevice(BluetoothDevice device) {
        for (BluetoothDevice d : mDevices) {
            if (d.getAddress().equals(device.getAddress()))
                return;
        }
        mDevices.add(device);
        final String name = device.getName();
        // A device without a name shows an empty first line above its address.
        mAdapter.add((name != null ? name : "") + "\n" + device.getAddress());
    }

    private final BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Null devices and records without the requested service are dropped on the scan
            // thread, before anything is posted to the UI.
            if (device != null && ScannerServiceParser.decodeDeviceAvailable(getActivity(), scanRecord, mUuid,
                    mDiscoverableRequired)) {
                // older systems call back on a binder thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        addDevice(device);
                    }
                });
            }
        }
    };
}
