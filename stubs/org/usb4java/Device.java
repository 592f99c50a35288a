/*
 * Stand-in for usb4java's Device, built only with -Pstubs (see README, stubs/): one simulated module on the bus.
 */
package org.usb4java;

public final class Device {
	final SimulatedPPM module;

	Device(SimulatedPPM module) {
		this.module = module;
	}
}
