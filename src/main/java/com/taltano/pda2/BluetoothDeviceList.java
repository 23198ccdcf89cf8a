/*
 * Builds one list row per bonded device and keeps the addresses in a parallel list. The position
 * of the tapped row picks its address for the result.
 */
package com.taltano.pda2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bonded Bluetooth devices. A tap returns RESULT_OK with the device's address in the
 * "Device" extra; leaving with back returns RESULT_CANCELED.
 */
public class BluetoothDeviceList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Filled in step with rows, so index i of both lists is the same device; the click handler
		// relies on this.
		final List<String> addresses = new ArrayList<>();
		List<String> rows = new ArrayList<>();
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			addresses.add(device.getAddress());
			// The row shows the name over the address, so name N and address A give "N\nA".
			rows.add(device.getName() + "\n" + device.getAddress());
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("Device", addresses.get(position)));
				finish();
			}
		});
		setContentView(list);
	}
}
