/*
 * Stand-in for usb4java's Context, built only with -Pstubs (see README, stubs/): a libusb session, which holds nothing here.
 */
package org.usb4java;

public final class Context {
}
