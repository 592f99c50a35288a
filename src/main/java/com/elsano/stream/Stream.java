package com.elsano.stream;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import src.com.elsano.torridon.EnumPPMAverage;
import src.com.elsano.torridon.PPMDataImage;
import src.com.elsano.torridon.ElsanoPPM;
import src.com.elsano.torridon.TorridonEvent;
import src.com.elsano.torridon.TorridonUSB;
import src.com.elsano.torridon.TorridonUSBEventListener;

/**
 * Owns the PPM connection, the chart and terminal windows, and the listener thread that turns raw
 * PPM samples into rows for the chart and the stream file.
 */
public class Stream
{
	public PPMDataImage ppmDataImage;

	public ElsanoPPM thisPPM;
	private boolean streamRunning;
	public String lastStreamStatus = "";

	private Double debugFP = 0.0;

	// Lock used to synchronise data between stream thread and graphing thread
	public final Lock swingSyncMutex = new ReentrantLock(true);
	
	// List used to transfer data from the stream thread to the graphing thread
	public volatile List<double[]> swingSyncList = new LinkedList<double[]>();

	private FileStreamer fileStreamer;
	private String streamFilePath = "";
	public String getStreamFilePath() {
		return streamFilePath;
	}
	public void setStreamFilePath(String streamFilePath) {
		// Backslashes become forward slashes, so "C:\data" is stored as "C:/data" and written back
		// in that form by saveProperties.
		this.streamFilePath = streamFilePath.replace("\\", "/");
	}
	
	public List<Image> icons = new ArrayList<Image>();

	/**
	 * Launch the application.
	 */
	public static void main(String[] args)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					new Stream();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public Stream()
	{
		setStreamRunning(false,"");
		
		initialize();
	}

	private ChartFacade chartFacade;
	public TerminalFacade terminalFacade;
	private TorridonUSBEventListenerClass torridonUSBEventListener;

	/**
	 * Time period in ms that samples are normalised to, 0 disables normalisation
	 */
	public int normaliseTimeMs;
	private void initialize()
	{
		normaliseTimeMs = 0;		//default to disabled

		// This runs before the windows exist, so a saved StreamPath is already in place when the
		// chart is built.
		loadProperties();		

		// load the application icons
		try {
			
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			MediaTracker tracker = new MediaTracker(new Canvas());	// the chart window does not exist yet
			
			icons.add(toolkit.getImage("resources/ElsanoIcon_16x16.png"));
			icons.add(toolkit.getImage("resources/ElsanoIcon_32x32.png"));
			icons.add(toolkit.getImage("resources/ElsanoIcon_64x64.png"));
			icons.add(toolkit.getImage("resources/ElsanoIcon_128x128.png"));
			icons.add(toolkit.getImage("resources/ElsanoIcon_256x256.png"));
			
			for(int i = 0; i < icons.size(); i++) {
				tracker.addImage(icons.get(i), i);
			}


			try {
				// Blocks until all five icons have loaded or failed; an interruption is ignored
				// and the icons are used as they are.
				tracker.waitForAll();
			}
			catch (InterruptedException e) {}	

		} catch (Exception e) {
		}
		
		
		String lookAndFeel = "Nimbus";

		try {

			// If Nimbus is not installed, the loop finds nothing and the current look and feel
			// stays. The cross-platform fallback runs only when setting Nimbus throws.
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
				if (lookAndFeel.equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					UIDefaults defaults = UIManager.getLookAndFeelDefaults();
					defaults.put("Table.gridColor", new Color(0xd6d9df));
					defaults.put("Table.disabled", false);
					defaults.put("Table.showGrid", true);
					defaults.put("Table.intercellSpacing", new Dimension(1, 1));
					defaults.put("Table.intercellSpacing", new Dimension(1, 1));
					break;
				}

		} catch (Exception e) {

			try {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			} catch (Exception e1) {
			}

		}

		ppmDataImage = new PPMDataImage();
		
		chartFacade = new ChartFacade(this, lookAndFeel);
		chartFacade.setVisible(true);
		
		terminalFacade = new TerminalFacade(this, lookAndFeel);
		terminalFacade.setVisible(false);
		
	}
	
	/**
	 * Runs on its own thread from construction until terminate is set. It polls the PPM's data
	 * buffer and hands processed rows to the graphing thread and, when enabled, to the stream
	 * file.
	 */
	class TorridonUSBEventListenerClass extends Thread implements TorridonUSBEventListener
	{
		Thread dataHandlerThread = null;
		ConcurrentLinkedQueue<int[]> dataBuffer = null;
		volatile boolean terminate = false;

		public TorridonUSBEventListenerClass(ConcurrentLinkedQueue<int[]> dataBuffer)
		{
			this.dataBuffer = dataBuffer;

			terminate = false;
			reset();
			start();				
		}

		// Tidy up object when garbage collection takes place
		protected void finalize() throws Throwable
		{
			// stopStream calls this directly to end the run loop. Garbage collection is not needed
			// for that.
			terminate = true;
		}

		// Called when the stream reports an event
		@Override
		public void TorridonEventOccured(TorridonEvent evt)
		{
			// if the display window is closed, do very little instead
			if(!streamRunning)
			{
				return;
			}

			Object source = evt.getSource();
			ElsanoPPM evtPPM = null;
			TorridonUSB.StreamProcessor evtStreamProcessor = null;

			// Was the event sent from our PPM or from the USB stream
			if (source instanceof ElsanoPPM)
				evtPPM = (ElsanoPPM)(source);
			else if (source instanceof TorridonUSB.StreamProcessor)
				evtStreamProcessor = (TorridonUSB.StreamProcessor)(source);

			// Whichever one we are looking at, deal with it accordingly
			if ((evtStreamProcessor!=null) && evtStreamProcessor.statusCode <= 0 ||
				(evtPPM!=null) && evtPPM.streamStatus <= 0)
			{
				// 999 is kept only if neither source supplied a code. Codes other than 0, -1 and
				// -2 give an empty status string.
				int Code = 999;
				// This local shadows the field; setStreamRunning stores the value into the field.
				String lastStreamStatus = "";

				// Stop the data handler thread and re-enable the stream controls
				this.terminate = true;
				chartFacade.setStreamEnables(true);

				if (evtStreamProcessor != null)
					Code = evtStreamProcessor.statusCode;
				if (evtPPM != null)
					Code = evtPPM.streamStatus;


				switch (Code)
				{
				case 0: lastStreamStatus = "User Stopped"; break; 
				case -1: lastStreamStatus = "Overrrun"; break; 
				case -2: lastStreamStatus = "Over Temperature"; break; 
				}
				setStreamRunning(false, lastStreamStatus);

			}

		}
		
		/**
		 * Forces initAvgData on the next sample, so normaliseTimeMs and the PPM averaging are read
		 * again.
		 */
		public void reset() {
			initialisedAvgData = false;
		}

		private long sampleTimeSum;			// restarts from remainderTime every time it reaches or exceeds normalisedSampleTimeUs
		private long normalisedSampleTimeUs;
		private long[] avgSums;
		private long[] remainderTotal;
		private long remainderTime;
		private int sampleCount;
		private int sampleTime;
		private boolean normaliseData = false;
		
		private void initAvgData() {
			initialisedAvgData = true;
			if(normaliseTimeMs == 0) {
				normaliseData = false;
			}
			else {
				sampleCount = getRawAverage();
				// For example, a raw average of 16 gives sampleTime = 64 us per sample.
				sampleTime = sampleCount * 4;		// 4 us per tick
				sampleTimeSum = 0;
				normalisedSampleTimeUs = normaliseTimeMs * 1000;
				normaliseData = true;
			}
			avgSums = new long[4];
			remainderTotal = new long[4];
			remainderTime = 0;
		}
						
		private volatile boolean initialisedAvgData = false;
		/**
		 * Returns null while a normalisation window is still filling. Otherwise it returns six
		 * values: four channels divided by 1000, plus their two pairwise products.
		 */
		private double[] processRawPoints(int[] rawPoints) {
			
			double[] dashPoints = null;
			
			if(initialisedAvgData == false) {
				initAvgData();
			}

			if(normaliseData == false) {
				dashPoints = new double[6];
				dashPoints[0] = rawPoints[0]/1000.0;
				dashPoints[1] = rawPoints[1]/1000.0;
				dashPoints[2] = rawPoints[2]/1000.0;
				dashPoints[3] = rawPoints[3]/1000.0;
				dashPoints[4] = dashPoints[0] * dashPoints[1];
				dashPoints[5] = dashPoints[2] * dashPoints[3];
			}
			else {
				// Worked example: with 64 us samples and a 1 ms window (1000 us), calls 1 to 15
				// only add to avgSums. Call 16 brings sampleTimeSum to 1024 and emits a row, with
				// remainderTime = 24.
				sampleTimeSum += sampleTime;
				if(sampleTimeSum >= normalisedSampleTimeUs) {
					dashPoints = new double[6];
					remainderTime = sampleTimeSum - normalisedSampleTimeUs;				
					for(int i = 0; i < 4; i++) {
						double total = remainderTotal[i];						
						// The last sample crosses the window boundary. remainderTotal splits its
						// share by the time on each side, and the part past the boundary is
						// carried into the next window's total, its time into sampleTimeSum.
						remainderTotal[i] = rawPoints[i] * (sampleTime - remainderTime);
						total += remainderTotal[i];
						total += avgSums[i]*sampleTime;
						if(remainderTime > 0) {							
							remainderTotal[i] = rawPoints[i] * remainderTime;
						}
						else {
							remainderTotal[i] = 0;							
						}
						avgSums[i] = 0;						
						dashPoints[i] = total/normalisedSampleTimeUs/1000.0;
					}
					dashPoints[4] = dashPoints[0] * dashPoints[1];
					dashPoints[5] = dashPoints[2] * dashPoints[3];
					sampleTimeSum = remainderTime;
					return dashPoints;
				}
				// Add each sample to its corresponding sum
				avgSums[0] += rawPoints[0];
				avgSums[1] += rawPoints[1];
				avgSums[2] += rawPoints[2];
				avgSums[3] += rawPoints[3];
			}
			return dashPoints;			
		}

		// Started from the constructor
		public void run()
		{
			Queue<double[]> fifo = new LinkedList<double[]>();
			boolean calcPowerToFile = false; //only use for text file

			while (!terminate)
			{				
				// Get the latest sample set				
				int[] thesePoints = dataBuffer.poll();
				
				// If the queue is empty sleep so we don't hog the CPU
				if (thesePoints == null)
				{
					try {
						// Waits 25 ms when the buffer is empty instead of spinning.
						sleep(25);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				boolean testCode = false;
				if (testCode==true)
				{
					debugFP = debugFP + 0.4;
					if(debugFP >= 360.0) {
						debugFP = 0.0;
					}

					thesePoints[0] = 100+(int)(100*Math.sin(Math.toRadians(debugFP)));
					thesePoints[1] = 150+(int)(150*Math.sin(Math.toRadians(debugFP)));
					thesePoints[2] = 200+(int)(100*Math.cos(Math.toRadians(debugFP)));
					thesePoints[3] = 250+(int)(150*Math.cos(Math.toRadians(debugFP)));
				}

				double[] theseDPoints = processRawPoints(thesePoints);
				
				// if theseDPoints is null, we do not have enough points for averaging yet
				if(theseDPoints != null) {
					
					// If report saving is enabled
					if (chartFacade.ToFileChkBox.isSelected())
					{
						// We are about to write data, create the file streamer if it doesnt exist
						if (fileStreamer == null)
						{
							// The file is created lazily on the first row after saving is enabled.
							// Text mode and the power option are fixed until the file is stopped
							// and recreated.
							fileStreamer = startFileStreamer(chartFacade.rdbtnTextFile.isSelected());
							fileStreamer.StartStreamer();
							if(chartFacade.rdbtnTextFile.isSelected()) {
								calcPowerToFile = chartFacade.chckbxCalcPower.isSelected();
							}
							else {
								calcPowerToFile = false;
							}
						}

						if(calcPowerToFile) {
							// StreamDouble writes all six values, including the power products.
							// StreamDouble4 writes only the four channels.
							fileStreamer.StreamDouble(theseDPoints);
						}
						else {
							fileStreamer.StreamDouble4(theseDPoints);
						}
					}
					else
					{
						// We are about to stop all writing to file, stop the stream
						stopFileStream();
					}

					// This can throw but we want to run the finally code regardless,
					// hence the try/finally structure!

					boolean syncLock = false;

					try {
						// tryLock keeps this thread from waiting on the graphing thread. If the
						// lock is busy, the row is held in the local fifo.
						syncLock = swingSyncMutex.tryLock();
					}
					finally {

						// If we successfully got the mutex, use the data
						if (syncLock)
						{
							try
							{

								// If we a left with samples, deal with them first
								while(!fifo.isEmpty())
								{
									swingSyncList.add(fifo.poll());

								}
								swingSyncList.add(theseDPoints);
							}	
							finally
							{
								swingSyncMutex.unlock();
							}
						}
						else
						{
							fifo.add(theseDPoints);
						}
					}	
					
				}

			}

		}

		
	}
	
	public FileStreamer startFileStreamer(boolean textMode) {
		FileStreamer fileStreamer = null;
		
		// mode 1 is text, mode 0 is binary
		if (textMode == true) {
			fileStreamer = new FileStreamer(1);
		}
		else {
			fileStreamer = new FileStreamer(0);
		}
		
		if (streamFilePath.equals("") == false) {
			fileStreamer.setBaseFilePathRoot(streamFilePath);
		}
		
		ArrayList<String> fileHeaderInfo = buildHeader();
		
		try {
			fileStreamer.writeHeader(fileHeaderInfo);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(new JFrame(), "Error: Invalid File Path \"" + streamFilePath + "\"", "alert", JOptionPane.ERROR_MESSAGE);
		}
		return fileStreamer;
	}

	public boolean runStream(String selectedPPM, EnumPPMAverage ppmAverage)
	{
		// A null thisPPM is created and connected. An existing but disconnected one is
		// reconnected.
		if ((thisPPM == null) || !thisPPM.ppmDataImage.isConnected())
		{
			// Create the PPM if needed, otherwise reconnect to it

			if (thisPPM == null)
			{
				thisPPM = new ElsanoPPM(selectedPPM, ppmDataImage);
				thisPPM.connect();
			}
			else if (!thisPPM.ppmDataImage.isConnected())
				thisPPM.connect();
		}

		// A new listener thread is created on every call; stopStream ends the previous one.
		torridonUSBEventListener = new TorridonUSBEventListenerClass(thisPPM.DataBuffer);
		thisPPM.addTorridonEventListener(torridonUSBEventListener);

		thisPPM.FetchIDNInfo();
		thisPPM.setAveraging(ppmAverage);

		if (thisPPM.startStream())
		{
			System.err.println("Stream Start OK");
			return true;
		}
		else
		{
			System.err.println("Stream Start Fail");
			return false;
		}
	}

	private void stopFileStream()
	{
		if (fileStreamer != null)
		{
			fileStreamer.StopStreamer();
			fileStreamer = null;
		}
	}

	private int getRawAverage()
	{
		// The stream average string is an exponent of two, so "4" gives 16 raw samples per point.
		return (int)(Math.round(Math.pow(2, Integer.parseInt(thisPPM.getStreamAverageStr()))));
	}
	
	private String getAverageAsString()
	{
		// The header reports the window length when normalising, otherwise the raw sample count.
		if(normaliseTimeMs == 0)
			return Integer.toString(getRawAverage());
		else
			return Integer.toString(normaliseTimeMs) + " ms";
	}

	// Create an array list of strings ready to be dumped to the file
	private ArrayList<String> buildHeader()
	{
		ArrayList<String> retVal = new ArrayList<String>();
		ArrayList<String> lines = thisPPM.getTitledIDNStrings();
		retVal.addAll(lines);

		retVal.add("HeaderID: " + thisPPM.getStreamHeaderIdStr());
		retVal.add("Measure: " + thisPPM.getStreamMeasureStr());

		retVal.add("Average: " + getAverageAsString());
		return retVal;
	}

	public void stopStream()
	{
		thisPPM.stopStream();
		try {
			// The listener thread ends before the file is closed, so it neither writes to nor
			// reopens the file as it closes.
			torridonUSBEventListener.terminate = true;
			torridonUSBEventListener.join(1000);	// bounded: its Invalid File Path dialog waits on this thread
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopFileStream();
		
		thisPPM.removeMyEventListener(torridonUSBEventListener);

		try {
			this.torridonUSBEventListener.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public boolean isConnected()
	{
		// This only checks that a PPM object exists, not whether it is connected.
		if (thisPPM!=null)
			return (true);
		else
			return false;
	}
	
	private void loadProperties()
	{
		try {
			Properties props = new Properties();
			FileInputStream in = new FileInputStream("stream.properties");
			props.load(in);
			in.close();
			
			for (String key: props.stringPropertyNames())
			{
				// Only StreamPath is read. A missing or unreadable file leaves the defaults in
				// place.
				switch (key)
				{
					case "StreamPath":
						streamFilePath = props.getProperty(key);
						break;
				}
			}
				
		}
		catch (IOException e)
		{
		}
	}
	
	public void saveProperties()
	{
		try {
			Properties props = new Properties();
			
			props.setProperty("StreamPath", streamFilePath);
			
			FileOutputStream out = new FileOutputStream("stream.properties");
			props.store(out, null);
			out.close();
		}
		catch (IOException e)
		{}
	}

	public void StreamStart() {
		chartFacade.StreamStart();
		
	}

	public boolean isStreamRunning() {
		return streamRunning;
	}

	public void setStreamRunning(boolean streamRunning, String streamStatusString) {
		lastStreamStatus = streamStatusString;
		this.streamRunning = streamRunning;
		// This is called from the constructor before chartFacade exists, hence the null check.
		if(chartFacade != null) {
			chartFacade.updateStreamStatus(lastStreamStatus);
		}
	}

	public void disconnect() {		
		try {
			thisPPM.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Clearing thisPPM makes the next runStream create a new ElsanoPPM.
		thisPPM = null;
	}
}
