/*
 * Stand-in for usb4java's ConfigDescriptor, built only with -Pstubs (see README, stubs/): a simulated module's one configuration, with interface 0.
 */
package org.usb4java;

public final class ConfigDescriptor {
	public Interface[] iface() {
		return new Interface[] { new Interface() };
	}
}
