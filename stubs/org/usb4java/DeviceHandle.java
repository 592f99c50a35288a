/*
 * Stand-in for usb4java's DeviceHandle, built only with -Pstubs (see README, stubs/): the open module, or none once closed.
 */
package org.usb4java;

public final class DeviceHandle {
	volatile SimulatedPPM module;
}
