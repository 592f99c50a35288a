/*
 * Drives a USB device through usb4java's libusb binding. It builds a libusb context, finds devices
 * by vendor and product id, and keys each one by a serial string it asks the device for. One
 * device at a time is opened into a single shared handle. Text commands go to a bulk OUT endpoint,
 * and replies are read from the paired IN endpoint until a packet starting with 0x3E ('>') arrives
 * or a read fails. Command paths hold one class-wide semaphore for the whole exchange. A
 * background thread started by the constructor runs queued commands and posts framed replies. A
 * StreamProcessor thread polls the streaming endpoint, queues raw packets and fires listener
 * events.
 */
package src.com.elsano.torridon;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

import javax.swing.event.EventListenerList;

import org.usb4java.BufferUtils;
import org.usb4java.ConfigDescriptor;
import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.EndpointDescriptor;
import org.usb4java.Interface;
import org.usb4java.InterfaceDescriptor;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;
import org.usb4java.Transfer;
import org.usb4java.TransferCallback;

public class TorridonUSB implements Runnable {

	/**
	 * One permit with fair ordering, static so it is shared by every instance; open, close and
	 * each command method hold it across the whole write/read exchange, while StreamProcessor
	 * reads do not take it.
	 */
	static final Semaphore semaphoreUSB = new Semaphore(1, true);

	/////////////////////////////////////////////////////////////
	// this class is used for streaming data from the device via usb
	protected boolean forcedStop;

	public class StreamProcessor extends Thread {
		private int _streamMode = 0;
		/**
		 * -666 until the first packet; then 1 for data, 0 stop, -1 overrun, -2 low voltage, -3
		 * disconnect, -4 read failure and -5 read failure after stopStream.
		 */
		public int statusCode = -666;

		public StreamProcessor(int streamMode) {
			this._streamMode = streamMode;
			this.statusCode = -666;
		}

		/**
		 * Cleared only by this thread, on a stop, overrun or low-voltage status byte or on read
		 * failure; stopStream only sets forcedStop, which changes the final status code.
		 */
		volatile boolean running = true;

		public void run() {
			byte[] response = new byte[64];
			int bytesRead=0;
			int timeOut = 0;
			int byteIndex = 0;
			int byteID = 0;
			// byteIndex, byteID and thisBuffer live across packets, so the header skip and slot
			// cycling continue from one packet into the next.
			int[] thisBuffer = new int[12];

			// The inner do-while also loops on running, so this outer loop body runs once and then
			// fires a single final event carrying the terminal statusCode.
			while (running) {
				do {
					// Reset for each packet, so a silent endpoint ends the stream after about 500
					// × (1 ms timeout + 1 ms sleep), roughly one second.
					timeOut = 500;
					bytesRead = -1;
					// Up to 500 attempts, each blocking for up to 1 ms, with a 1 ms pause after
					// each failure.
					while (bytesRead == -1 && timeOut-- > 0) {
						bytesRead = readUSB(STREAMING_ENDPOINT, response, 1);
						if (bytesRead == -1)
							try {
								sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					}

					// A one-byte packet is a status byte, not data; values outside 0–3 fall
					// through the switch and reading goes on, and case 3 records -3 but keeps
					// running.
					if (bytesRead==1){
						switch (response[0] & 0xff){
						case 0://stop
							running=false;
							statusCode=0;
							break;
						case 1://overrun
							running=false;
							statusCode=-1;
							break;
						case 2://low voltage
							running=false;
							statusCode=-2;
							break;
						case 3: //disconnect
							statusCode=-3;
							break;
						}
					} else if (bytesRead>0) {
						// Copied because response is reused for the next read; the queue gets
						// exactly bytesRead bytes.
						byte[] transferBuffer = new byte[bytesRead];
						System.arraycopy(response, 0, transferBuffer, 0, bytesRead);
						DataBuffer.add(transferBuffer);
						statusCode=1;

						// Mode 0 skips the first 64 bytes received, counted across packets, then
						// writes bytes into slots 0..7 in turn, e.g. after slot 7 the next byte
						// goes to slot 0.
						if (_streamMode == 0) {
							for (int i = 0; i < bytesRead; i++) {
								if (byteIndex < 64) // trap TC byte
									byteIndex++;
								else {
									thisBuffer[byteID] = response[i] & 0xff;

									if (byteID >= 7) {
										byteID = 0;
									} else
										byteID++;
								}

							}

						}
						
						// in mode 1, Torridon data received in the second and subsequent rows in 3 byte packets, X Y Z 
						if (_streamMode == 1) {
							// Mode 1 skips only the first 4 bytes, then cycles through slots
							// 0..11, four 3-byte groups per cycle.
							for (int i = 0; i < bytesRead; i++) {
								if (byteIndex < 4) // trap TC byte
									byteIndex++;
								else {
									thisBuffer[byteID] = response[i] & 0xff;

									if (byteID >= 11) {
										byteID = 0;
									} else
										byteID++;
								}

							}

						}

						// One event per data packet, fired on this thread; listeners see
						// statusCode 1 through the event source.
						fireMyEvent(new TorridonEvent(this));

					} else if (bytesRead == -1) {
						// Reached only after all 500 attempts failed; forcedStop separates a
						// requested stop (-5) from a lost stream (-4).
						running = false;
						if (forcedStop)
							statusCode=-5;
						else
							statusCode=-4;
					}
				} while (running);

				fireMyEvent(new TorridonEvent(this));
			}

		}

	}

	///////////////////////////////////////////////////////////
	////// TorridonUSB Section: //////



	private StreamProcessor StreamProcessorThread = null;
	/**
	 * Holds class/listener pairs; only TorridonUSBEventListener entries are ever added.
	 */
	protected EventListenerList listenerList = new EventListenerList();
	private Context USBcontext;
	/**
	 * The one open device; null means none is open and makes every transfer report no-device.
	 */
	private DeviceHandle TorridonDeviceHandle = null;
	/**
	 * Defaults only; OpenTorridonDevice overwrites both command endpoints from the descriptor, and
	 * being static they are shared by all instances.
	 */
	private static byte cmd_IN_ENDPOINT = (byte) 0x82;
	private static byte cmd_OUT_ENDPOINT = (byte) 0x02;
	private static byte STREAMING_ENDPOINT = (byte) 0x81;
	/**
	 * Milliseconds for command transfers.
	 */
	private static final int TIMEOUT = 5000;
	static final byte[] LOCK_USBSTREAM_COMMAND = new byte[64];
	static final byte[] UNLOCK_USB_COMMAND = new byte[64];
	/**
	 * Filled by the stream thread with each data packet, for consumers outside this class.
	 */
	public final ConcurrentLinkedQueue<byte[]> DataBuffer;
	/**
	 * Serial key to Device, replaced on every listDevices call.
	 */
	private Map<String,Device> CurrentDevices;

	/**
	 * Assigned inside run() on the background thread, not in the constructor.
	 */
	public BlockingQueue<cmdQueueEntry> cmdQueue;

	// both commands are full 64 byte packets, zero padded
	static {
		LOCK_USBSTREAM_COMMAND[0] = 0x02;
		LOCK_USBSTREAM_COMMAND[3] = 0x01;
		LOCK_USBSTREAM_COMMAND[4] = 0x04;
		LOCK_USBSTREAM_COMMAND[5] = 0x01;

		UNLOCK_USB_COMMAND[0] = 0x02;
		UNLOCK_USB_COMMAND[3] = 0x01;
		UNLOCK_USB_COMMAND[4] = 0x03;
	}

	// This method allows the user to add listeners
	public void addTorridonEventListener(TorridonUSBEventListener torridonEventListener) {
		// Registered under the listener class so fireMyEvent can pick these entries out.
		listenerList.add(TorridonUSBEventListener.class, torridonEventListener);
	}

	// This method allows the user to remove  listeners
	public void removeMyEventListener(TorridonUSBEventListener listener) {
		listenerList.remove(TorridonUSBEventListener.class, listener);
	}

	void fireMyEvent(TorridonEvent evt) {
		// The array alternates class and listener, hence the step of two; listeners run
		// synchronously on the calling thread.
		Object[] listeners = listenerList.getListenerList();
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == TorridonUSBEventListener.class) {
				((TorridonUSBEventListener) listeners[i + 1]).TorridonEventOccured(evt);

			}
		}

	}


	/**
	 * Constructor
	 */
	public TorridonUSB() {
		// Order matters: the context must exist before listDevices enumerates, and listDevices
		// opens each new device to read its serial; the command thread starts last.
		super();
		initUSB();
		listDevices();
		DataBuffer = new ConcurrentLinkedQueue<byte[]>();
		new Thread(this).start();
	}

	/**
	 * initializes the USB Context
	 */
	private void initUSB() {
		// Create the libusb context
		USBcontext = new Context();

		// Initialize the libusb context
		int result = LibUsb.init(USBcontext);
		// A failed init throws out of the constructor.
		if (result != LibUsb.SUCCESS)
			throw new LibUsbException("Unable to initialize libusb.", result);
	}


	@Override
	protected void finalize() throws Throwable {
		LibUsb.exit(USBcontext);
	}	



	/**
	 * return a list of all Torridon NDS devices attached to this computer. The list of devices is identified by the serial number
	 */
	public ArrayList<String> listDevices() {
		// The previous map is kept so devices already known reuse their key instead of being
		// opened again to read the serial.
		Map<String,Device> OldDevices = CurrentDevices;
		CurrentDevices = new HashMap<String,Device>();

		DeviceList list = new DeviceList();
		int result = LibUsb.getDeviceList(USBcontext, list);
		if (result < 0)
			throw new LibUsbException("Unable to get device list", result);

		for (Device thisDevice : list) {
			DeviceDescriptor thisDescriptor = new DeviceDescriptor();
			result = LibUsb.getDeviceDescriptor(thisDevice, thisDescriptor);

			if (result != LibUsb.SUCCESS)
				throw new LibUsbException("Unable to read device descriptor", result);


			// Only devices with this vendor and product id pair are kept.
			if (thisDescriptor.idVendor()== 0x16D0 && 
					thisDescriptor.idProduct()== 0x0449)
			{
				// A known device is matched by Device equality and keeps its old key; a new device
				// is identified, and any that cannot be opened all get the key "device in use", so
				// later ones overwrite earlier ones.
				if (OldDevices!=null && OldDevices.containsValue(thisDevice)){
					for (String thisKey: OldDevices.keySet())
						if (OldDevices.get(thisKey).equals(thisDevice))
							CurrentDevices.put(thisKey, thisDevice);
				}
				else //new device being added
					CurrentDevices.put(IdentifyTorridonDevice(thisDevice), thisDevice);

			}


		}

		// HashMap key order, so the list order is unspecified.
		return new ArrayList<String>(CurrentDevices.keySet());

	}


	public boolean OpenTorridonDevice(String SerialNumber)
	{
		// An unknown serial gives null, which the private overload reports and answers with false.
		return OpenTorridonDevice(CurrentDevices.get(SerialNumber));
	}

	public boolean CloseTorridonDevice(String SerialNumber)
	{
		return CloseTorridonDevice(CurrentDevices.get(SerialNumber));
	}

	/**
	 * open the TorridonDevice
	 */
	private boolean OpenTorridonDevice(Device thisDevice)
	{
		boolean connectOk=false;
		if (thisDevice == null) {
			System.err.println("USB Device is null");
			return false;
		}
		// The shared handle is replaced before the semaphore is taken; a failed libusb open leaves
		// it null.
		TorridonDeviceHandle = new DeviceHandle();
		if (LibUsb.open(thisDevice, TorridonDeviceHandle) != LibUsb.SUCCESS) {
			TorridonDeviceHandle = null;
		}

		if (TorridonDeviceHandle == null) {
			System.err.println("Cannot open device");
			return false;
		}

		try {

			// Every return below passes through finally, which releases the permit and, unless
			// connectOk was set, closes the handle and clears it.
			semaphoreUSB.acquireUninterruptibly();

			
			try {
				// Every command method pauses 100 ms after taking the permit before talking to the
				// device.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}



			// Only interface 0 is checked, detached and claimed.
			if (LibUsb.kernelDriverActive(TorridonDeviceHandle, 0)==1) {

				System.out.println("Kernel Driver Active");
				if (LibUsb.detachKernelDriver(TorridonDeviceHandle, 0)==0){
					System.out.println("Kernel Driver Detached!");
				} 

			}


			int result=LibUsb.claimInterface(TorridonDeviceHandle,0);
			if (result<0){
				System.out.println("Cannot Claim Interface");
				return false;
			}

			//figure out endpoint numbers
			DeviceDescriptor desc = new DeviceDescriptor();
			int r = LibUsb.getDeviceDescriptor(thisDevice, desc);
			if (r < 0) 
			{
				System.err.println("failed to get device descriptor"); 
			}

			ConfigDescriptor config = new ConfigDescriptor();
			// Uses configuration 0, interface 0, alternate setting 0.
			LibUsb.getConfigDescriptor(thisDevice, (byte) 0, config);
			Interface inter = config.iface()[0];
			InterfaceDescriptor interdesc = inter.altsetting()[0];

			// The scan keeps the highest OUT address above 1 and pairs it with the same number
			// plus 0x80; e.g. endpoints 0x81, 0x02, 0x82 give OUT 0x02 and IN 0x82, while with
			// none above 1 it stays OUT 1 and IN 0x81.
			cmd_OUT_ENDPOINT = 1;
			cmd_IN_ENDPOINT =(byte) 129;

			for (int k=0; k<interdesc.bNumEndpoints(); k++){
				EndpointDescriptor epdesc = interdesc.endpoint()[k]; 
				if (epdesc.bEndpointAddress()<128 && epdesc.bEndpointAddress()>cmd_OUT_ENDPOINT) {
					cmd_OUT_ENDPOINT = epdesc.bEndpointAddress();
					cmd_IN_ENDPOINT = (byte)(epdesc.bEndpointAddress() | 0x80);
				}
			}

			LibUsb.freeConfigDescriptor(config);

			// Unlock is sent first and its reply discarded, then lock; success rests on byte 2 of
			// the lock reply being 1, since response is always 64 long.
			if (writeUSB(UNLOCK_USB_COMMAND)) {	
				byte[] dummyResponse = new byte[64];
				readUSB(cmd_IN_ENDPOINT, dummyResponse);

				// lock device into streaming mode:
				if (writeUSB(LOCK_USBSTREAM_COMMAND)) {
					byte[] response = new byte[64];
					readUSB(cmd_IN_ENDPOINT, response);
					connectOk=(response.length >= 4 && response[2] == 0x01);
				}
			}

			if (connectOk) return true;
			else System.out.println("can't lock device into USB mode");

		} catch (Exception e) {
			System.out.println("Cannot Claim Interface");
		}
		finally{
			semaphoreUSB.release();
			if (!connectOk) {LibUsb.close(TorridonDeviceHandle); TorridonDeviceHandle = null;}	// a failed open is closed again
		}
		return false;
	}


	/**
	 * close the device
	 */
	public boolean CloseTorridonDevice(Device thisDevice) {

		
		// If the unlock write fails this stays all zeros, so the warning below prints.
		byte[] response=new byte[64];
		
		try{

			semaphoreUSB.acquireUninterruptibly();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		// The exchange uses the shared handle.
		if (writeUSB(UNLOCK_USB_COMMAND)) {
			readUSB(cmd_IN_ENDPOINT, response);
		}

		if (response.length < 4 || response[2] != 0x01) {
			System.out.println ("can't unlock device from USB mode");
		}

		if (TorridonDeviceHandle!=null) {
			int result=LibUsb.releaseInterface(TorridonDeviceHandle, 0);
			if (result!=0) {System.out.println("Cannot Release Interface");}
		}

		if (TorridonDeviceHandle!=null) LibUsb.close(TorridonDeviceHandle);
		}
		finally{
			semaphoreUSB.release();
		}

		// Returns true whether or not the unlock or interface release worked.
		TorridonDeviceHandle=null;

		return true;
	}

	/**
	 * Collects reply packets as separate trimmed lines, keeping only those whose first byte is a
	 * letter or digit; any exception is printed and the lines gathered so far are returned.
	 */
	public ArrayList<String> ExecuteMLRCommand (String Command)
	{

		ArrayList<String> returnStrings = new ArrayList<String>();
		byte[] response = new byte[64];
		int success = -1;

		try{

			semaphoreUSB.acquireUninterruptibly();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// writeUSB puts the bytes into a 64-byte buffer, so a longer command throws there and
			// lands in the catch below.
			if (writeUSB(Command.getBytes())) {
				do {
					success = readUSB(cmd_IN_ENDPOINT, response);
					if (success >= 0 && response[0] != 0x3E && Character.isLetterOrDigit(response[0]))
					{
						// The whole 64-byte buffer is decoded; bytes past the transfer are zero,
						// and trim strips them with the surrounding whitespace.
						returnStrings.add(new String (response,"UTF-8").trim());
					}
				} while (success >= 0 && response[0] != 0x3E);
				

			}
		}
		catch (Exception e){
			System.out.println("ExecuteMLRCommand Error: " + e);
		}
			finally{
				semaphoreUSB.release();
			}

			

		return returnStrings;
	}


	////////////////////////////////////////////////////////////

	class cmdQueueEntry {
		BlockingQueue<String> replyQ;
		String tag;
		String cmd;
	}


	@Override
	public void run() {
		// Created on this thread, so queueCmd has a queue to use only once this line has run.
		cmdQueue = new LinkedBlockingDeque<cmdQueueEntry>();
		BlockingQueue<String> cmdReplyQ = null;
		boolean done = false;

		try {
			while (!done) {
				// Blocks for the next entry; an entry is dropped without reply if no device is
				// open when it is taken.
				cmdQueueEntry cmdQE = cmdQueue.take();
				cmdReplyQ = cmdQE.replyQ;
				if (cmdQE.cmd != null && cmdReplyQ != null && this.TorridonDeviceHandle != null) {
					ArrayList<String> returnStrings = ExecuteMLRCommand(cmdQE.cmd);
					// Each reply is framed: STX plus '{' and the tag, the command, the collected
					// lines, then STX plus '}'.
					cmdReplyQ.put("\002{" + cmdQE.tag);
					// echo command and tag as first two items of reply queue:
					cmdReplyQ.put (cmdQE.cmd);
					for (String s : returnStrings) cmdReplyQ.put (s);
					cmdReplyQ.put("\002}");
				}
			}
		} catch (Exception e) {
			// Interruption or any other exception ends the thread, and later queued commands are
			// never run.
			done = true;
		}

	}

	// signals from the command forwarder are consumed by a thread which 
	// executes the command and places the return lines back on the 
	// original caller's queue

	public void queueCmd (BlockingQueue<String> replyQ, String tag, String cmd){

		// put the command pair on the queue for execution
		try {
			// Requests with no reply queue, or made while no device is open, are dropped without
			// notice.
			if (replyQ != null && TorridonDeviceHandle != null) 
			{
				cmdQueueEntry cmdQE = new cmdQueueEntry();
				cmdQE.replyQ = replyQ;
				cmdQE.tag = tag;
				cmdQE.cmd = cmd;
				cmdQueue.put(cmdQE);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}



	/**
	 * executes the specified command and returns its output as a string
	 */
	public String ExecuteCommand(String Command) {

		// Concatenates trimmed packets with no separator; unlike ExecuteMLRCommand, exceptions
		// other than the encoding one propagate, though finally still frees the permit.
		String returnString="";
		byte[] response=new byte[64];
		int success=-1;


		try{

			semaphoreUSB.acquireUninterruptibly();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}


			if (writeUSB(Command.getBytes())) {

				do {
					success=readUSB(cmd_IN_ENDPOINT, response);
					try {
						if (success >= 0 && response[0] != 0x3E) returnString+=new String(response,"UTF-8").trim();
					} 
					catch (UnsupportedEncodingException e){
						System.out.println("error reading response: " +e);
					}

				} while (success >= 0 && response[0] != 0x3E);

			}
		}
		finally{
			semaphoreUSB.release();
		}

		return returnString;

	}

	/**
	* executes the specified command and compares its output as a string with the expected response
	*/
	public boolean ExecuteCommand(String Command, String Response) {

		String returnString="";
		returnString=ExecuteCommand(Command);

		// Needs an exact, case-sensitive match with the concatenated reply.
		if (returnString.equals(Response))return true;
		else {
			System.err.println("{ExecuteCommand} Unexpected Response Received: ["+Command+"]["+returnString+"]");	
			return false;
		}
	}

	/**
	 * read bulk data from the device in response to supplied command
	 */
	public ByteBuffer getBulkData(String Command) {

		// Packets keep being read while their length byte is 0x40, a full packet; the first
		// shorter one ends the data.
		byte[] response=new byte[64];
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int success=-1;

		try{
			semaphoreUSB.acquireUninterruptibly();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (writeUSB(Command.getBytes())) {
				do {
					success=readUSB(cmd_IN_ENDPOINT, response);
					// first byte holds the packet length, data follows it
					if (success >= 0 && response[0] !=  0x00){
						data.write(response,1,response[0]-1);
					}

				} while (success >= 0 && response[0] == 0x40);

				// Drains trailing packets up to the prompt so the next command starts on a clean
				// reply.
				do {
					success=readUSB(cmd_IN_ENDPOINT, response);
				} while (success >= 0 && response[0] != 0x3E);
			}
		}
		finally{
			semaphoreUSB.release();
		}

		return ByteBuffer.wrap (data.toByteArray());
	}


	/**
	 * starts streaming from the device
	 */
	public void startStream(int streamMode) {
		// No command is sent; the new thread reads STREAMING_ENDPOINT directly from the already
		// open handle.
		forcedStop = false;
		StreamProcessorThread = new StreamProcessor(streamMode);
		StreamProcessorThread.start();
	}

	/**
	 * stops streaming from the device
	 */
	public void stopStream() {
		// Only flags the stop; the thread ends on its own at the next read failure or stop status
		// byte.
		if (StreamProcessorThread != null && StreamProcessorThread.running) {
				forcedStop = true;
		}
	}



	////////////////////////////////////////////////////////////////////
	/////// private methods start here:



	private String IdentifyTorridonDevice(Device thisDevice)
	{
		String returnString="";
		// Open and Close overwrite the shared field, with Close setting it to null, so the saved
		// handle is put back afterwards.
		DeviceHandle openHandle = TorridonDeviceHandle;	// the device already open keeps its handle

		if (OpenTorridonDevice(thisDevice)) {
			returnString=getSerialNumber();		
			CloseTorridonDevice(thisDevice);
		}
		else
			returnString="device in use";
		TorridonDeviceHandle = openHandle;

		return returnString;
	}




	/**
	 * returns the serial number of the open device
	 */
	private String getSerialNumber()
	{
		// The reply is prefixed with the literal "QTL", so keys for identified devices start with
		// it.
		return "QTL"+ExecuteCommand("*serial?");
	}


	/**
	 * send data command to the usb device - returns true if send was ok. 
	 */
	private boolean writeUSB(byte[] thisData) {
		// Data shorter than 64 bytes is sent with zero padding.
		ByteBuffer buffer = BufferUtils.allocateByteBuffer(64);
		buffer.put(thisData);

		IntBuffer transferred = BufferUtils.allocateIntBuffer();
		int result;
		if (TorridonDeviceHandle!=null)
			result = LibUsb.bulkTransfer(TorridonDeviceHandle, cmd_OUT_ENDPOINT, buffer, transferred, TIMEOUT);
		else
			result = LibUsb.ERROR_NO_DEVICE;

		// Success rests only on the libusb result; the transferred count is not checked.
		if (result != LibUsb.SUCCESS) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * read data from the usb device - returns the number of bytes read or -1 on failure
	 * @param timeout how long the read may wait, in ms
	 */
	private int readUSB(byte thisEndpoint, byte[] thisData, int timeout) {
		// A fresh buffer each call, so bytes past the transfer read as zero; thisData.length bytes
		// are copied out, which must not exceed 64, and the transferred count is returned.
		ByteBuffer buffer = BufferUtils.allocateByteBuffer(64);

		IntBuffer transferred = BufferUtils.allocateIntBuffer();

		int result=-1;

		if (TorridonDeviceHandle!=null)
			result = LibUsb.bulkTransfer(TorridonDeviceHandle, thisEndpoint, buffer, transferred, timeout);
		else
			result = LibUsb.ERROR_NO_DEVICE;

		if (result != LibUsb.SUCCESS) {
			return -1;
		} else {
			buffer.get(thisData);
			return transferred.get();
		}
	}

	/**
	 * Uses the 5 s command timeout.
	 */
	private int readUSB(byte thisEndpoint, byte[] thisData) {
		return readUSB(thisEndpoint, thisData, TIMEOUT);
	}




	/**
	 * Static and asynchronous: it uses the shared OUT endpoint, and the result arrives through the
	 * callback; only a failed submit throws here.
	 */
	public static void writeUSBWithCallback(DeviceHandle handle, byte[] data, TransferCallback callback) {
		ByteBuffer buffer = BufferUtils.allocateByteBuffer(data.length);
		buffer.put(data);
		Transfer transfer = LibUsb.allocTransfer();
		LibUsb.fillBulkTransfer(transfer, handle, cmd_OUT_ENDPOINT, buffer, callback, null, TIMEOUT);
		int result = LibUsb.submitTransfer(transfer);

		if (result != LibUsb.SUCCESS) 
			throw new LibUsbException("Unable to submit transfer", result);
	}



	//////////////////////////////////////////////////////////////////////


	/**
	 * convert a pair of values to a string of two digit hex bytes
	 */
	private String rawData(int value1, int value2) {



		// Pads each value to at least two hex digits, e.g. (10, 255) gives "0aff"; values over 255
		// give more digits and negative ones give eight.
		StringBuilder sb1=new StringBuilder();
		StringBuilder sb2=new StringBuilder();

		sb1.append(Integer.toHexString(value1));
		if (sb1.length()<2) sb1.insert(0, '0');
		sb2.append(Integer.toHexString(value2));
		if (sb2.length()<2) sb2.insert(0, '0');
		return sb1.toString()+sb2.toString();

	}





}
