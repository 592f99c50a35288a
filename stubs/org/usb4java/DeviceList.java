/*
 * Stand-in for usb4java's DeviceList, built only with -Pstubs (see README, stubs/): the devices that LibUsb.getDeviceList finds.
 */
package org.usb4java;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DeviceList implements Iterable<Device> {
	final List<Device> devices = new ArrayList<Device>();

	@Override
	public Iterator<Device> iterator() {
		return devices.iterator();
	}
}
