/*
 * One record of doubles passed to the writer thread, with its element count and byte size fixed
 * when it is built.
 */
package com.elsano.stream;

class FileStreamDoubleData
{

	public double[] data;
	public final int elementSize;
	public final int numElements;
	public final int byteSize;
	public final Class<? extends FileStreamDoubleData> thisSubClass;

	public FileStreamDoubleData (int length)
	{
		elementSize = 8;
		numElements = length;
		// For 4 elements, byteSize is 4 × 8 = 32.
		byteSize = numElements * elementSize;
		thisSubClass = this.getClass();

		data = new double [length];
	}
}
