package src.com.elsano.torridon;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javax.swing.event.EventListenerList;

/**
 * A class representing Power Profiling Modules. 
 * This class should encapsulates all functions relating to communication and processing of data from PPM units
 */
public class ElsanoPPM {	
	private static String ValidPPMs[] =
		{"QTL1455", "QTL1658", "QTL1727", "QTL1730", "QTL1824", "QTL1847"};
	private static String CalPPMs[] =
		{"QTL1455", "QTL1658", "QTL1727", "QTL1730"};
		
	public boolean isXLC;
	private Calibration ThisCalibration;
	private ChannelList ThisChannelList;
	private String idnFamily = "";
	private String idnName = "";
	private String idnPartNo = "";
	private String idnProcessor = "";
	private String idnBootLoader = "";
	private String idnFPGA = "";
	private boolean[] Enabled;
	
	// list of listeners to be notified when there is data to be read from the stream
	protected EventListenerList listenerList = new EventListenerList();
	// methods allowing registration and de-registration of listeners to myusb events
    public void addTorridonEventListener(TorridonUSBEventListener listener) {
        listenerList.add(TorridonUSBEventListener.class, listener);
    }
    public void removeMyEventListener(TorridonUSBEventListener listener) {
        listenerList.remove(TorridonUSBEventListener.class, listener);
    }
	void fireMyEvent(TorridonEvent evt) {
		Object[] listeners = listenerList.getListenerList();
	    // getListenerList() holds class and listener in pairs, hence the step of 2.
	    for (int i = 0; i < listeners.length; i+=2) {
	         if (listeners[i] == TorridonUSBEventListener.class) {
	             ((TorridonUSBEventListener)listeners[i+1]).TorridonEventOccured(evt);
	         }
	    }
	}
	
	
	private int SamplePeriodUs;	// sample period in microseconds
	private TorridonUSBEventListenerClass torridonUSBEventListener;	 // object to handle events sent by the TorridonUSB class
	public int streamStatus = 999;	// stream quality as received from TorridonUSB
	private DataPoll dataPoll;	// this thread runs commands that need to be executed at the same time as the stream
	int ByteIndex;	// which byte are we processing
	long BytesReceived;	// how many bytes have we received in this stream
	int BytesOverflowCount = 0;	// how many times has the byte count overflowed. This could happen if a stream runs over a long period of time
	public ConcurrentLinkedQueue<int[]> DataBuffer;	// this is where we store processed data from the stream
	public PPMDataImage ppmDataImage;	// this is where we store general information about the ppm unit
	
	private byte streamHeaderId; // streams are identified by a header byte
	private byte streamMeasure; // header byte specifying which channels are enabled
	private byte streamAverage; // header byte specifying averaging period
	// most recently decoded values from the stream
	int V5_voltage;
	int V5_current;
	int V12_voltage;
	int V12_current;
	boolean Calibrated;	// have we received calibration data yet
	ByteBuffer CalBuffer = ByteBuffer.allocate(60);	// this is where the calibration is held until it has been parsed
	
	public ElsanoPPM(String SerialNumber) {	// creates a new/empty PPMDataImage
		// initPPMData starts the poll thread before ppmDataImage is set. run() checks for null and
		// first sleeps 2 s.
		initPPMData();
		ppmDataImage = new PPMDataImage();
		ppmDataImage.setSerialNumber(SerialNumber);
		connect();
	}
	/*
	 *  An alternative constructor to make a ElsanoPPM wrapping an existing PPMDataImage
	 */
	public ElsanoPPM(String SerialNumber, PPMDataImage ppmDataImage) {
		// This constructor does not call connect().
		this.ppmDataImage = ppmDataImage;
		initPPMData();
		this.ppmDataImage.setSerialNumber(SerialNumber);
	}
	
	private void initPPMData() {
		DataBuffer = new ConcurrentLinkedQueue<int[]>();
		BytesReceived = 0;
		ByteIndex = 0;
		V5_voltage = 0;
		V5_current = 0;
		V12_voltage = 0;
		V12_current = 0;
		Calibrated = false;
		
		dataPoll = new DataPoll();
		dataPoll.start();
	}
	
	/**
	 * This method attempts to connect to a device with a specific serial number.
	 * @return True if connect succeeded and USB device was found 
	 */
	public boolean connect() {
		// If already connected it returns without adding another event listener.
		if(ppmDataImage.isConnected()) {
			return true;			
		}
		// myUSB is static, so every ElsanoPPM and listPPMs() share one TorridonUSB.
		if (myUSB == null) myUSB = new TorridonUSB();
        torridonUSBEventListener = new TorridonUSBEventListenerClass();
        myUSB.addTorridonEventListener(torridonUSBEventListener);
        if(myUSB.OpenTorridonDevice(ppmDataImage.getSerialNumber())) {
        	ppmDataImage.setConnected(true);
        } else {
        	myUSB.removeMyEventListener(torridonUSBEventListener);	// a retry adds it again
        	return false;
        }
        /*
         * identify what class of device this is
         * calibrated units and XLCs have different stream data
         */
        String part = ppmDataImage.getSerialNumber().substring(0, 7);
    	// The serial number needs at least 7 characters or substring throws. Only prefixes in
    	// CalPPMs are treated as calibrated, and all others, including QTL1824 and QTL1847, use
    	// the XLC stream and layout.
    	if(Arrays.asList(CalPPMs).contains(part)) {
            isXLC = false;	// this is a calibrated unit
        } else {
        	// this is an xlc or other uncalibrated unit
            isXLC = true;
        }
    	
		// The channel list fixes the bytes per channel for getData, so it must follow isXLC.
		ThisChannelList = new ChannelList(isXLC);
		dataPoll.setSuspended(false);
		return true;
	}
	
	/**
	 * This method attempts to disconnect from the current PPM.
	 */
	public void disconnect() {
		// Polling is suspended before the device closes, so the poll loop stops queueing commands.
		dataPoll.setSuspended(true);
		myUSB.CloseTorridonDevice(ppmDataImage.getSerialNumber());
		myUSB.removeMyEventListener(torridonUSBEventListener);
        ppmDataImage.setConnected(false);
	}
	
	/**
	 * This method will be called automatically when an object of this class is destroyed, but in case it isnt it can be called explicitly by the user
	 */
	@Override
	public void finalize() throws Throwable {
		// Once only: when the threads have ended, the collector's own call must not close the
		// device now open.
		if(myUSB != null && !dataPoll.terminate) {
			// The stream stops before polling is shut down and the device closed.
			myUSB.stopStream();
			dataPoll.setSuspended(true);
			dataPoll.terminate();
			disconnect();
		}
	}
	
	public static TorridonUSB myUSB;		// torridonUSB instance that handles all usb comms
	/**
	 * This method returns a list of PPMs currently connected to the system
	 * @return The serial numbers of the PPMS found as a list of strings
	 */
	public static ArrayList<String> listPPMs() {  //we dont need a ppmDataImage to get a list, just see who's connected
		if (myUSB == null) myUSB = new TorridonUSB();
		ArrayList<String> PPMList = myUSB.listDevices();
		for(int i = PPMList.size() - 1; i >= 0; i--)	// from the end, so a removal skips no entry
		{
			if(!Arrays.asList(ValidPPMs).contains(PPMList.get(i))) {
				PPMList.remove(i);
			}
		}
		
		return PPMList;
		
	}
	
	/**
	 * This method queries idn parameters and stores them in memory
	 */
	public void FetchIDNInfo() {
		String val = null;
		ArrayList<String> IDNInfo = myUSB.ExecuteMLRCommand("*idn?");
		
		// *idn? must return at least six lines, in the order family, name, part number, processor,
		// bootloader, FPGA. Fewer throws IndexOutOfBoundsException, and a line without a colon is
		// stored as "Unk".
		for(int i = 0; i < 6; i++) {
			int pos = IDNInfo.get(i).indexOf(':');
			if(pos >= 0) {
				val = IDNInfo.get(i).substring(pos + 1).trim();
			} else {
				val = "Unk";
			}
			
			switch(i) {
			case 0:
				idnFamily = val;
				break;
			case 1:
				idnName = val;
				break;
			case 2:
				idnPartNo = val;
				break;
			case 3:
				idnProcessor = val;
				break;
			case 4:
				idnBootLoader = val;
				break;
			case 5:
				idnFPGA = val;
				break;
			}
			
		}
	}
	
	/**
	 * This method returns an ArrayList with the 6 different IDN stored as strings
	 * @return
	 */
	public ArrayList<String> GetIDNStrings() {
		ArrayList<String> idnStrings = new ArrayList<String>();
		idnStrings.add(idnFamily);
		idnStrings.add(idnName);
		idnStrings.add(idnPartNo);
		idnStrings.add(idnProcessor);
		idnStrings.add(idnBootLoader);
		idnStrings.add(idnFPGA);
		return idnStrings;
	}
	
	/**
	 * This method is used to return the IDN info with its corresponding title (Family, Name...)
	 * @return
	 */
	public ArrayList<String> getTitledIDNStrings() {
		ArrayList<String> idnStrings = new ArrayList<String>();
		idnStrings.add("Family: " + idnFamily);
		idnStrings.add("Name: " + idnName);
		idnStrings.add("Part#: " + idnPartNo);
		idnStrings.add("Processor: " + idnProcessor);
		idnStrings.add("Bootloader: " + idnBootLoader);
		idnStrings.add("FPGA 1: " + idnFPGA);
		return idnStrings;
	}
	
	/**
	 * This method is called to process one byte received over USB when the stream is in XLC mode
	 * When 12 bytes have been circularly buffered, they'll be added to the output buffer
	 */
	private void XLCProcessByte(byte b) {
		
		// the first bytes are headers (not data)
		if(BytesReceived <= 4) {
			// Bytes 1, 3 and 4 of the XLC header are kept and byte 2 is skipped. Data starts at
			// byte 5 with ByteIndex 0.
			switch((int)BytesReceived) {
			case 1:
				streamHeaderId = b;
				break;
			case 3:
				streamMeasure = b;
				break;
			case 4:
				streamAverage = b;
				break;
			}
			return;
		}
		
		// start converting data
		switch(ByteIndex)
		{
			case 0:
				// The voltage keeps 14 bits, and the low six bits of this byte are the high part.
				V5_voltage = (b & 0x3F) << 8;	// big endian
				ByteIndex++;
				break;
			case 1:
				V5_voltage += (b & 0xFF);
				ByteIndex++;
				break;
			case 2:
				// The current arrives as two 12-bit halves, each a nibble plus a byte, and forms
				// one 24-bit value: bits 20-23, 12-19, 8-11, then 0-7.
				V5_current = (b & 0x0F) << 20;
				ByteIndex++;
				break;
			case 3:
				V5_current += (b & 0xFF) << 12;
				ByteIndex++;
				break;
			case 4:
				V5_current += (b & 0x0F) << 8;
				ByteIndex++;
				break;
			case 5:
				V5_current += (b & 0xFF);
				ByteIndex++;
				break;
			case 6:
				V12_voltage = (b & 0x3F) << 8;	// big endian
				ByteIndex++;
				break;
			case 7:
				V12_voltage += (b & 0xFF);
				ByteIndex++;
				break;
			case 8:
				V12_current = (b & 0x0F) << 20;
				ByteIndex++;
				break;
			case 9:
				V12_current += (b & 0xFF) << 12;
				ByteIndex++;
				break;
			case 10:
				V12_current += (b & 0x0F) << 8;
				ByteIndex++;
				break;
			case 11:
				V12_current += (b & 0xFF);
				// After byte 11 the 12-byte sample is complete. The four values are queued and
				// listeners get status 1.
				ByteIndex = 0;
				DataBuffer.add(new int[]{V5_voltage, V5_current, V12_voltage, V12_current});
				streamStatus = 1;
				fireMyEvent(new TorridonEvent(this));
				break;
		}
	}
	
	/**
	 * This method is called to process one byte received over USB when the stream is in PPM mode
	 * When 8 bytes have been circularly buffered, they'll be added to the output buffer
	 */
	private void PPMProcessByte(byte b) {
		// the first 4 bytes are the stream header
		if(BytesReceived == 0x01) {
			// A header byte whose low nibble is not 3 is reported and ignored.
			if((b & 0x0F) != 3) {
				System.err.println("incorrect header value received");
				return;
			}
			streamHeaderId = b;
			//start stream for ppm
			ThisCalibration = new Calibration();
			Enabled = new boolean[4];	// one flag per channel
			return;
		} else if (BytesReceived == 0x02)
		{	// byte 2 is not used
			return;
		} else if (BytesReceived == 0x03){
			streamMeasure = b;
			Enabled[0] = getBitAt(b, 0);
			Enabled[1] = getBitAt(b, 1);
			Enabled[2] = getBitAt(b, 2);
			Enabled[3] = getBitAt(b, 3);
			return;
		} else if (BytesReceived == 0x04)
		{
			streamAverage = b;
			// A low nibble n gives 4 << n microseconds, e.g. 3 gives 32 µs. The range is 4 to
			// 131072 µs.
			SamplePeriodUs = 4 * (1 << (b & 0xF));
			return;
		}
		
		// this is our calibration loader. it starts at the 5th byte on the stream and terminates on the 64th
		else if(BytesReceived >= 0x05 && BytesReceived <= 0x40) {
			
			if(BytesReceived == 0x05) {
				ThisCalibration = new Calibration();	// just in case we're being called again
			}
			
			// Bytes 5 to 64 are exactly 60 bytes, the size of CalBuffer. It must be empty when a
			// stream starts or put() throws BufferOverflowException, which is why stopStream
			// clears it.
			CalBuffer.put(b);	// append byte to current buffer

			// split apart the calibration bytes
			if(BytesReceived == 0x40) {
				// Six points, each a short limit, a float offset and a float multiplier, take 2 +
				// 4 + 4 = 10 bytes each, 60 in all. They come as three 12 V points, then three 5 V
				// points.
				CalBuffer.rewind();
				CalBuffer.order(ByteOrder.LITTLE_ENDIAN);
				ThisCalibration.add12VCalPoint(CalBuffer.getShort(), CalBuffer.getFloat(), CalBuffer.getFloat());
				ThisCalibration.add12VCalPoint(CalBuffer.getShort(), CalBuffer.getFloat(), CalBuffer.getFloat());
				ThisCalibration.add12VCalPoint(CalBuffer.getShort(), CalBuffer.getFloat(), CalBuffer.getFloat());
				ThisCalibration.add5VCalPoint(CalBuffer.getShort(), CalBuffer.getFloat(), CalBuffer.getFloat());
				ThisCalibration.add5VCalPoint(CalBuffer.getShort(), CalBuffer.getFloat(), CalBuffer.getFloat());
				ThisCalibration.add5VCalPoint(CalBuffer.getShort(), CalBuffer.getFloat(), CalBuffer.getFloat());
			}
		} else {
			switch(ByteIndex)
			{
			case 0:
				// Calibrated units send 12-bit readings, high nibble first, so one sample is 8
				// bytes here against 12 for an XLC.
				V5_voltage = (b & 0x0F) << 8;
				ByteIndex++;
				break;
			case 1:
				V5_voltage += (b & 0xFF);
				// The cast truncates after scaling, e.g. raw 1413 gives 4999.
				V5_voltage = (int) (V5_voltage * 3.538305666);
				ByteIndex++;
				break;
			case 2:
				V5_current = (b & 0x0F) << 8;
				ByteIndex++;
				break;
			case 3:
				V5_current += (b & 0xFF);
				// This path scales by 1000 before truncating, so the result keeps resolution below
				// one unit.
				V5_current = ThisCalibration.get5VCurrentCaluAResult(V5_current);
				ByteIndex++;
				break;
			case 4:
				V12_voltage = (b & 0x0F) << 8;
				ByteIndex++;
				break;
			case 5:
				V12_voltage += (b & 0xFF);
				V12_voltage = (int) (V12_voltage * 3.538305666);
				ByteIndex++;
				break;
			case 6:
				V12_current = (b & 0x0F) << 8;
				ByteIndex++;
				break;
			case 7:
				V12_current += (b & 0xFF);
				V12_current = ThisCalibration.get12VCurrentCaluAResult(V12_current);
				ByteIndex = 0;
				DataBuffer.add(new int[]{V5_voltage, V5_current, V12_voltage, V12_current});
				streamStatus = 1;
				fireMyEvent(new TorridonEvent(this));
				break;
			}
			
		}
		
	}
	
	// drains the USB receive buffer and feeds every byte to the decoder for this device type
	// an empty buffer is reported to listeners as stream status 2
	private void processStream(){
		// check host for new USB RX
		if(!myUSB.DataBuffer.isEmpty()) {
			while(!myUSB.DataBuffer.isEmpty()) {
				byte[] thesebytes = myUSB.DataBuffer.poll();
				for(int j = 0; j < thesebytes.length; j++) {
					// The count restarts before it can go negative, and BytesOverflowCount records
					// how often.
					if(BytesReceived == Long.MAX_VALUE) {
						BytesReceived = 0;
						BytesOverflowCount++;
						System.err.println("Error: Byte Count Overflow");
					}
					// The count is incremented before decoding, so the first byte of a stream is
					// number 1. The decoders' header checks rely on startStream resetting it to 0.
					BytesReceived++;
					if(isXLC) {
						XLCProcessByte(thesebytes[j]);
					} else {
						PPMProcessByte(thesebytes[j]);
					}
				}
				
			}
		} else
		{
			// Status 2 means an event arrived with nothing to read.
			streamStatus = 2;
			this.fireMyEvent(new TorridonEvent(this));
		}
	}
	
	/**
	 * This method is called to specify what should trigger the start of a new record
	 * @param thisTrigger The trigger type requested
	 * @return True if entered successfully
	 */
	public boolean setTrigger(EnumPPMTrigger thisTrigger) {
		switch(thisTrigger) {
		case MANUAL:
			if(myUSB.ExecuteCommand("RECord:TRIGger:MODE MANUAL","OK")) return true;
			else return false;
		case POWER:
			if(myUSB.ExecuteCommand("RECord:TRIGger:MODE POWER","OK")) return true;
			else return false;
		case PATTERN:
			if(myUSB.ExecuteCommand("RECord:TRIGger:MODE PATTERN","OK")) return true;
			else return false;
		case EXTERNAL:
			if(myUSB.ExecuteCommand("RECord:TRIGger:MODE EXTERNAL","OK")) return true;
			else return false;
		case THRESHOLD:
			if(myUSB.ExecuteCommand("RECord:TRIGger:MODE THRESHOLD","OK")) return true;
			else return false;
		default:
			return false;
		}
	}	
	
	/**
	 * This method is called to specify how many samples should be averaged in order to produce one sample in the output waveform
	 * @param thisAverage The average count you are requesting
	 * @return True if entered successfully
	 */
	public boolean setAveraging(EnumPPMAverage thisAverage) {
		if(myUSB.ExecuteCommand("RECord:AVEraging " + thisAverage.toString(),"OK")) return true;
		else return false;
	}
	
	/**
	 * This method is called to start a stream.
	 * @return True if executed successfully
	 */
	public boolean startStream() {
		// power up the device and use a manual trigger before streaming
		if(!setPowerState(true)) return false;
		if(!setTrigger(EnumPPMTrigger.MANUAL)) return false;		
		if(!myUSB.ExecuteCommand("rec:stream","OK")) return false;
		// the stream type depends on whether this is an XLC
		ByteIndex = 0;
		// The counters are reset only after the device accepts rec:stream, so the decoder reads
		// the next bytes as a fresh header.
		BytesReceived = 0;
		DataBuffer.clear();	// drop samples left over from the previous stream
		// The argument follows isXLC, matching the decoder processStream picks.
		if(isXLC) {
			myUSB.startStream(1);
		} else {
			myUSB.startStream(0);
		}
		return true;
	}
	
	/**
	 * This method is called to stop any streams and abort any records in progress
	 * @return True if executed successfully
	 */
	public boolean stopStream() {
		stopRecord();
		myUSB.stopStream();
		CalBuffer.clear();	// discard any partially received calibration data
		return true;
	}
	
	/**
	 * This method is called to start a record
	 * @return True if executed successfully
	 */
	public boolean startRecord() {
		return myUSB.ExecuteCommand("RECord RUN","OK");		
	}
	
	/**
	 * This method is called to stop a record
	 * @return True if executed successfully
	 */
	public boolean stopRecord() {
		return myUSB.ExecuteCommand("RECord STOP","OK");
	}
	
	/**
	 * This method is called to execute a generic command and return the unit's reply
	 * @param cmd The command to execute
	 * @return The reply lines as received from TorridonUSB, each preceded by a newline
	 */
	public String ExecuteCommand(String cmd) {
		ArrayList<String> cmdLines = myUSB.ExecuteMLRCommand(cmd);
		String retVal = "";
		for(String line : cmdLines)
		{
			retVal += '\n' + line;
		}
		return retVal;
	} 

	/**
	 * This method is called to get the data from a complete record
	 * @return A DataSet object containing the recorded data 
	 */
	public DataSet getData() {
		// This replaces the flags set by a stream header. stripSize and getSample read this same
		// array.
		Enabled = new boolean[4];
		ByteBuffer dump = myUSB.getBulkData("RECord:DUMP 0 2000000ms BIN");
		// the first 5 bytes hold the channel enable mask and the sample period
		if(dump.limit() > 4) {
			Enabled[0] = getBitAt(dump.get(0), 0);
			Enabled[1] = getBitAt(dump.get(0), 1);
			Enabled[2] = getBitAt(dump.get(0), 2);
			Enabled[3] = getBitAt(dump.get(0), 3);
			// Bytes 1 to 4 hold the sample period, least significant byte first.
			SamplePeriodUs = dump.get(1) & 0xFF;
			SamplePeriodUs += (dump.get(2) & 0xFF) << 8;
			SamplePeriodUs += (dump.get(3) & 0xFF) << 16;
			SamplePeriodUs += (dump.get(4) & 0xFF) << 24;
		}
		if(isXLC) {	// if we don't have calibration info and we're xlc
			// XLC dumps carry no calibration block, so samples start straight after the 5-byte
			// header.
			dump.position(5);
		} else {
			getCalibration(dump);	// fetch calibration data
			// The header is 5 bytes, then the 0xFF 0xFF marker and version byte at 5 to 7, then 60
			// bytes of calibration points from byte 8: 8 + 60 = 68.
			dump.position(68);	// skip the header and the calibration data
		}
		Sample[] SampleTemp = new Sample[ThisChannelList.getSize()];
		IntBuffer[] outputBuffer = new IntBuffer[ThisChannelList.getSize()];
		Iterator<Channel> listItor = ThisChannelList.iterator();
		for (int i = 0; i < outputBuffer.length; i++)
		{
			// Each buffer is sized for the whole number of strips left, which is exactly how many
			// times the loop below runs, so put() never overflows.
			outputBuffer[i] = IntBuffer.allocate(dump.remaining()/stripSize());
		}
		// A trailing partial strip is left unread.
		while(dump.remaining() >= stripSize()) {
			Channel c;
			while(listItor.hasNext()) {
				c = listItor.next();
				SampleTemp[c.id] = getSample(c, dump);
				outputBuffer[c.id].put(SampleTemp[c.id].value);
			}
			// The iterator is reset so each strip is read in channel order 0 to 3, the order its
			// bytes are laid out.
			listItor = ThisChannelList.iterator();
		}
		// The buffers are not flipped and their positions sit at the end, so readers use absolute
		// get().
		return new DataSet(outputBuffer, Enabled, ThisChannelList.getNames(), SamplePeriodUs);
	}
	
	/**
	 * Returns whether the bit at the given position is set.
	 */
	private boolean getBitAt(byte ThisByte, int ThisPosition) {
		if(((ThisByte >> ThisPosition) & 1) ==  1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns whether the bit at the given position is set.
	 */
	private boolean getBitAt(char ThisWord, int ThisPosition) {
		if(((ThisWord >> ThisPosition) & 1) ==  1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the calibration block of a record dump into ThisCalibration.
	 * Bytes 5 and 6 must be 0xFF; when byte 7 (the format version) is 1, six calibration points follow from byte 8
	 */
	private void getCalibration(ByteBuffer ThisBuffer) {
		ThisCalibration = new Calibration();
		// Unless bytes 5 and 6 are both 0xFF, ThisCalibration stays empty and every current lookup
		// logs an error and returns 0.
		if((ThisBuffer.get(5) & 0xFF) == 0xFF && (ThisBuffer.get(6) & 0xFF) == 0xFF) {
			if((ThisBuffer.get(7) & 0xFF) == 1) {
				ThisBuffer.order(ByteOrder.LITTLE_ENDIAN);
				ThisBuffer.position(8);
				ThisCalibration.add12VCalPoint(ThisBuffer.getShort(), ThisBuffer.getFloat(), ThisBuffer.getFloat());
				ThisCalibration.add12VCalPoint(ThisBuffer.getShort(), ThisBuffer.getFloat(), ThisBuffer.getFloat());
				ThisCalibration.add12VCalPoint(ThisBuffer.getShort(), ThisBuffer.getFloat(), ThisBuffer.getFloat());
				ThisCalibration.add5VCalPoint(ThisBuffer.getShort(), ThisBuffer.getFloat(), ThisBuffer.getFloat());
				ThisCalibration.add5VCalPoint(ThisBuffer.getShort(), ThisBuffer.getFloat(), ThisBuffer.getFloat());
				ThisCalibration.add5VCalPoint(ThisBuffer.getShort(), ThisBuffer.getFloat(), ThisBuffer.getFloat());
			} else {
				// unknown format version: fall back to a single default point per rail
				ThisCalibration.add12VCalPoint(4096, 165.35829f, 1.917f);
				ThisCalibration.add5VCalPoint(4096, 165.35829f, 1.917f);
			}
		} else {
			System.err.println("error during calibration retrieval");
		}
	}
	
	/**
	 * This Java class encapsulates the calibration data of a calibrated PPM.
	 * Each rail has a list of calibration points; a point holds the raw reading limit below which it applies,
	 * an offset and a multiplier.
	 */
	private class Calibration {
		
		private class CalibrationPoint {
			int Limit;
			float Offset;
			float Multiplier;
			
			CalibrationPoint(int limit, float offset, float multiplier) {
				this.Limit = limit;
				this.Offset = offset;
				this.Multiplier = multiplier;
			}
		}
		
		ArrayList<CalibrationPoint> V12Cal = new ArrayList<CalibrationPoint>();
		ArrayList<CalibrationPoint> V5Cal = new ArrayList<CalibrationPoint>();
		
		void add5VCalPoint(int Limit, float Offset, float Multiplier) {
			V5Cal.add(new CalibrationPoint(Limit, Offset, Multiplier));
		}
		
		void add12VCalPoint(int Limit, float Offset, float Multiplier) {
			V12Cal.add(new CalibrationPoint(Limit, Offset, Multiplier));
		}
		
		// the first point whose limit is above the raw value is applied
		int get5VCurrentCaluAResult(int ThisValue) {
			// Points are tried in insertion order, so they must be added in ascending limit order.
			// A raw value at or above every limit logs an error and yields 0.
			for (CalibrationPoint ThisPoint : V5Cal) {
				if(ThisValue < ThisPoint.Limit) {
					double retVal = (ThisValue - ThisPoint.Offset) * ThisPoint.Multiplier;
					retVal *= 1000; // convert to µA
					return (int)retVal;
				}
			}
			System.err.println("no valid calibration point found");
			return 0;
		}

		int get12VCurrentCaluAResult(int ThisValue) {
			for (CalibrationPoint ThisPoint : V12Cal) {
				if(ThisValue < ThisPoint.Limit) {
					double retVal = (ThisValue - ThisPoint.Offset) * ThisPoint.Multiplier;
					retVal *= 1000; // convert to µA
					return (int)retVal;
				}
			}
			System.err.println("no valid calibration point found");
			return 0;
		}
		
		int get5VCurrentCalResult(int ThisValue) {
			for (CalibrationPoint ThisPoint : V5Cal) {
				if(ThisValue < ThisPoint.Limit) {
					ThisValue = (int) ((ThisValue - ThisPoint.Offset) * ThisPoint.Multiplier);
					return ThisValue;
				}
			}
			System.err.println("no valid calibration point found");
			return 0;
		}
		
		int get12VCurrentCalResult(int ThisValue) {
			for (CalibrationPoint ThisPoint : V12Cal) {
				if(ThisValue < ThisPoint.Limit) {
					ThisValue = (int) ((ThisValue - ThisPoint.Offset) * ThisPoint.Multiplier);
					return ThisValue;
				}
			}
			System.err.println("no valid calibration point found");
			return 0;
		}
	}
	//----------------------------------------------------------------------------------------
	/* 
	 * This Java class encapsulates the lists of active channels for XLC or Calibrated PPMs.
	 * It doesn't do much on its own but helps iterate the recorded data into the proper channels
	 */
	class Channel {
		/**
		 * id indexes Enabled, the output buffers and the names, so ids must be 0 to 3 and unique.
		 */
		int id; // used to define ordinal position
		String name;	// internal name
		/**
		 * This is the bytes the channel takes from each strip of a record dump when enabled.
		 */
		int bytes;
		
		Channel(int thisId, String thisName, int theseBytes) {
			this.id = thisId;
			this.name = thisName;
			this.bytes = theseBytes;
		}
	}
	
	private class ChannelList implements Iterable<Channel> {
		private final ArrayList<Channel> ChannelList = new ArrayList<Channel>();
		
		ChannelList(boolean isXLC) {// XLC current channels use 4 bytes per sample
			if(isXLC) {
				ChannelList.add(new Channel(0, "V5Voltage", 2));
				ChannelList.add(new Channel(1, "V5Current", 4));
				ChannelList.add(new Channel(2, "V12Voltage", 2));
				ChannelList.add(new Channel(3, "V12Current", 4));
			} else {
				ChannelList.add(new Channel(0, "V5Voltage", 2));
				ChannelList.add(new Channel(1, "V5Current", 2));
				ChannelList.add(new Channel(2, "V12Voltage", 2));
				ChannelList.add(new Channel(3, "V12Current", 2));
			}
		}
		int getSize() {
			return ChannelList.size();
		}
		String[] getNames() {
			String[] result = new String[ChannelList.size()];
			for (Channel c : ChannelList) {
				result[c.id] = c.name;
			}
			return result;
		}
		
		@Override
		public Iterator<Channel> iterator() {
			return ChannelList.iterator();
		}
	}
	//----------------------------------------------------------------------------------------
	/*
	 * This Java class encapsulates a complete PPM recording.
	 * It is basically a wrapper for IntBuffer
	 */
	public class DataSet {
		public IntBuffer[] data;
		public boolean[] Enabled;
		public String[] Name;
		public int Timebase;
		DataSet(IntBuffer[] ThisBuffer, boolean[] Enabled, String[] Name, int Timebase) {
			this.data = ThisBuffer;
			this.Enabled = Enabled;
			this.Name = Name;
			this.Timebase = Timebase;
		}
		/**
		 * limit() of an unflipped IntBuffer equals its capacity, which getData sizes to the strip
		 * count.
		 */
		public int size() {
			return data[0].limit();
		}
	}

	// one decoded sample of a channel
	private class Sample {
		public int value;
		public boolean trigger;
		public boolean valid;
	}	
	
	/**
	 * This method is used to retrieve a sample as determined by the channel list
	 */
	private Sample getSample(Channel ThisChannel, ByteBuffer ThisBuffer) {
		char ThisWord;	// sample words arrive in little endian format
		Sample ThisSample = new Sample();
		// A disabled channel consumes no bytes from the dump and reports 0, not valid, no trigger.
		if(Enabled[ThisChannel.id]) {
			// Bit 15 marks a valid sample and bit 14 a trigger. The data sits in the low 14 bits
			// for voltage and the low 12 for current.
			ThisWord = (char) (ThisBuffer.get() & 0xFF);
			ThisWord += (char) ((ThisBuffer.get() & 0xFF) << 8);
			ThisSample.valid = getBitAt(ThisWord, 15);	// is it valid
			ThisSample.trigger = getBitAt(ThisWord, 14);
			switch(ThisChannel.name)	// decoding differs between XLC and calibrated units
			{
			case "V5Voltage":
				ThisSample.value = ThisWord & 0x3FFF;
				if(!isXLC) ThisSample.value  = (int)(ThisSample.value  * 3.538305666);	// scale the raw reading for calibrated units
				break;
			case "V5Current":
				ThisSample.value = ThisWord & 0xFFF;
				if (isXLC){	// so the system sends two words/four bytes and we combine them
					// Example: words 0x0012 then 0x0345 give 0x012345 = 74565. Valid and trigger
					// come from the first word only.
					ThisSample.value  = ThisSample.value  << 12;
					ThisWord = (char) (ThisBuffer.get() & 0xFF);
					ThisWord += (char) ((ThisBuffer.get() & 0xFF) << 8);
					ThisSample.value  += ThisWord & 0xFFF;
				}
				else{	// calibrated units: apply the calibration
					// get5VCurrentCalResult truncates before this scaling, so record values move
					// in steps of 1000, unlike the stream path.
					ThisSample.value = ThisCalibration.get5VCurrentCalResult(ThisSample.value) * 1000;	// convert to uA
				}
				break;
			case "V12Voltage":
				ThisSample.value  = ThisWord & 0x3FFF;
				if(!isXLC) ThisSample.value  = (int)(ThisSample.value  * 3.538305666);	// scale the raw reading for calibrated units
				break;
			case "V12Current":
				ThisSample.value  = ThisWord & 0xFFF;
				if (isXLC){
					ThisSample.value  = ((ThisWord & 0xFFF) << 12);
					ThisWord = (char) (ThisBuffer.get() & 0xFF);
					ThisWord += (char) ((ThisBuffer.get() & 0xFF) << 8);
					ThisSample.value  += ThisWord & 0xFFF;
				}
				else{
					ThisSample.value = ThisCalibration.get12VCurrentCalResult(ThisSample.value) * 1000;	// convert to uA
				}
			}
		} else {
			ThisSample.value = 0;
			ThisSample.valid = false;
			ThisSample.trigger = false;
		}
		
		return ThisSample;
	}
	
	/**
	 * This method is called to get the stripSize as determined by the channel list
	 */
	private int stripSize() {
		int stripSize = 0;
		// These are the bytes per strip from the enabled channels. An XLC with all four on needs
		// 2+4+2+4 = 12, a calibrated unit 8, and an XLC with only V5Current and V12Voltage 6.
		for(Channel c : ThisChannelList) {
			if(Enabled[c.id]) {
				stripSize += c.bytes;
			}
		}
		return stripSize;
	}
	

	/**
	 * This method sets the state of the power rails, with *truth* for on, and *falsehood* for off
	 */
	public boolean setPowerState(boolean power) {
		if (power)
			return myUSB.ExecuteCommand("RUN:POWER UP","OK");
		else
			return myUSB.ExecuteCommand("RUN:POWER DOWN","OK");
	}
	
	public int getV5VoltageSetting() {
		// Only digits and dots are kept, so a decimal point left in or an empty reply makes the
		// Integer parse throw NumberFormatException.
		return Integer.parseInt(myUSB.ExecuteCommand("SIGnal:5V:VOLTage?").replaceAll("[^\\d.]", ""));
	}
	
	public int getV12VoltageSetting() {
		return Integer.parseInt(myUSB.ExecuteCommand("SIGnal:12V:VOLTage?").replaceAll("[^\\d.]", ""));
	}
	
	public boolean setV5VoltageSetting(int voltage) {
		return myUSB.ExecuteCommand("SIGnal:5V:VOLTage " + Integer.toString(voltage), "OK");
	}
	
	public boolean setV12VoltageSetting(int voltage) {
		return myUSB.ExecuteCommand("SIGnal:12V:VOLTage " + Integer.toString(voltage), "OK");
	}
	
	/**
	 * This method returns current PPM averaging setting
	 */
	public EnumPPMAverage getAveraging() {
		String averages = myUSB.ExecuteCommand("RECord:AVEraging?");
		averages = averages.replaceAll("\\s*\\:.*", "");	// strip everything from the colon onwards
		// The text is uppercased to match an EnumPPMAverage name, and no match returns null.
		averages = averages.toUpperCase();
		for (EnumPPMAverage thisAverage : EnumPPMAverage.values())  {
			if(averages.equals(thisAverage.toString())) {
				return thisAverage;
			}
		}
		return null;
	}
	
	/**
	 * This method returns current power state 
	 */
	public boolean getPowerState() {
		// Only an exact "ON" reply counts as powered.
		if(myUSB.ExecuteCommand("RUN:POWer?").equals("ON")) return true;
		return false;
	}
	
	public String getSerial() {
		return ppmDataImage.getSerialNumber();
	}
	public String getStreamHeaderIdStr() {
		return Integer.toString(streamHeaderId);
	}
	public String getStreamMeasureStr() {
		return Integer.toString(streamMeasure);
	} 
	public String getStreamAverageStr() {
		return Integer.toString(streamAverage);
	}
	
	// background thread that periodically sends status commands to the device while it is connected
	class DataPoll extends Thread{
		class PollCmd{
			int tag;
			String cmd;
			public PollCmd(int tag, String cmd)
			 {
				this.tag = tag;
				this.cmd = cmd;
			 }
		}
		private List<PollCmd> pollCommands = new ArrayList<PollCmd>();
		protected volatile boolean suspended = true;
		protected volatile boolean terminate = false;
		private BlockingQueue<String> cmdReplyQ = new LinkedBlockingDeque<String>();
		private ReplyThread replyThread;
		public volatile boolean cmdInFlight = false;
		
		public void setSuspended(boolean suspend) {
			// It acts only on a change of state. Clearing cmdInFlight keeps a flag left from
			// before the switch from making the loop wait.
			if (suspended != suspend) {	// check for toggle
				suspended = suspend;
				cmdInFlight = false;	// make sure we wake up into a good state
			}
		}
		
		public void terminate() {
			setSuspended(true);
			terminate = true;
			cmdReplyQ.add("");	// wakes the reply thread from take() to see terminate
		}
		
		public DataPoll(){
			suspended = true;
			terminate = false;
			cmdInFlight = false;
			pollCommands.add(new PollCmd(0, "SIGnal:5V:VOLTage?"));
            pollCommands.add(new PollCmd(1, "SIGnal:12V:VOLTage?"));
            pollCommands.add(new PollCmd(2, "RUN:POWer?"));
            pollCommands.add(new PollCmd(3, "rec:ave?"));
            pollCommands.add(new PollCmd(4, "MEASure:VOLTage 5v?"));
            pollCommands.add(new PollCmd(5, "MEASure:CURrent 5v?"));
            pollCommands.add(new PollCmd(6, "MEASure:POWer 5v?"));
            pollCommands.add(new PollCmd(7, "MEASure:VOLTage 12v?"));
            pollCommands.add(new PollCmd(8, "MEASure:CURrent 12v?"));
            pollCommands.add(new PollCmd(9, "MEASure:POWer 12v?"));
            pollCommands.add(new PollCmd(10, "MEASure:OUTputs?"));
            
			replyThread = new ReplyThread(cmdReplyQ);
			replyThread.start();
			// The thread starts unsuspended, so polling begins whenever ppmDataImage reports
			// connected, without waiting for connect().
			suspended = false;
		}
		
		// sends the poll commands one at a time, waiting for each reply or a timeout
		@Override
		public void run() {
			
			try {
				sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			while(!terminate) {
				try{
					if(!suspended && ppmDataImage != null) {
						if (ppmDataImage.isConnected()) {
							// This waits up to 1 s between passes, checking the suspend flag every
							// 100 ms.
							for (int i=0; i<10 && !suspended; i++) Thread.sleep(100);
							
							System.out.println("Cmd loop");
							for (PollCmd pcmd : pollCommands) {	// launch one command at a time like a script
								if (!suspended) {
									// The tag goes with the command so the reply can be matched,
									// and only one command is in flight at a time.
									myUSB.queueCmd(cmdReplyQ, Integer.toString(pcmd.tag), pcmd.cmd);
									cmdInFlight = true;
									Thread.sleep(300);
								}
								// This waits up to 50 × 300 ms = 15 s for ReplyThread to clear
								// cmdInFlight. A suspend cuts the wait short so disconnect is not
								// held up.
								int i = 0;
								while (cmdInFlight && i++<50 && !suspended) Thread.sleep(300);	//dont hold up exit
								
								// On timeout the flag is dropped and the next command is sent
								// anyway. In the worst case one pass over the 11 commands takes
								// about 11 × 15.3 s ≈ 168 s.
								if(cmdInFlight) cmdInFlight = false;	// hand back if timed out
							}
							
							continue;
						}
						sleep(200);
						continue;
					}
					sleep(200);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		System.out.println("Reply Thread: Run Exit");
		}
		
		
		// This thread reads the replies to the commands sent by the poll thread
		class ReplyThread extends Thread {
			private String s = "";
			private BlockingQueue<String> cmdReplyQ;
			
			public ReplyThread(BlockingQueue<String> Q) {
				cmdReplyQ = Q;
			}
			@Override
			public void run() {
				List<String> replyData = new ArrayList<String>();	// storage for reply
				int tag = -1;	// tag of the reply being read
				while (!terminate) {
					try {
						// take() blocks, so terminate is noticed only after the next reply line
						// arrives.
						s = cmdReplyQ.take();
						if (s != null) {
							// Control lines start with 0x02. 0x02 '{' plus a decimal tag opens a
							// reply, and 0x02 '}' closes it and releases the poll thread. Other
							// lines are reply text.
							if ((s.length() > 1) && (s.charAt(0) == 0x02)) {
								if (s.charAt(1) == '{')	{	// start tag: 0x02 + '{' followed by the tag number
									tag = Integer.parseInt(s.substring(2));	// pull tag and convert ASCII decimal to int.
									replyData.clear();
								}
								if (s.charAt(1) == '}')//} Reply finished
								{
									cmdInFlight = false;
								}
							}
							else
							{
								replyData.add(s);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			System.out.println("Reply Thread: Thread Exit");
			}	
		}
	}
	
	class TorridonUSBEventListenerClass implements TorridonUSBEventListener {
		@Override
		public void TorridonEventOccured(TorridonEvent evt) {
			Object source = evt.getSource();
				if (source instanceof TorridonUSB.StreamProcessor) {
					TorridonUSB.StreamProcessor tUSB = (TorridonUSB.StreamProcessor)source;
					// Status 1 means data is waiting. Every status at or below zero is forwarded
					// to listeners once, and -4 is forwarded and then disconnects.
					if (tUSB.statusCode == 1) {
						processStream();
					}
					else if(tUSB.statusCode == -4) { // report the error and disconnect
						streamStatus = tUSB.statusCode;
						fireMyEvent(new TorridonEvent(tUSB));
						disconnect();
					}
					else if (tUSB.statusCode <= 0)
					{
						streamStatus = tUSB.statusCode;
						fireMyEvent(new TorridonEvent(tUSB));
					}
				}
		}	
	}
}
