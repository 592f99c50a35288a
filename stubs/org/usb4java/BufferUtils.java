/*
 * Stand-in for usb4java's BufferUtils, built only with -Pstubs (see README, stubs/): direct buffers for transfers.
 */
package org.usb4java;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public final class BufferUtils {
	public static ByteBuffer allocateByteBuffer(int size) {
		return ByteBuffer.allocateDirect(size);
	}

	public static IntBuffer allocateIntBuffer() {
		return ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
	}
}
