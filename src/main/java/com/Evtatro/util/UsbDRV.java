/*
 * Finds a USB device whose vendor and product IDs match an entry in the device_id string array
 * resource. It then opens the device, claims one interface and indexes that interface's endpoints
 * by address, so reads and bulk transfers can name an endpoint by its address. The constructor
 * keeps the first match found while walking UsbManager's device list. UsbDrv_SelectInterface must
 * run before any transfer, because it opens the connection and fills the endpoint map.
 * UsbDrv_Close releases the interface, closes the connection and empties the map. checkTunerDevice
 * applies the same ID test to a given device without opening it.
 */
package com.Evtatro.util;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;
import android.util.SparseArray;

import com.evmero.tiftuner.R;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

public class UsbDRV {

	private static String TAG = UsbDRV.class.getSimpleName();

	private UsbManager mUsbManager;
	private UsbDevice mUsbdevice = null;
	private UsbInterface mUsbInterface = null;
	private UsbDeviceConnection mUsbconnect = null;
	/**
	 * Endpoints of the claimed interface, keyed by endpoint address. For example, an IN endpoint
	 * at 0x81 is stored under key 129.
	 */
	private SparseArray<UsbEndpoint> mEndpointlist;

	/**
	 * If no device matches, mUsbdevice stays null, and every method that checks it returns 0. Each
	 * entry must be two decimal numbers joined by "&"; an entry without "&" or with non-numeric
	 * parts throws during parsing.
	 */
	public UsbDRV(Context context) {
		mUsbdevice=null;
		mUsbInterface=null;
		mUsbconnect=null;

		String data;
		String[] array_data;
		int productId;
		int vendorId;
		boolean isFound = false;

		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		String[] array_name = context.getResources().getStringArray(R.array.device_id);


		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> iterator = deviceList.values().iterator();
		while (iterator.hasNext()) {
			UsbDevice device = iterator.next();
			Log.d(TAG, "#### usb device" + device.getVendorId() + "#"+ device.getProductId());
			
			// Reset for each device, so the outer loop breaks only on a real match.
			isFound = false;
			// each entry is "vendorId&productId"
			for (int index = 0; index < array_name.length; index ++) {
				data = array_name[index];
				array_data = data.split("&");
				vendorId = Integer.parseInt(array_data[0]);
				productId = Integer.parseInt(array_data[1]);
				if ((device.getVendorId() == vendorId) && (device.getProductId() == productId)) {
					mUsbdevice = device;
					isFound = true;
					break;
				}
			}
			
			if (isFound)
				break;
		}
		
		// Starts empty; endpoints are added only once an interface is claimed.
		mEndpointlist = new SparseArray<UsbEndpoint>();
	}

	/**
	 * Only logs; it always returns 0.
	 */
	public int UsbDrv_Init() {
		Log.d(TAG, "##UsbDrv_Init##");
		return 0;
	}

	/**
	 * Returns the connection's file descriptor, or 0 when no device matched or openDevice fails.
	 * Passing true to claimInterface forces a kernel driver off the interface.
	 */
	public int UsbDrv_SelectInterface(int interface_index) {
		int i;
		int endPoints_counts;

		if (mUsbdevice == null) {
			return 0;
		}

		// Drops entries from an earlier selection, so the map holds only this interface's
		// endpoints.
		mEndpointlist.clear();

		Log.d(TAG, "##UsbDrv_SelectInterface:" + interface_index);

		mUsbconnect = mUsbManager.openDevice(mUsbdevice);
		// openDevice gives null without permission or when the device cannot be opened.
		if (mUsbconnect == null) {
			return 0;
		}

		mUsbInterface = mUsbdevice.getInterface(interface_index);
		mUsbconnect.claimInterface(mUsbInterface, true);

		endPoints_counts = mUsbInterface.getEndpointCount();

		for (i = 0; i < endPoints_counts; i++) {
			UsbEndpoint usbEndpoint = mUsbInterface.getEndpoint(i);
			mEndpointlist.append(usbEndpoint.getAddress(), usbEndpoint);
		}

		int fd = mUsbconnect.getFileDescriptor();
		
		Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>:claimInterface <<"); 
		return fd;
	}

	public synchronized int UsbDrv_QueueRead(int endPoint, ByteBuffer buff, int length) {
		
		if (mUsbconnect == null) {
			return 0;
		}

		// endPoint is an address, not an index, so it is 0x81 rather than 0.
		UsbEndpoint usbEndpoint = mEndpointlist.get(endPoint);
		int packetsize = usbEndpoint.getMaxPacketSize();

		// Each call reads at most one packet. With a 512-byte max packet size, at most 512 bytes
		// come back even if length is larger.
		ByteBuffer data = ByteBuffer.allocate(packetsize);
		UsbRequest request = new UsbRequest();
		request.setClientData(this);
		request.initialize(mUsbconnect, usbEndpoint);
		request.queue(data, packetsize);

		// requestWait returns whichever request queued on this connection completes first, so
		// reads are made one at a time (the method is synchronized) and the one returned is this.
		UsbRequest completed = mUsbconnect.requestWait();
		if (completed == request) {
			// Copies what the device sent (data's position), at most length bytes, and returns
			// that count.
			int count = Math.min(data.position(), length);
			buff.put(data.array(), 0, count);
			request.close();
			return count;
		} else {
			request.close();
			return 0;
		}

	}

	/**
	 * dir 1 reads from the device into buff; any other value sends length bytes taken from buff.
	 * It returns bulkTransfer's result, or 0 when there is no connection or no endpoint at that
	 * address.
	 */
	public int UsbDrv_BulkTransfer(int endPoint, ByteBuffer buff, int length, int timeout, int dir) {
		int leng = 0;
		if (mUsbconnect == null) {
			return 0;
		}

		UsbEndpoint usbEndpoint = mEndpointlist.get(endPoint);
		if (usbEndpoint != null) {
			
			if (dir == 1) {

				byte[] tmp = new byte[length];

				leng = mUsbconnect.bulkTransfer(usbEndpoint, tmp, length, timeout);
				// Advances buff's position by length.
				buff.put(tmp, 0, length);
			} else { //out
				byte[] tmp = new byte[length];
				// Takes length bytes from buff's current position, so buff must have that many
				// bytes remaining.
				buff.get(tmp, 0, length);
				leng = mUsbconnect.bulkTransfer(usbEndpoint, tmp, length, timeout);
			}
		}

		return leng;
	}

	public int UsbDrv_GetVendorId() {
		if (mUsbdevice != null)
			return mUsbdevice.getVendorId();
		else
			return 0;
	}

	public int UsbDrv_GetProductId() {
		if (mUsbdevice != null)
			return mUsbdevice.getProductId();
		else
			return 0;
	}

	public int UsbDrv_GetInterfaceCount() {
		if (mUsbdevice != null)
			return mUsbdevice.getInterfaceCount();
		else
			return 0;
	}

	/**
	 * Counts the endpoints of the interface claimed in UsbDrv_SelectInterface.
	 */
	public int UsbDrv_GetEpCount() {
		if (mUsbdevice != null)
			return mUsbInterface.getEndpointCount();
		else
			return 0;
	}

	public int UsbDrv_getMaxPacketSize(int endPoint) {
		if (mUsbconnect == null) {
			return 0;
		}

		UsbEndpoint usbEndpoint = mEndpointlist.get(endPoint);

		// Falls back to 512 when the address is not in the map.
		return usbEndpoint != null ? usbEndpoint.getMaxPacketSize() : 512;
	}

	public int UsbDrv_Close() {
		if (mUsbconnect == null) {
			return 0;
		}

		mEndpointlist.clear();

		mUsbconnect.releaseInterface(mUsbInterface);
		mUsbconnect.close();

		// Once the connection is null, later transfers return 0 and a second close does nothing.
		mUsbconnect = null;

		return 0;
	}

	public UsbDevice UsbDrv_getDevice() {
		return mUsbdevice;
	}
	
	/**
	 * Builds the decimal key "vendor&product", e.g. 1234 and 5678 give "1234&5678", and needs an
	 * exact string match with an entry.
	 */
	public static boolean checkTunerDevice(Context context, UsbDevice usbDevice) {
		String[] array_name = context.getResources().getStringArray(R.array.device_id);
		String deviceId = usbDevice.getVendorId() + "&" +usbDevice.getProductId();
		Log.i(TAG, "deviceId==" + deviceId);
		boolean isFound = false;
		for (String data : array_name) {
			if (deviceId.equals(data)) {
				isFound = true;
				break;
			}
		}
		return isFound;
		
	}

}
