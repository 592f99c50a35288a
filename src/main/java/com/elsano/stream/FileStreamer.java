/*
 * Sets up a dated output folder, then takes arrays of doubles from the caller and queues copies of
 * them for a writer task on its own thread. Prepare builds the folder path and the shared queue.
 * StartStreamer runs Prepare if it has not run yet, picks the binary or text task by streamMode
 * and starts it. The StreamDouble methods need that queue to exist, and StopStreamer waits for the
 * task to drain it. writeHeader puts a Header.txt beside the data files.
 */
package com.elsano.stream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class FileStreamer
{
	private boolean running;
	private String   baseFilePathRoot;
	private String   baseFilePath0;
	private String   baseFilePath1;
	private String   baseFilePath2;
	private String   baseFileName;
	private String   baseFileExt;
	private Date     startDate;
	
	private String     fullFilePath;
	private FileStreamerTask             streamerTask;
	private BlockingQueue<FileStreamDoubleData>  dataQueue;
	private boolean    prepared;
	
	public  static final int streamModeBinary = 0;
	public  static final int streamModeText   = 1;
	public  int streamMode;

	
	public FileStreamer (int streamMode)
	{
		this.streamMode = streamMode;
		
		baseFilePathRoot = "";
		baseFilePath0    = "ElsanoData";
		baseFilePath1    = "QStreams";
		baseFilePath2    = "QStream";
		baseFileName     = "QStream";
		// Any mode other than streamModeBinary gets the csv extension here and, in StartStreamer,
		// the text task.
		if (streamMode == streamModeBinary) {baseFileExt = "qbf";}
		else                                {baseFileExt = "csv";}
		
		prepared   = false;
		running    = false;
	}

	private void MakePathNames ()
	{
		// One start time serves both the folder names and the File Start line in writeHeader.
		startDate = new Date ();

		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
		String strDate = sdf.format (startDate);
		// The date is added to the current value, so a name set through setBaseFilePath1 before
		// Prepare still gets it, as in QStreams-yyyy-MM-dd.
		baseFilePath1 += "-" + strDate;
		
		sdf = new SimpleDateFormat ("HH-mm-ss");
		strDate = sdf.format (startDate);
		baseFilePath2 += "-" + strDate;
	}
	
	public int Prepare ()
	{
		MakePathNames ();
		// The path is root + ElsanoData/QStreams-date/QStream-time. The root is either empty or,
		// once set through the setter, ends in "/".
		fullFilePath = baseFilePathRoot + baseFilePath0 + "/" + baseFilePath1 + "/" + baseFilePath2;
		(new File (fullFilePath)).mkdirs ();
		// The queue is unbounded, so adding a record never blocks the caller.
		dataQueue = new LinkedBlockingDeque <FileStreamDoubleData> ();
		prepared  = true;
		return 0;
	}
	
	
	public int StartStreamer ()
	{
		if (!prepared)
		{
			Prepare ();
		}
		
		if (streamMode == streamModeBinary) {streamerTask = new BinaryFileStreamerTask (fullFilePath, baseFileName, baseFileExt, dataQueue);}
		else                                {streamerTask = new TextFileStreamerTask   (fullFilePath, baseFileName, baseFileExt, dataQueue);}
		
		running = true;
		(new Thread (streamerTask)).start ();
		return 0;
	}

	public void StreamDouble (double [] d, int len)
	{
		// Copies the first len values, so the caller may reuse its array after the call; a len
		// past d.length throws ArrayIndexOutOfBoundsException.
		FileStreamDoubleData data = new FileStreamDoubleData (len);
		for (int i = 0; i < len; i++)
		{
			data.data [i] = d [i];
		}
		dataQueue.add (data);
	}
	
	public void StreamDouble (double [] d)
	{
		StreamDouble (d, d.length);
	}

	public void StreamDouble4 (double [] d)
	{
		// Arrays shorter than 4 are dropped without notice, and longer ones send only their first
		// 4 values.
		if (d.length < 4) return;
		StreamDouble (d, 4);
	}

	public int StopStreamer ()
	{
		// Blocks until the writer has written every queued record and closed its file.
		streamerTask.Stop();
		dataQueue   = null;
		running     = false;
		return 0;
	}

	public void writeHeader(ArrayList<String> header) throws IOException
	{
		if(!prepared)
		{
			Prepare();
		}
		FileWriter fileWriter;
		BufferedWriter bufferedWriter;

		fileWriter = new FileWriter(fullFilePath + "/Header.txt");
		bufferedWriter = new BufferedWriter(fileWriter);

		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
		String strDate = sdf.format (startDate);

		sdf = new SimpleDateFormat ("HH-mm-ss");
		strDate += " " + sdf.format (startDate);
		// Inserts into the caller's list, so the caller sees the extra first line afterwards.
		header.add(0, "File Start: " + strDate);

		for(int i = 0; i < header.size(); i++)
		{
			bufferedWriter.write(header.get(i));
			bufferedWriter.newLine();
		}
		bufferedWriter.close();
	}

	
	// getters and setters

	public String getBaseFilePathRoot()
	{
		return baseFilePathRoot;
	}

	/**
	 * Ensures a trailing "/" so that the root joins straight onto ElsanoData.
	 */
	public void setBaseFilePathRoot(String baseFilePathRoot)
	{
		if (baseFilePathRoot.endsWith ("/"))
			this.baseFilePathRoot = baseFilePathRoot;
		else
			this.baseFilePathRoot = baseFilePathRoot + "/";
	}

	public String getBaseFilePath1()
	{
		return baseFilePath1;
	}

	public void setBaseFilePath1(String baseFilePath)
	{
		this.baseFilePath1 = baseFilePath;
	}

	public String getBaseFilePath2()
	{
		return baseFilePath2;
	}

	public void setBaseFilePath2(String baseFilePath)
	{
		this.baseFilePath2 = baseFilePath;
	}

	public String getBaseFileName()
	{
		return baseFileName;
	}

	public void setBaseFileName(String baseFileName)
	{
		this.baseFileName = baseFileName;
	}

	public String getBaseFileExt()
	{
		return baseFileExt;
	}

	public void setBaseFileExt(String baseFileExt)
	{
		this.baseFileExt = baseFileExt;
	}

	public String getFullFilePath()
	{
		return fullFilePath;
	}

}
