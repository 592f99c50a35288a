/*
 * Writes each queued record to the open stream as raw little-endian bytes: an 8-byte running
 * record number, then each double of the record.
 */
package com.elsano.stream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;

class BinaryFileStreamerTask extends FileStreamerTask
{
	public BinaryFileStreamerTask ( String path, String fileName, String fileExt,
									BlockingQueue<FileStreamDoubleData> dataQ)
	{
		super (path, fileName, fileExt, dataQ);
	}
	
	@Override
	public boolean
	WriteFileData (FileStreamDoubleData data)
	{
		boolean ok = true;
		// One 8-byte buffer is reused for the counter and for every double, since elementSize is
		// always 8.
		ByteBuffer byteBuf = ByteBuffer.allocate (data.elementSize);
		byteBuf.order (ByteOrder.LITTLE_ENDIAN);
		
		try
		{

			// Each record starts with its running number, so a record of 4 values takes 8 + 32 =
			// 40 bytes.
			byteBuf.putLong (dataRecordCount);
			byteBuf.flip ();
			outFile.write (byteBuf.array ());
			byteBuf.clear ();
			// dataRecordCount keeps rising across files, while fileRecordCount is reset by run
			// when it starts a new file.
			dataRecordCount++;
			fileRecordCount++;
			for (int i = 0; i < data.numElements; i++)
			{
				byteBuf.putDouble (data.data [i]);
				byteBuf.flip ();
				outFile.write (byteBuf.array ());
				byteBuf.clear ();
			}
		}
		catch (IOException e1)
		{
			System.out.println ("Error: Stream File Write Fail");
			e1.printStackTrace ();
			ok = false;
		}

		return ok;
	}

}
