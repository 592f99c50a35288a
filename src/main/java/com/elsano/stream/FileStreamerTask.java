/*
 * Runs the writer loop on its own thread. It opens a numbered file, takes records from the shared
 * queue and hands each one to WriteFileData, which subclasses override to write the bytes. Once a
 * file holds maxFileRecords records, it closes that file and opens the next. Stop sets the
 * terminate flag and waits on the latch until run has written what was queued and closed the file.
 */
package com.elsano.stream;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class FileStreamerTask implements Runnable
{
	private String  baseFilePath;
	private String  baseFileName;
	private String  baseFileExt;
	private int     fileNumber;
	public  DataOutputStream outFile;
	public  int     fileRecordCount;
	public  Long    dataRecordCount;
	private int     maxFileRecords;
	private int     maxCSVFileRows;

	private BlockingQueue<FileStreamDoubleData> dataQueue;
	private volatile boolean terminate  = false;
	private final CountDownLatch finished = new CountDownLatch (1);	// counted down when run ends

	public FileStreamerTask (String path, String fileName, String fileExt,
			                 BlockingQueue<FileStreamDoubleData> dataQ)
	{
		baseFilePath      = path;
		baseFileName      = fileName;
		baseFileExt       = fileExt;
		fileNumber        = 0;
		fileRecordCount   = 0;
		dataRecordCount   = 0L;
		// This is the rollover limit: after 1,000,000 records in one file, run starts the next
		// file.
		maxFileRecords    = 1000000;
		dataQueue         = dataQ;
		outFile           = null;
		terminate         = false;
	}

	private String MakeFullFileName ()
	{
		String s = baseFilePath + "/" + baseFileName;
		// fileNumber is raised before the name is built, so with the default binary names the
		// first file is QStream00001.qbf and the next is QStream00002.qbf.
		s += String.format("%05d", fileNumber);
		s += "." + baseFileExt;

		return s;
	}

	private int CreateNewFile () throws IOException
	{
		fileNumber++;

		outFile = new DataOutputStream(new FileOutputStream(MakeFullFileName()));

		return 0;
	}

	/**
	 * The base version writes nothing and reports success. The binary task overrides it, and a
	 * false return ends the loop in run.
	 */
	public boolean WriteFileData (FileStreamDoubleData data)
	{
		boolean ok = true;
		return ok;
	}

	@Override
	public void run ()
	{
		boolean done = false;

		try
		{
			CreateNewFile ();
		}
		catch (IOException e1)
		{
			System.out.println ("Error: Stream File Create Fail");
			e1.printStackTrace ();
			finished.countDown ();
			return;
		}

		try
		{
			// The loop ends on a write or file failure, or once terminate is set and the queue is
			// empty.
			while (!done && !(terminate && dataQueue.isEmpty ()))
			{
				// The 10 ms timeout lets the loop notice terminate without waiting for more data;
				// what is still queued at terminate is written first.
				FileStreamDoubleData data = dataQueue.poll (10, TimeUnit.MILLISECONDS);
				if (data != null)
				{

					done = ! WriteFileData (data);

					// fileRecordCount is raised inside the subclass's WriteFileData, so this check
					// includes the record just written.
					if (fileRecordCount >= maxFileRecords)
					{
						fileRecordCount = 0;

						try
						{
							outFile.close ();
						}
						catch (IOException e1)
						{
							System.out.println ("Error: Stream File Close Fail");
							e1.printStackTrace ();
							done = true;
						}


						try
						{
							CreateNewFile ();
						}
						catch (IOException e1)
						{
							System.out.println ("Error: Stream File Create Fail");
							e1.printStackTrace ();
							done = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			done = true;
		}
		finally
		{
			if (outFile != null)
			{
				try
				{
					outFile.close ();
				}
				catch (IOException e)
				{}
			}
			// Counting down in finally releases Stop even when the loop ends on an exception.
			finished.countDown ();
		}
	}

	public void Stop ()
	{
		try
		{
			terminate = true;
			finished.await ();	// run writes the queued records and closes the file
			dataQueue = null;
			if (outFile != null) {outFile.close ();}
		}
		catch (IOException | InterruptedException e1)
		{
			System.out.println ("Error: Stream File Close Fail");
			e1.printStackTrace ();
		}
	}

}
