/*
 * The device list is built in onCreate right away, before any permission answer arrives, from the
 * paired devices checked against SELECTEDVALUES. When the BLUETOOTH_CONNECT request returns, the
 * list is rebuilt and the adapter redraws. OK goes to ClickHandler case 25.
 */
package com.meltara.smartnotify;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.CheckItem;
import unnamed.ClickHandler;
import unnamed.ModalListAdapter;
import unnamed.ViewUtils;

/**
 * Choice of the paired Bluetooth devices that switch car mode on when they connect. SELECTEDVALUES
 * holds the addresses chosen so far; OK (ClickHandler case 25) returns the checked ones as VALUES.
 */
public class SmartNotifySelectBluetoothDevices extends BaseActivity {

	public ModalListAdapter adapter;
	public final ClickHandler clickHandler = new ClickHandler(this, 25);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.loadSettings(this, false, false);
		ViewUtils.applyLocale(this, AppSettings.language);
		setTheme(controller.resolveTheme(1, -1));
		applyImmersiveWindow();
		View root = getLayoutInflater().inflate(R.layout.select_list, null);
		setContentView(root);
		controller.rootView = root;
		// From API 31 reading the paired devices needs BLUETOOTH_CONNECT; below that no request is
		// made.
		if (Build.VERSION.SDK_INT >= 31 && !hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
			requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, 1);
		}
		adapter = new ModalListAdapter(this, loadDevices(getIntent().getStringArrayListExtra("SELECTEDVALUES")));
		((ListView) root.findViewById(R.id.listView)).setAdapter(adapter);
		ViewUtils.setClickListeners(root, new int[] { R.id.okbutton }, clickHandler, null);
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Rebuilt whatever the answer was; without the grant, loadDevices returns an empty list
		// again.
		if (requestCode == 1) {
			adapter.items = loadDevices(getIntent().getStringArrayListExtra("SELECTEDVALUES"));
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The paired devices, by name (the address when it has none) and address; the selected
	 * addresses are checked. Without Bluetooth or its permission the list is empty.
	 */
	public final ArrayList<CheckItem> loadDevices(ArrayList<String> selected) {
		ArrayList<CheckItem> devices = new ArrayList<CheckItem>();
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetooth = manager != null ? manager.getAdapter() : null;
		// No Bluetooth service or no adapter gives an empty list.
		if (bluetooth == null) {
			return devices;
		}
		try {
			// Without the permission, getBondedDevices throws SecurityException, which is caught
			// below and leaves the list empty.
			for (BluetoothDevice device : bluetooth.getBondedDevices()) {
				CheckItem item = new CheckItem();
				item.value = device.getAddress();
				item.name = ViewUtils.isEmpty(device.getName()) ? item.value : device.getName();
				// Matches the exact address text, so SELECTEDVALUES must hold addresses in the
				// form getAddress returns.
				item.checked = selected != null && selected.contains(item.value);
				devices.add(item);
			}
		} catch (SecurityException e) {
		}
		return devices;
	}
}
