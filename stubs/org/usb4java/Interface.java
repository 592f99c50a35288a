/*
 * Stand-in for usb4java's Interface, built only with -Pstubs (see README, stubs/): interface 0 of a simulated module, with alternate setting 0.
 */
package org.usb4java;

public final class Interface {
	public InterfaceDescriptor[] altsetting() {
		return new InterfaceDescriptor[] { new InterfaceDescriptor() };
	}
}
