/*
 * Stand-in for usb4java's Transfer, built only with -Pstubs (see README, stubs/): an asynchronous bulk transfer, filled by LibUsb.fillBulkTransfer.
 */
package org.usb4java;

import java.nio.ByteBuffer;

public final class Transfer {
	DeviceHandle handle;
	byte endpoint;
	ByteBuffer buffer;
	TransferCallback callback;
	long timeout;
}
