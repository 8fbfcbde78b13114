/*
 * Device picker started for a result. Bonded devices are listed at once, and each device that
 * discovery broadcasts is added as it arrives. A tap cancels discovery and finishes with
 * RESULT_OK. Row positions in the list view and indexes in mDevices stay aligned because addDevice
 * appends to both together, so a tapped position picks the matching device. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package it.welbenix.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.welbenix.qrcodereader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices and those that discovery finds. A paired device is returned by its
 * address; an unpaired one starts pairing and is returned as a pairing in progress.
 */
public class BtDeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_PAIR_IN_PROGRESS = "pair_in_progress";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNames;
    /**
     * Entry i is the device shown at row i of mNames. The contains() check skips a device reported
     * twice, such as a bonded device that discovery finds again.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt_device_list);
        // Default result, so leaving by Back without a tap reports a cancel to the caller.
        setResult(Activity.RESULT_CANCELED);

        mNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.btDeviceList);
        list.setAdapter(mNames);
        list.setOnItemClickListener((parent, view, position, id) -> pick(mDevices.get(position)));

        // Registered before discovery starts, so no ACTION_FOUND broadcast can arrive unheard.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the list stays empty, so no row can be tapped and pick never runs.
        if (mBtAdapter != null) {
            for (BluetoothDevice device : mBtAdapter.getBondedDevices()) addDevice(device);
            mBtAdapter.startDiscovery();
        }
    }

    private void addDevice(BluetoothDevice device) {
        if (device == null || mDevices.contains(device)) return;
        mDevices.add(device);
        mNames.add(device.getName() + "\n" + device.getAddress());
    }

    private void pick(BluetoothDevice device) {
        mBtAdapter.cancelDiscovery();
        Intent result = new Intent();
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            result.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        } else {
            // Bonding is only requested here, and the result carries no address, so the caller
            // must connect once pairing has finished.
            device.createBond();
            result.putExtra(EXTRA_PAIR_IN_PROGRESS, true);
        }
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }
}
