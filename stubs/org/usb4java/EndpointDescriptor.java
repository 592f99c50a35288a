/*
 * Stand-in for usb4java's EndpointDescriptor, built only with -Pstubs (see README, stubs/): one endpoint address.
 */
package org.usb4java;

public final class EndpointDescriptor {
	private final byte address;

	EndpointDescriptor(byte address) {
		this.address = address;
	}

	public byte bEndpointAddress() {
		return address;
	}
}
