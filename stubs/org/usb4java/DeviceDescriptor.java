/*
 * Stand-in for usb4java's DeviceDescriptor, built only with -Pstubs (see README, stubs/): the vendor and product ids of a simulated module.
 */
package org.usb4java;

public final class DeviceDescriptor {
	short idVendor;
	short idProduct;

	public short idVendor() {
		return idVendor;
	}

	public short idProduct() {
		return idProduct;
	}
}
