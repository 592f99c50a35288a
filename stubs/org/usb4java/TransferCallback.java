/*
 * Stand-in for usb4java's TransferCallback, built only with -Pstubs (see README, stubs/): told when a submitted transfer has completed.
 */
package org.usb4java;

public interface TransferCallback {
	void processTransfer(Transfer transfer);
}
