/*
 * A record type fixed at four doubles through the base constructor.
 */
package com.elsano.stream;

class FileStreamDoubleData4 extends FileStreamDoubleData
{

	public FileStreamDoubleData4 ()
	{
		super (4);
	}

}
