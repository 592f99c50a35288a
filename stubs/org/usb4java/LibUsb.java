/*
 * Stand-in for usb4java's LibUsb, built only with -Pstubs (see README, stubs/): the calls that
 * TorridonUSB makes, on a bus that holds two simulated modules, QTL1824 (an XLC) and QTL1455 (a
 * calibrated module).
 */
package org.usb4java;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;

public final class LibUsb {
	public static final int SUCCESS = 0;
	public static final int ERROR_NO_DEVICE = -4;
	public static final int ERROR_BUSY = -6;
	public static final int ERROR_TIMEOUT = -7;

	// the same Device objects on every scan
	private static final List<Device> DEVICES = Arrays.asList(
			new Device(new SimulatedPPM("1824", false)), new Device(new SimulatedPPM("1455", true)));

	public static int init(Context context) {
		return SUCCESS;
	}

	public static void exit(Context context) {
	}

	public static int getDeviceList(Context context, DeviceList list) {
		list.devices.addAll(DEVICES);
		return DEVICES.size();
	}

	public static int getDeviceDescriptor(Device device, DeviceDescriptor descriptor) {
		descriptor.idVendor = 0x16D0;
		descriptor.idProduct = 0x0449;
		return SUCCESS;
	}

	public static int getConfigDescriptor(Device device, byte index, ConfigDescriptor descriptor) {
		return SUCCESS;
	}

	public static void freeConfigDescriptor(ConfigDescriptor descriptor) {
	}

	public static int open(Device device, DeviceHandle handle) {
		if (!device.module.open()) {
			return ERROR_BUSY;
		}
		handle.module = device.module;
		return SUCCESS;
	}

	public static void close(DeviceHandle handle) {
		SimulatedPPM module = handle.module;
		handle.module = null;
		if (module != null) {
			module.close();
		}
	}

	public static int kernelDriverActive(DeviceHandle handle, int interfaceNumber) {
		return 0;
	}

	public static int detachKernelDriver(DeviceHandle handle, int interfaceNumber) {
		return SUCCESS;
	}

	public static int claimInterface(DeviceHandle handle, int interfaceNumber) {
		return SUCCESS;
	}

	public static int releaseInterface(DeviceHandle handle, int interfaceNumber) {
		return SUCCESS;
	}

	/**
	 * Writes the whole buffer to an OUT endpoint, or reads one packet from an IN endpoint into
	 * the start of the buffer, waiting up to timeout ms.
	 */
	public static int bulkTransfer(DeviceHandle handle, byte endpoint, ByteBuffer data, IntBuffer transferred,
			long timeout) {
		SimulatedPPM module = handle.module;
		if (module == null) {
			return ERROR_NO_DEVICE;
		}
		byte[] packet;
		if ((endpoint & 0x80) == 0) {
			packet = new byte[data.capacity()];
			for (int i = 0; i < packet.length; i++) {
				packet[i] = data.get(i);
			}
			module.write(packet);
		} else {
			packet = module.read(endpoint & 0xFF, timeout);
			if (packet == null) {
				return ERROR_TIMEOUT;
			}
			for (int i = 0; i < packet.length; i++) {
				data.put(i, packet[i]);
			}
		}
		transferred.put(0, packet.length);
		return SUCCESS;
	}

	public static Transfer allocTransfer() {
		return new Transfer();
	}

	public static void fillBulkTransfer(Transfer transfer, DeviceHandle handle, byte endpoint, ByteBuffer buffer,
			TransferCallback callback, Object userData, long timeout) {
		transfer.handle = handle;
		transfer.endpoint = endpoint;
		transfer.buffer = buffer;
		transfer.callback = callback;
		transfer.timeout = timeout;
	}

	/**
	 * Runs the transfer, then tells its callback.
	 */
	public static int submitTransfer(Transfer transfer) {
		int result = bulkTransfer(transfer.handle, transfer.endpoint, transfer.buffer,
				BufferUtils.allocateIntBuffer(), transfer.timeout);
		if (result == SUCCESS && transfer.callback != null) {
			transfer.callback.processTransfer(transfer);
		}
		return result;
	}
}
