/*
 * Stand-in for usb4java's LibUsbException, built only with -Pstubs (see README, stubs/): a failed libusb call and its error code.
 */
package org.usb4java;

public final class LibUsbException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LibUsbException(String message, int errorCode) {
		super(message + " (error " + errorCode + ")");
	}
}
