/*
 * Stand-in for usb4java's InterfaceDescriptor, built only with -Pstubs (see README, stubs/): the three endpoints of a simulated module.
 */
package org.usb4java;

public final class InterfaceDescriptor {
	private static final int[] ENDPOINTS = { SimulatedPPM.STREAM_IN, SimulatedPPM.COMMAND_OUT, SimulatedPPM.COMMAND_IN };

	public byte bNumEndpoints() {
		return (byte) ENDPOINTS.length;
	}

	public EndpointDescriptor[] endpoint() {
		EndpointDescriptor[] endpoints = new EndpointDescriptor[ENDPOINTS.length];
		for (int i = 0; i < endpoints.length; i++) {
			endpoints[i] = new EndpointDescriptor((byte) ENDPOINTS[i]);
		}
		return endpoints;
	}
}
