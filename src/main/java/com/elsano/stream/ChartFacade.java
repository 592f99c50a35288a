/*
 * Builds the live-streaming window, which charts voltage, current and power from a Stream and
 * holds the controls to connect a PPM, start and stop streaming, and set chart and file options.
 * Samples arrive as six-value rows in myStream.swingSyncList, guarded by myStream.swingSyncMutex.
 * A 25 ms Swing Timer, started by StreamStart, calls updateChartDisplay, which moves those rows
 * into three GraphPanels and drops the oldest points beyond SelectedMaxDisplayPoints.
 * adjustChartDataBuffer runs on chart resize and on zoom changes; it raises that limit to fit the
 * chart width and passes it to the panels. Connection state comes back through a PPMDataImage
 * listener, so the user connects first and then starts the stream.
 */
package com.elsano.stream;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import src.com.elsano.graphics.GraphLED;
import src.com.elsano.graphics.GraphPanel;
import src.com.elsano.torridon.EnumPPMAverage;
import src.com.elsano.torridon.EnumPPMDataImageIds;
import src.com.elsano.torridon.PPMDataImage;
import src.com.elsano.torridon.PPMDataImageEvent;
import src.com.elsano.torridon.PPMDataImageEventListener;
import src.com.elsano.torridon.ElsanoPPM;

public class ChartFacade extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared with the data producer. Its swingSyncMutex and swingSyncList are the only hand-off
	 * for new samples, and every read or trim of that list here is meant to happen while the mutex
	 * is held.
	 */
	private Stream myStream;
	/**
	 * Each of the three panels holds two series, index 0 and 1. They are always filled and trimmed
	 * together, so their point counts stay equal; the trimming code relies on this because it only
	 * checks voltagePanel's count.
	 */
	private GraphPanel voltagePanel;
	private GraphPanel currentPanel;
	private GraphPanel powerPanel;
	private JButton btnStream;
	private JComboBox<String> cbAveraging;
	private JComboBox<String> cbPPMList;
	
	/**
	 * These four lists are only cleared, in StreamStart; the plotted data itself lives inside the
	 * GraphPanels.
	 */
	private List<Point> voltage12Points = new ArrayList<Point>();
	private List<Point> voltage5Points = new ArrayList<Point>();
	private List<Point> current12Points = new ArrayList<Point>();
	private List<Point> current5Points = new ArrayList<Point>();

	/**
	 * Created once, on the first stream start, because startChartUpdaterTimer only builds it while
	 * it is still null.
	 */
	private Timer fTimer;
	private ActionListener fChartUpdater;
	/**
	 * 25 ms between ticks gives at most 40 chart refreshes per second.
	 */
	private static final int ChartUPDATE_INTERVAL = 25;	// update chart at 25mS interval


	
		
	/**
	 * Stays 0 until the constructor sets it to 1. Only mode 1 starts the update timer and allows
	 * trimming on resize, and the value is copied into each panel's own displayMode.
	 */
	private int displayMode = 0;
	
	/**
	 * Auto-scale delay taken from maxYDelayComboBox and pushed into all three panels on every
	 * timer tick; the constructor sets 3 to match that combo's default index 3, whose item is "3".
	 */
	private int selectedMaxYDelay = 0;

	private static final int defaultNDisplayPoints = 1000;
	private static final int maxNDisplayPoints = 8138;
	
	/**
	 * Depth of each panel's point FIFO. adjustChartDataBuffer can only raise it above the 1000
	 * default and never lowers it.
	 */
	public int SelectedMaxDisplayPoints = defaultNDisplayPoints; 
	/**
	 * Set by SliderListener to 0.25, 0.5, 1, 2, 4 or 8 and copied into every panel on each redraw.
	 */
	public double SelectedZoomFactor = 1;	// default for zoom factor	
	private JSplitPane splitPChartDivider;

	
	private JSlider zoomSlider;
	private JComboBox maxYDelayComboBox;
	private JToolBar toolBarTop;
	private JSeparator separator;
	private JSeparator separator_1;
	private JSeparator separator_2;
	private JSeparator separator_3;
	private JLabel lblAverage;
	private JLabel lblZoomSlider;
	private JLabel lblScaleDelay;
	private JCheckBox forceY0ChkBox;
	private JSeparator separator_5;
	private JSplitPane splitPLeftDivide;
	private JPanel panelLeftControl;
	public  JCheckBox ToFileChkBox;
	public  JRadioButton rdbtnBinaryFile;
	public  JRadioButton rdbtnTextFile;
	public  JCheckBox chckbxCalcPower;
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private Box verticalBox;
	private JSeparator separator_4;
	private JComboBox cbNormTime;
	private JLabel lblNormaliseTime;
	private JButton btnSetFilePath;
	private JSplitPane splitPChartSubDivider;
	private JButton btnTerminal;
	private JSeparator separator_6;
	private JToolBar toolBarBottom;
	private JToggleButton tglbtnConnect;
	private JSeparator separator_7;
	private JLabel lblStatus;
	private JLabel lblStreamStatus;
	private JSeparator separator_8;
	private JButton btnAbout;
	private JCheckBox chckbxTrackCursor;
	private GraphLED panelConnectStatus;
	private GraphLED connectStatusLED;

	
	
	// chart plot routine
	private void updateChartDisplay() {

    	// Waits at most 2 ms for the producer's lock. If the lock is not obtained, this tick draws
    	// nothing and the queued samples wait for the next tick, so the event thread is never held
    	// up for long. All the work sits in finally and runs only when syncLock is true; after an
    	// interrupt, syncLock is still false and nothing is touched.
    	boolean syncLock = false;
    	try {
			syncLock = myStream.swingSyncMutex.tryLock(2,  TimeUnit.MILLISECONDS);		// add some timeout to give thread some time to get the mutex back
		} catch (@SuppressWarnings("hiding") InterruptedException e) {
			e.printStackTrace();
			return;
		}
    	finally {
    		if (syncLock) {
				// These settings are re-applied on every tick, so a change in the combo or check
				// boxes shows up within one timer interval without any listener of its own.
				voltagePanel.SetScaleDelayMax(selectedMaxYDelay);	// set the auto scale delay via gui selection
				currentPanel.SetScaleDelayMax(selectedMaxYDelay);	// set the auto scale delay via gui selection
				powerPanel.SetScaleDelayMax(selectedMaxYDelay);	// set the auto scale delay via gui selection

				if (forceY0ChkBox.isSelected()) {
					voltagePanel.setYMinZero(true);						// set the forced min to zero option, also auto set by enabled check box
					currentPanel.setYMinZero(true);						// set the forced min to zero option, also auto set by enabled check box
					powerPanel.setYMinZero(true);						// set the forced min to zero option, also auto set by enabled check box
				}
				else {
					voltagePanel.setYMinZero(false);					// set the forced min to zero option, also auto set by enabled check box
					currentPanel.setYMinZero(false);					// set the forced min to zero option, also auto set by enabled check box
					powerPanel.setYMinZero(false);					// set the forced min to zero option, also auto set by enabled check box					
				}

				if (chckbxTrackCursor.isSelected()) {					// enable/disable or hide the cursor if mouse leaves chart area
					voltagePanel.setTrackMouseOver(true);			
					currentPanel.setTrackMouseOver(true);	
					powerPanel.setTrackMouseOver(true);
				}
				else {
					voltagePanel.setTrackMouseOver(false);			
					currentPanel.setTrackMouseOver(false);	
					powerPanel.setTrackMouseOver(false);			
				}

				// move queued up datapoints to main chart list, trim from FIFO as required
				while (!myStream.swingSyncList.isEmpty()) {
					// Keeps a fixed-length FIFO. With a limit of 1000 and 1000 points already
					// shown, each new row first removes one point from every panel, so the count
					// stays at 1000.
					if (voltagePanel.PointCount() >= SelectedMaxDisplayPoints) {
						voltagePanel.deleteOldestPoint();			// if > N points, remove oldest point before adding newest point
						currentPanel.deleteOldestPoint();			// if > N points, remove oldest point before adding newest point
						powerPanel.deleteOldestPoint();			// if > N points, remove oldest point before adding newest point
					}

					// Only the head row is read, and it is removed at the bottom of the loop, so
					// rows are plotted in arrival order.
					double[] values = myStream.swingSyncList.get(0);	// values in order: voltage 0, current 0, voltage 1, current 1, power 0, power 1

					voltagePanel.addPoint(0,new double[]{0,values[0]});	// add the freshest datapoint to the main List, graph needs x and y, x is always 0 in this case
					currentPanel.addPoint(0,new double[]{0,values[1]});	// add the freshest datapoint to the main List, graph needs x and y, x is always 0 in this case
					voltagePanel.addPoint(1,new double[]{0,values[2]});	// add the freshest datapoint to the main List, graph needs x and y, x is always 0 in this case
					currentPanel.addPoint(1,new double[]{0,values[3]});	// add the freshest datapoint to the main List, graph needs x and y, x is always 0 in this case
					powerPanel.addPoint(0,new double[]{0,values[4]});	// add the freshest datapoint to the main List, graph needs x and y, x is always 0 in this case
					powerPanel.addPoint(1,new double[]{0,values[5]});	// add the freshest datapoint to the main List, graph needs x and y, x is always 0 in this case
					
					// Removing the row only after all six values are plotted keeps the list and
					// the panels in step even if a panel call throws.
					myStream.swingSyncList.remove(0);
				}

				// Released before the colour, zoom and repaint calls, because those touch only the
				// panels and not the shared list.
				myStream.swingSyncMutex.unlock();	// got the lock so unlock the global resouce

				voltagePanel.setColor(0, Color.RED);			// set plot colour of first data set
				voltagePanel.setColor(1, Color.CYAN);			// set plot colour of second data set
				// The zoom factor is assigned straight into the panel field, and the repaint that
				// follows draws with it.
				voltagePanel.zoomFactor = SelectedZoomFactor;	// set zoom factor option if selected
				voltagePanel.repaint();							// and finally, ask to redraw the chart.

				currentPanel.setColor(0, Color.RED);			// set plot colour of first data set
				currentPanel.setColor(1, Color.CYAN);			// set plot colour of second data set
				currentPanel.zoomFactor = SelectedZoomFactor;	// set zoom factor option if selected
				currentPanel.repaint();							// and finally, ask to redraw the chart.

				powerPanel.setColor(0, Color.RED);			// set plot colour of first data set
				powerPanel.setColor(1, Color.CYAN);			// set plot colour of second data set
				powerPanel.zoomFactor = SelectedZoomFactor;	// set zoom factor option if selected
				powerPanel.repaint();							// and finally, ask to redraw the chart.
    		}
	
		}

	}
	
	
	// chart plot update timer 
	private void startChartUpdaterTimer() {
 		
		// A new listener is built on every call. The timer is only created when fTimer is null,
		// however, so later calls leave the first timer and its original listener running; both
		// listeners call the same method.
		fChartUpdater = new ActionListener() {
    		  public void actionPerformed(ActionEvent evt)
    		  {

   				updateChartDisplay();
    		 }
    	};
    	
    if (fTimer == null) {
    		// A Swing Timer fires on the event dispatch thread, so updateChartDisplay never runs
    		// at the same time as the other GUI handlers in this class.
    		fTimer = new Timer(ChartUPDATE_INTERVAL, fChartUpdater);
    		fTimer.start();
    	}
	}  

	
	private void stopChartUpdaterTimer() {
    }



	/**
	 * Longest wait, in milliseconds, for the stream mutex when the buffer size is recalculated.
	 */
	private static final long ChartSLEEP_INTERVAL = 100;

	private void adjustChartDataBuffer() {

		boolean syncLock = false;
		try {
			// Called from the resize and zoom handlers on the event thread. It waits up to 100 ms,
			// and if the lock is still busy the recalculation is skipped until the next resize or
			// zoom event.
			syncLock = myStream.swingSyncMutex.tryLock(ChartSLEEP_INTERVAL, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			return;
		}
		finally {
			if (syncLock) {

				// Worked example: if the chart is 600 pixels wide and maxZoomFactor were 4,
				// newMaxDPoints would be 2400, which replaces the default of 1000.
				int newMaxDPoints = voltagePanel.getChartWidth() * voltagePanel.maxZoomFactor;	// enough points to fill screen width
				
				// The limit only grows. Shrinking the window or zooming back keeps the larger
				// buffer, so history already collected is not thrown away.
				if (newMaxDPoints > this.SelectedMaxDisplayPoints) {
					this.SelectedMaxDisplayPoints = newMaxDPoints;		// increase data buffer to fill chart width
				}

				if (voltagePanel.displayMode == 1) {		// optional trim on resize
					// Together these tests come down to "more points than the limit". The loop
					// below removes index 0 from all three panels at the same time, which keeps
					// their lengths equal.
					if ((voltagePanel.PointCount() > 0) && 															// not no points &&												
						(voltagePanel.PointCount() >= SelectedMaxDisplayPoints) && 										// at or more than max points &&
						(voltagePanel.PointCount() > this.SelectedMaxDisplayPoints)) {								// more points than allowed by all max points					

						while (voltagePanel.PointCount() > this.SelectedMaxDisplayPoints) {	// remove oldest points until within defined max display/buffering points	
							voltagePanel.deletePoint(0);
							currentPanel.deletePoint(0);
							powerPanel.deletePoint(0);
						}
					}
				}

				// The limit is passed to the panels on every call, even when it has not changed,
				// so the panels always match SelectedMaxDisplayPoints.
				voltagePanel.SetMaxXPoints(this.SelectedMaxDisplayPoints);		// redefine max allowed buffering/display points into the chart library
				currentPanel.SetMaxXPoints(this.SelectedMaxDisplayPoints);		// redefine max allowed buffering/display points into the chart library
				powerPanel.SetMaxXPoints(this.SelectedMaxDisplayPoints);		// redefine max allowed buffering/display points into the chart library

				myStream.swingSyncMutex.unlock();	// got the lock so unlock the global resource
			}
		}
	}


	
	/**
	 * Turns the slider position (-2 to 3) into a zoom factor and a label. The factor and the
	 * buffer size change only when the drag ends, but the label follows the thumb while it moves.
	 * For example, value 2 gives factor 4 and label "-x4", and value -2 gives 0.25 and "+x4".
	 */
	class SliderListener implements ChangeListener {

		public void stateChanged(ChangeEvent e) {

			JSlider source = (JSlider)e.getSource();

			String zoomLabel = "?";

			int sliderValue = source.getValue();
			
			if (!source.getValueIsAdjusting()) {
				switch (sliderValue) {
				case -2: SelectedZoomFactor = 0.25; 								// /4
					break;
				case -1: SelectedZoomFactor = 0.5;									// /2
					break;
				// The int cast applies to the power of two; for slider values 0 to 3 this gives
				// exactly 1, 2, 4 or 8.
				default: SelectedZoomFactor = (int)Math.pow(2.0, sliderValue);		// 1, 2, 4, 8
					break;
				} 
				
				// Zoom changes how many points the chart can show, so the buffer limit is worked
				// out again under the stream lock.
				adjustChartDataBuffer();
			}			
			
			switch (sliderValue) {
			case -2: zoomLabel = "+x4";
				break;
			case -1: zoomLabel = "+x2";
				break;
			case 0: zoomLabel = " x1";
				break;
			default: zoomLabel = "-x" + Integer.toString((int)Math.pow(2.0,  sliderValue));
				break;
			}

			lblZoomSlider.setText(" Z:" + zoomLabel);
		}
	}
	
	
	/**
	 * Order of steps: clear the status text, ask the Stream to start, lock the controls, empty the
	 * panels and the queue, set the X-axis time scale, then start the redraw timer. It returns
	 * true only if runStream succeeded and nothing threw; any other outcome shows the error
	 * dialog.
	 */
	public boolean StreamStart() {
		boolean retVal = false;
		
		try {
			updateStreamStatus("");

			// Passes the selected serial number and averaging option to the Stream; if this
			// returns false, the panels and controls are left as they were.
			if (runStream()) {				// initialise and start up the stream
				retVal = true;
				setStreamEnables(false);				// disable certain gui controls as streaming

				if (voltagePanel != null) {
					voltagePanel.clear();
				}
				if (currentPanel != null) {
					currentPanel.clear();
				}
				if (powerPanel != null) {
					powerPanel.clear();
				}


				voltage5Points.clear();
				voltage12Points.clear();
				current5Points.clear();
				current12Points.clear();
				// Drops rows left from an earlier run, so the first redraw shows only data from
				// this run.
				myStream.swingSyncList.clear();

				if (myStream.normaliseTimeMs == 0) {
					// Without normalisation, each sample spans 4 µs times 2 to the power of the
					// averaging index. For example, index 15 gives 4e-6 × 32768 = 0.131072 s per
					// point.
					double mult = 4e-06 * Math.pow(2.0, cbAveraging.getSelectedIndex());	// update some multiplier to convert average value to X seconds between samples
					voltagePanel.SetAxisXMultiplier(mult);
					currentPanel.SetAxisXMultiplier(mult);
					powerPanel.SetAxisXMultiplier(mult);
				}
				else {
					// the normalised time is in ms so convert to seconds between samples
					double mult = myStream.normaliseTimeMs / 1000.0;
					voltagePanel.SetAxisXMultiplier(mult);
					currentPanel.SetAxisXMultiplier(mult);
					powerPanel.SetAxisXMultiplier(mult);
					
				}

				if (displayMode == 1) {
					startChartUpdaterTimer();	// start the timer to update the graph at selected Hz
				}
			}

		} catch (@SuppressWarnings("unused") Exception e) {
			StreamStop();	// shutdown the hardware connection lets select a different PPM
			retVal = false;
		} 

		if (retVal == false) {
			JOptionPane.showMessageDialog(new JFrame(), "Error: Failed to Start Stream", "alert", JOptionPane.ERROR_MESSAGE);
		}
		
		return retVal;
	}

	/**
	 * Stops the Stream first and then unlocks the controls, so the connect toggle comes back only
	 * after streaming has ended.
	 */
	private void StreamStop() {

		stopStream();		// stop streaming
		setStreamEnables(true);	// re-enable certain gui controls as not streaming
		if (displayMode == 1) {
			stopChartUpdaterTimer();	// stop the chart update timer
		}
		// start/stop averaging so pretty much always enabled
		cbAveraging.setEnabled(true);

	}



	/**
	 * true restores the idle state: a green Start button with the connect toggle and normalise
	 * combo enabled. false shows a red Stop button and locks those controls so they cannot change
	 * while data is flowing.
	 */
	public void setStreamEnables(boolean setToStart) {
		cbAveraging.setEnabled(setToStart);

		// flip the stream button, and lock the connect and normalise controls while streaming
		if (setToStart) {
			btnStream.setText(" Start Stream ");
			btnStream.setFont(new Font("Tahoma", Font.BOLD, 11));
			btnStream.setBackground(Color.GREEN);
			tglbtnConnect.setEnabled(true);
			cbNormTime.setEnabled(true);
		}
		else {
			btnStream.setText(" Stop Stream ");
			btnStream.setFont(new Font("Tahoma", Font.BOLD, 11));
			btnStream.setBackground(Color.RED);
			tglbtnConnect.setEnabled(false);
			cbNormTime.setEnabled(false);			
		}
	}

	/**
	 * Create the application.
	 */
	public ChartFacade(final Stream objStream, String lookAndFeel) {

		
		// Must be assigned first, because the rest of the constructor reads icons,
		// normaliseTimeMs, ppmDataImage and terminalFacade from it.
		myStream = objStream;
		
		JFrame.setDefaultLookAndFeelDecorated(true);
		
		// Set before the panels are created, so the copy into each panel near the end of the
		// constructor picks up mode 1.
		displayMode = 1;	
		
		setPreferredSize(new Dimension(640, 480));
            setMinimumSize(new Dimension(640, 480));
        getContentPane().setMinimumSize(new Dimension(640, 480));
        getContentPane().setPreferredSize(new Dimension(640, 480));
        getContentPane().setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
		setIconImages(myStream.icons);
		setTitle(AppVersion.getQualifiedAppVersion() + " Live Streaming");
		setBounds(100, 100, 680, 480);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// On close: stop a running stream, disconnect the hardware, then save properties in
		// finally, so settings are kept even if the shutdown throws. The process exits afterwards.
		addWindowListener(new WindowAdapter() {			
			public void windowClosing(WindowEvent arg0) {
				try {
					if ((myStream.thisPPM != null) && myStream.isStreamRunning()){
						StreamStop();
					}
					if (myStream.ppmDataImage.isConnected()) myStream.disconnect();					
				}
				catch (@SuppressWarnings("unused") Throwable t) {
					System.err.println(t);
				}
				finally {
					myStream.saveProperties();
				}
				System.exit(0);	
			}
		});


		// Eight columns and five rows. Row 0 holds the top toolbar, rows 1 to 3 hold the nested
		// split panes, and row 4 holds the bottom toolbar.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {10, 100, 100, 100, 100, 0, 100, 0};
		gridBagLayout.rowHeights = new int[] {32, 100, 30, 100, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, 1.0, 0.0, 1.0, 1.0, 0.0, 0.0};
		gridBagLayout.rowWeights = new double[]{0.0, 1.0, 1.0, 0.5, 0.0};
		getContentPane().setLayout(gridBagLayout);
		
		toolBarTop = new JToolBar();
		toolBarTop.setBorderPainted(false);
		toolBarTop.setBorder(null);
		toolBarTop.setPreferredSize(new Dimension(640, 32));
		toolBarTop.setMinimumSize(new Dimension(640, 32));
		toolBarTop.setMaximumSize(new Dimension(32768, 32));
		toolBarTop.setRollover(true);
		toolBarTop.setFloatable(false);
		toolBarTop.setBackground(Color.WHITE);
		GridBagConstraints gbc_toolBarTop = new GridBagConstraints();
		gbc_toolBarTop.anchor = GridBagConstraints.WEST;
		gbc_toolBarTop.fill = GridBagConstraints.HORIZONTAL;
		gbc_toolBarTop.gridwidth = 7;
		gbc_toolBarTop.gridx = 0;
		gbc_toolBarTop.gridy = 0;
		getContentPane().add(toolBarTop, gbc_toolBarTop);



		// A snapshot of the PPMs found at start-up. If none are found the combo starts empty and
		// its getSelectedItem returns null until the popup refreshes the list.
		ArrayList<String> SerialNumbers = ElsanoPPM.listPPMs();
		String[] SerialNList = new String[SerialNumbers.size()];
		
		for (int i=0; i<SerialNumbers.size();i++) {
			SerialNList[i] = SerialNumbers.get(i);
		}
		


				
		voltagePanel = new GraphPanel(1);
		voltagePanel.setPreferredSize(new Dimension(200, 60));
		voltagePanel.setMinimumSize(new Dimension(200, 60));
		voltagePanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), " Voltage (V)", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		voltagePanel.setYMinZero(true);
		voltagePanel.drawDots(false);
		GridBagConstraints gbc_graphPanel = new GridBagConstraints();
		gbc_graphPanel.insets = new Insets(0, 0, 0, 0);
		gbc_graphPanel.gridwidth = 3;
		gbc_graphPanel.fill = GridBagConstraints.BOTH;
		gbc_graphPanel.gridx = 0;
		gbc_graphPanel.gridy = 1;
		GridBagLayout gbl_graphPanel = new GridBagLayout();
		gbl_graphPanel.columnWidths = new int[2];
		gbl_graphPanel.rowHeights = new int[11];
		gbl_graphPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_graphPanel.rowWeights = new double[]{1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		voltagePanel.setLayout(gbl_graphPanel);
		
		currentPanel = new GraphPanel(1);
		currentPanel.setPreferredSize(new Dimension(200, 60));
		currentPanel.setMinimumSize(new Dimension(200, 60));
		currentPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), " Current (mA)", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		currentPanel.setYMinZero(true);
		currentPanel.drawDots(false);
		// Matches maxYDelayComboBox's default index 3, so the first redraws use the same delay the
		// combo shows.
		selectedMaxYDelay = 3;		// enforce default
	
		powerPanel = new GraphPanel(1);
		powerPanel.setDoubleBuffered(false);
		powerPanel.setPreferredSize(new Dimension(200, 60));
		powerPanel.setMinimumSize(new Dimension(200, 60));
		powerPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), " Power (mW)", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		powerPanel.setYMinZero(true);
		powerPanel.drawDots(false);

		
		// Paint requests from the operating system are ignored for the charts, so their redraws
		// come from the explicit repaint calls in updateChartDisplay.
		voltagePanel.setIgnoreRepaint(true);
		currentPanel.setIgnoreRepaint(true);
		powerPanel.setIgnoreRepaint(true);
		
		panelLeftControl = new JPanel();
		panelLeftControl.setAlignmentY(Component.TOP_ALIGNMENT);
		panelLeftControl.setAlignmentX(Component.LEFT_ALIGNMENT);
		panelLeftControl.setMaximumSize(new Dimension(95, 32767));
		panelLeftControl.setPreferredSize(new Dimension(2, 10));
		panelLeftControl.setMinimumSize(new Dimension(2, 10));
		panelLeftControl.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Options", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		FlowLayout flowLayout = (FlowLayout) panelLeftControl.getLayout();
		flowLayout.setHgap(0);
		flowLayout.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_panelLeftControl = new GridBagConstraints();
		gbc_panelLeftControl.insets = new Insets(0, 0, 5, 0);
		gbc_panelLeftControl.fill = GridBagConstraints.BOTH;
		gbc_panelLeftControl.gridx = 5;
		gbc_panelLeftControl.gridy = 0;
		
		splitPChartDivider = new JSplitPane();
		splitPChartDivider.setPreferredSize(new Dimension(182, 100));
		// Each resize of the chart area works out the buffer size again from the new chart width.
		splitPChartDivider.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent event) {
				adjustChartDataBuffer();
			}
		});
		splitPChartDivider.setMinimumSize(new Dimension(300, 100));
		splitPChartDivider.setContinuousLayout(true);
		splitPChartDivider.setOneTouchExpandable(true);

		splitPLeftDivide = new JSplitPane();
		// Snaps the divider back whenever it is dragged past the split pane's preferred width of
		// 110, so the options column cannot grow wider than that.
		splitPLeftDivide.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (event.getPropertyName( ) == "dividerLocation") {
					if ( splitPLeftDivide.getDividerLocation() > splitPLeftDivide.getPreferredSize().width)
					{
						splitPLeftDivide.setDividerLocation(splitPLeftDivide.getPreferredSize().width);
					}
				}
			}
		});
		splitPLeftDivide.setPreferredSize(new Dimension(110, 25));
		splitPLeftDivide.setMinimumSize(new Dimension(5, 25));
		splitPLeftDivide.setMaximumSize(new Dimension(100, Integer.MAX_VALUE));
		splitPLeftDivide.setOneTouchExpandable(true);

		GridBagConstraints gbc_splitPLeftDivide = new GridBagConstraints();
		gbc_splitPLeftDivide.insets = new Insets(0, 0, 5, 0);
		gbc_splitPLeftDivide.fill = GridBagConstraints.BOTH;
		gbc_splitPLeftDivide.gridwidth = 7;
		gbc_splitPLeftDivide.gridheight = 3;
		gbc_splitPLeftDivide.gridx = 0;
		gbc_splitPLeftDivide.gridy = 1;
		getContentPane().add(splitPLeftDivide, gbc_splitPLeftDivide);

		splitPLeftDivide.setLeftComponent(panelLeftControl);
		
		verticalBox = Box.createVerticalBox();
		panelLeftControl.add(verticalBox);
		
		btnTerminal = new JButton("Terminal");
		btnTerminal.setToolTipText("Open Command Terminal Window");
		
	
		// toggle the terminal window
	    btnTerminal.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent event) {
	    		
	    		// Each click shows the terminal window if it is hidden and hides it if it is
	    		// showing.
	    		myStream.terminalFacade.setVisible(!myStream.terminalFacade.isShowing());
	    	}
	    });		

		verticalBox.add(btnTerminal);

		separator_6 = new JSeparator();
		verticalBox.add(separator_6);

		lblScaleDelay = new JLabel("Scale Delay:");
		verticalBox.add(lblScaleDelay);
		lblScaleDelay.setAlignmentY(Component.TOP_ALIGNMENT);
		lblScaleDelay.setHorizontalTextPosition(SwingConstants.LEADING);
		lblScaleDelay.setVerticalAlignment(SwingConstants.TOP);
		
		maxYDelayComboBox = new JComboBox<String>();
		maxYDelayComboBox.setToolTipText("Auto Scale Hysteresis Time");
		verticalBox.add(maxYDelayComboBox);
		maxYDelayComboBox.setAlignmentY(Component.TOP_ALIGNMENT);
		maxYDelayComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		maxYDelayComboBox.setPreferredSize(new Dimension(48, 20));
		maxYDelayComboBox.setMinimumSize(new Dimension(48, 20));
		maxYDelayComboBox.setMaximumSize(new Dimension(48, 20));
		maxYDelayComboBox.setBackground(Color.WHITE);				
		// Every entry is a whole number, so the parseInt in the listener below always succeeds;
		// for example, choosing "10" sets selectedMaxYDelay to 10.
		maxYDelayComboBox.setModel(new DefaultComboBoxModel<String>(new String[] {"0", "1", "2", "3", "4", "6", "8", "10", "15", "20"}));
		maxYDelayComboBox.setSelectedIndex(3);
		maxYDelayComboBox.addActionListener (new ActionListener () {
			public void actionPerformed(ActionEvent e) {
		        selectedMaxYDelay = Integer.parseInt((String)maxYDelayComboBox.getSelectedItem());
		   }
		});

		separator_3 = new JSeparator();
		verticalBox.add(separator_3);
		separator_3.setPreferredSize(new Dimension(30, 6));
		separator_3.setMinimumSize(new Dimension(30, 6));
		separator_3.setMaximumSize(new Dimension(32767, 6));
		separator_3.setAlignmentX(0.0f);
		
		chckbxTrackCursor = new JCheckBox("Cursor");
		chckbxTrackCursor.setToolTipText("Enable Chart Cursor");
		chckbxTrackCursor.setSelected(true);
		verticalBox.add(chckbxTrackCursor);
		
		forceY0ChkBox = new JCheckBox("Force Y 0");
		forceY0ChkBox.setToolTipText("Force Chart Y to Zero");
		verticalBox.add(forceY0ChkBox);
		forceY0ChkBox.setAlignmentY(Component.TOP_ALIGNMENT);
		forceY0ChkBox.setMargin(new Insets(2, 0, 2, 2));
		forceY0ChkBox.setHorizontalAlignment(SwingConstants.LEFT);
		forceY0ChkBox.setVerticalAlignment(SwingConstants.TOP);
		forceY0ChkBox.setSelected(true);

		separator_5 = new JSeparator();
		verticalBox.add(separator_5);
		separator_5.setPreferredSize(new Dimension(30, 6));
		separator_5.setMinimumSize(new Dimension(30, 6));
		separator_5.setMaximumSize(new Dimension(32767, 6));
		separator_5.setAlignmentX(0.0f);

		ToFileChkBox = new JCheckBox("To File");
		ToFileChkBox.setToolTipText("Save Data to File");
		verticalBox.add(ToFileChkBox);
		ToFileChkBox.setAlignmentY(Component.TOP_ALIGNMENT);
		
		// enable/disable the file options on click
		ToFileChkBox.addMouseListener(new MouseAdapter() {

		      public void mouseClicked(MouseEvent event) {
		    	  rdbtnTextFile.setEnabled(!ToFileChkBox.isSelected());
		    	  rdbtnBinaryFile.setEnabled(!ToFileChkBox.isSelected());
		    	  chckbxCalcPower.setEnabled(!ToFileChkBox.isSelected());
		      }
		    });
		ToFileChkBox.setVerticalAlignment(SwingConstants.TOP);
		ToFileChkBox.setMargin(new Insets(2,0, 2, 2));
		
		chckbxCalcPower = new JCheckBox("Inc. Power");
		chckbxCalcPower.setVerticalAlignment(SwingConstants.TOP);
		chckbxCalcPower.setToolTipText("Include Calculated Power in CSV File.  N.A. to BIN Files");
		chckbxCalcPower.setMargin(new Insets(2, 10, 2, 2));
		chckbxCalcPower.setAlignmentY(Component.TOP_ALIGNMENT);
		verticalBox.add(chckbxCalcPower);		
		
		// file type radio buttons
		
		rdbtnTextFile = new JRadioButton("CSV File");
		rdbtnTextFile.setToolTipText("File Data Format: .CSV");
		verticalBox.add(rdbtnTextFile);
		rdbtnTextFile.setMargin(new Insets(2, 10, 2, 2));
		rdbtnTextFile.setSelected(true);
		// The ButtonGroup allows only one of CSV and BIN to be selected, with CSV selected at
		// start.
		buttonGroup.add(rdbtnTextFile);
		
		rdbtnBinaryFile = new JRadioButton("BIN File");
		rdbtnBinaryFile.setToolTipText("File Data Format: Binary");
		verticalBox.add(rdbtnBinaryFile);
		rdbtnBinaryFile.setMargin(new Insets(2, 10, 2, 2));
		buttonGroup.add(rdbtnBinaryFile);
		
		btnSetFilePath = new JButton("File Path");
		btnSetFilePath.setToolTipText("Select the Base Path for Saved Data Files");
		btnSetFilePath.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				JFileChooser chooser = new JFileChooser(); 		
				
				// The chooser opens at the saved stream path if it exists, and otherwise at the
				// working directory.
				File tmpFile = new File(myStream.getStreamFilePath());

				if (tmpFile.exists()) {
					chooser.setCurrentDirectory(tmpFile);
				}
				else {
					chooser.setCurrentDirectory(new java.io.File("."));	
				}
				
				chooser.setDialogTitle("Select Stream Root Directory");
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				// disable the "All files" option.
				chooser.setAcceptAllFileFilterUsed(false);

				// The path is only changed when the user approves a folder; cancelling keeps the
				// previous value.
				if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) 
				{ 
					myStream.setStreamFilePath(chooser.getSelectedFile().toString());
				}

				
			}	
		});
		verticalBox.add(btnSetFilePath);
		
		separator_8 = new JSeparator();
		separator_8.setPreferredSize(new Dimension(30, 6));
		separator_8.setMinimumSize(new Dimension(30, 6));
		separator_8.setMaximumSize(new Dimension(32767, 6));
		separator_8.setAlignmentX(0.0f);
		verticalBox.add(separator_8);
		
		btnAbout = new JButton("About");
		btnAbout.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent event) {
				JOptionPane.showMessageDialog(new JFrame(), "<html>Stream " + AppVersion.getQualifiedAppVersion() + "<br>" + "(c) Example Devices Co  2015" + "<br>" + "This program uses usb4java V1.2 distributed under LGPL v3.0" + "</html>", "About", JOptionPane.INFORMATION_MESSAGE);
		    	
		    }});
		
		btnAbout.setPreferredSize(new Dimension(77, 28));
		btnAbout.setMinimumSize(new Dimension(77, 28));
		btnAbout.setMaximumSize(new Dimension(77, 28));
		verticalBox.add(btnAbout);
		// The left side holds the options column and the right side the chart stack: voltage on
		// top, then a second split with current above power.
		splitPLeftDivide.setRightComponent(splitPChartDivider);
		
		
		GridBagConstraints gbc_splitPChartDivider = new GridBagConstraints();
		gbc_splitPChartDivider.insets = new Insets(0, 0, 0, 5);
		gbc_splitPChartDivider.gridwidth = 5;
		gbc_splitPChartDivider.gridheight = 3;
		gbc_splitPChartDivider.fill = GridBagConstraints.BOTH;
		gbc_splitPChartDivider.gridx = 1;
		gbc_splitPChartDivider.gridy = 1;
		splitPChartDivider.setOrientation(JSplitPane.VERTICAL_SPLIT);
		
		splitPChartDivider.setTopComponent(voltagePanel);
		
		splitPChartSubDivider = new JSplitPane();
		splitPChartSubDivider.setPreferredSize(new Dimension(182, 120));
		splitPChartSubDivider.setResizeWeight(0.5);
		splitPChartSubDivider.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitPChartSubDivider.setOneTouchExpandable(true);
		
		splitPChartSubDivider.setMinimumSize(new Dimension(300, 120));
		splitPChartSubDivider.setContinuousLayout(true);
		
		GridBagConstraints gbc_splitPChartSubDivider = new GridBagConstraints();
		gbc_splitPChartSubDivider.insets = new Insets(0, 0, 5, 0);
		gbc_splitPChartSubDivider.fill = GridBagConstraints.BOTH;
		gbc_splitPChartSubDivider.gridx = 0;
		gbc_splitPChartSubDivider.gridy = 0;
		splitPChartSubDivider.setTopComponent(currentPanel);
		
		
		GridBagLayout gbl_graphPanel_1 = new GridBagLayout();
		gbl_graphPanel_1.columnWidths = new int[1];
		gbl_graphPanel_1.rowHeights = new int[1];
		gbl_graphPanel_1.columnWeights = new double[]{Double.MIN_VALUE};
		gbl_graphPanel_1.rowWeights = new double[]{Double.MIN_VALUE};
		powerPanel.setLayout(gbl_graphPanel_1);
		splitPChartSubDivider.setDividerLocation(0.5);
		splitPChartDivider.setBottomComponent(splitPChartSubDivider);
		splitPChartSubDivider.setBottomComponent(powerPanel);
		// A resize weight of 0.3 gives the voltage chart 30 percent of any extra height; the
		// remainder goes to the current and power split, which shares its space equally through a
		// resize weight of 0.5.
		splitPChartDivider.setDividerLocation(0.3);
		splitPChartDivider.setResizeWeight(0.3);
		
		GridBagConstraints gbc_currentPanel = new GridBagConstraints();
		gbc_currentPanel.gridwidth = 4;
		gbc_currentPanel.fill = GridBagConstraints.BOTH;
		gbc_currentPanel.gridx = 0;
		gbc_currentPanel.gridy = 3;
		GridBagLayout gbl_currentPanel = new GridBagLayout();
		gbl_currentPanel.columnWidths = new int[1];
		gbl_currentPanel.rowHeights = new int[1];
		gbl_currentPanel.columnWeights = new double[]{Double.MIN_VALUE};
		gbl_currentPanel.rowWeights = new double[]{Double.MIN_VALUE};
		currentPanel.setLayout(gbl_currentPanel);

		cbPPMList = new JComboBox<String>(SerialNList);
		
		// rebuild the PPM list each time the drop down opens, keeping the current selection
		class MyPopupMenuListener implements PopupMenuListener {									
			 public void popupMenuCanceled(PopupMenuEvent e) {}
			 public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {} 
			 /**
			  * Rescans for PPMs each time the list opens and selects the previous serial again if
			  * it is still present. If it is gone, the first serial added becomes selected, as a
			  * DefaultComboBoxModel selects its first element when it was empty.
			  */
			 public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				 
				 String currentSelection = "";
				 if (cbPPMList.getSelectedIndex() > -1) {
					 currentSelection = cbPPMList.getItemAt(cbPPMList.getSelectedIndex());
				 }

				 cbPPMList.removeAllItems();
				
				 ArrayList<String> SerialNumbers = ElsanoPPM.listPPMs();

				 for (int i=0; i<SerialNumbers.size();i++) {
					 cbPPMList.addItem(SerialNumbers.get(i));
					 if (SerialNumbers.get(i).equals(currentSelection)) {
						 cbPPMList.setSelectedIndex(i);
					 	}
					}
				}} 
		
		cbPPMList.addPopupMenuListener(new MyPopupMenuListener());
		
		cbPPMList.setPreferredSize(new Dimension(130, 20));
		cbPPMList.setMinimumSize(new Dimension(130, 20));
		cbPPMList.setMaximumSize(new Dimension(130, 20));
		toolBarTop.add(cbPPMList);
				
		separator = new JSeparator();
		
		
		separator.setMaximumSize(new Dimension(32767, 23));
		separator.setOrientation(SwingConstants.VERTICAL);
		
		toolBarTop.add(separator);
		
		btnStream = new JButton(" Start Stream ");
		// Presses within 1000 ms of the previous one are ignored, which stops a double click from
		// starting and then stopping the stream.
		btnStream.setMultiClickThreshhold(1000);
		btnStream.setToolTipText("Start/Stop Stream ");
		btnStream.setFocusPainted(false);
		btnStream.setBorder(null);

		btnStream.setFont(new Font("Tahoma", Font.BOLD, 11));
		btnStream.setBackground(Color.GREEN);
		btnStream.setPreferredSize(new Dimension(100, 23));
		btnStream.setMinimumSize(new Dimension(100, 23));
		btnStream.setMaximumSize(new Dimension(100, 23));
		btnStream.setAlignmentX(0.5f);
		
		toolBarTop.add(btnStream);

		btnStream.addActionListener (new ActionListener () {
			boolean clicked = false;  //prevents repeated clicking

			public void actionPerformed(ActionEvent e) {
				// The button stays disabled while the handler runs, and both the button and the
				// clicked flag are reset in finally, even when start or stop throws.
				btnStream.setEnabled(false);
				if (clicked)
					return;
				clicked = true;
				try
				{
					if (!myStream.isStreamRunning()) {	// not streaming
						// Example: averaging index 15 gives 131.072 ms per sample. A normalise
						// time of 500 ms allows at most 125 ms, so that setting is refused, while
						// index 14 (65.536 ms) is accepted.
						double averageSpeed = 4e-06 * Math.pow(2.0, cbAveraging.getSelectedIndex()) * 1000;	// update some multiplier to convert average value to milliseconds between samples
						// normalised time, if not off, must be at least four times the sampling time
						if ((myStream.normaliseTimeMs == 0) || (averageSpeed <= myStream.normaliseTimeMs/4)) {
							if (StreamStart()) {
								myStream.setStreamRunning(true, "Running");
							} else {
								// A failed start also disconnects the PPM, so the user must
								// connect again before the next attempt.
								StreamStop();
								myStream.disconnect();
							}
						} else {
							JOptionPane.showMessageDialog(new JFrame(), "Error: Average Too High for Selected Normalised Time", "alert", JOptionPane.ERROR_MESSAGE);
						}
					}
					else {
						StreamStop();
						myStream.setStreamRunning(false, "User Stop");
					}
				}
				finally
				{
					clicked = false;
					btnStream.setEnabled(true);
				}
			}	
		});

		separator_1 = new JSeparator();
		separator_1.setMaximumSize(new Dimension(32767, 23));
		separator_1.setOrientation(SwingConstants.VERTICAL);
		toolBarTop.add(separator_1);
		
		lblAverage = new JLabel(" Average: ");
		toolBarTop.add(lblAverage);
		
		// The multiplier formulas treat index i as 2 to the power i samples averaged, so the order
		// of this list must match those powers.
		cbAveraging = new JComboBox<String>(EnumPPMAverage.Strings());
		cbAveraging.setToolTipText("PPM Internal Averaging");
		cbAveraging.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});
		
		cbAveraging.setMinimumSize(new Dimension(48, 20));
		cbAveraging.setMaximumSize(new Dimension(48, 20));
		
		toolBarTop.add(cbAveraging);
		

		// Default is index 15, which is 0.131072 s per sample under the multiplier formula in
		// StreamStart.
		cbAveraging.setSelectedIndex(15);	  // default averaging selection

		separator_2 = new JSeparator();
		separator_2.setOrientation(SwingConstants.VERTICAL);
		toolBarTop.add(separator_2);
		
		lblZoomSlider = new JLabel(" Z: x1");
		lblZoomSlider.setMaximumSize(new Dimension(40, 16));
		lblZoomSlider.setMinimumSize(new Dimension(40, 16));
		lblZoomSlider.setPreferredSize(new Dimension(40, 16));
		lblZoomSlider.setHorizontalAlignment(SwingConstants.LEFT);
		toolBarTop.add(lblZoomSlider);

		zoomSlider = new JSlider();
		zoomSlider.setSnapToTicks(true);
		zoomSlider.setMinimum(-2);
		zoomSlider.setToolTipText("Zoom: +x2 to -x8");
		zoomSlider.setMaximumSize(new Dimension(75,23));
		zoomSlider.setPreferredSize(new Dimension(75,23));
		toolBarTop.add(zoomSlider);
		zoomSlider.setMaximum(3);
		zoomSlider.setValue(0);
		// The listener is added after setValue(0), so the initial value does not fire it; the
		// label already shows " Z: x1" to match.
		zoomSlider.addChangeListener( new SliderListener());
		zoomSlider.setMajorTickSpacing(1);
		zoomSlider.setPaintTicks(true);
		
		separator_4 = new JSeparator();
		separator_4.setOrientation(SwingConstants.VERTICAL);
		toolBarTop.add(separator_4);
		
		lblNormaliseTime = new JLabel(" Normalise Time: ");
		lblNormaliseTime.setBounds(new Rectangle(2, 0, 0, 0));
		toolBarTop.add(lblNormaliseTime);
		
		int savedNormaliseTimeMs = myStream.normaliseTimeMs;	// the listener below resets it while the list is filled
		cbNormTime = new JComboBox<String>(new String[]{});
		cbNormTime.setToolTipText("Resample PPM Data to More Human Friendly Timebase");
		cbNormTime.setPreferredSize(new Dimension(60, 26));
		cbNormTime.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				myStream.normaliseTimeMs = getcbNormTimeValue();
			}
		});
		cbNormTime.setModel(new DefaultComboBoxModel<String>(new String[] {"Off", "0.5s", "1s", "5s"}));
		cbNormTime.setSelectedIndex(0);
		cbNormTime.setMinimumSize(new Dimension(60, 20));
		cbNormTime.setMaximumSize(new Dimension(60, 20));
		toolBarTop.add(cbNormTime);
		// A saved value other than 0, 500, 1000 or 5000 leaves "Off" selected, and normaliseTimeMs
		// stays 0 from the listener. A known value selects its entry, and the listener then writes
		// that same value back.
		setcbNormTimeValue(savedNormaliseTimeMs);
		
		toolBarBottom = new JToolBar();
		toolBarBottom.setFloatable(false);

		GridBagConstraints gbc_toolBarBottom = new GridBagConstraints();
		gbc_toolBarBottom.anchor = GridBagConstraints.WEST;
		
		gbc_toolBarBottom.gridwidth = 7;
		gbc_toolBarBottom.gridx = 0;
		gbc_toolBarBottom.gridy = 4;
		getContentPane().add(toolBarBottom, gbc_toolBarBottom);
		
		tglbtnConnect = new JToggleButton("Connect");
		tglbtnConnect.setMultiClickThreshhold(1000);
		tglbtnConnect.setToolTipText("Connect/Disconnect Toggle (N.A. When Streaming)");
		
		// connect or disconnect the selected PPM
	    tglbtnConnect.addActionListener(new ActionListener() {
	    	boolean clicked = false; //prevents repeated clicking
	    	public void actionPerformed(ActionEvent event) {
	    		if (clicked)
	    			return;
	    		clicked = true;
	    		try
	    		{
	    			if (tglbtnConnect.isSelected()) {
	    				
	    				if (myStream.thisPPM == null) {
	    					myStream.thisPPM = new ElsanoPPM((String)cbPPMList.getSelectedItem(), myStream.ppmDataImage);
	    				}
	    				
	    				myStream.thisPPM.connect();
	    				
	    				if (myStream.ppmDataImage.isConnected() == false) {
	    					myStream.disconnect();
	    					tglbtnConnect.setSelected(false);
	    				}
	    			}
	    			else {
	    				myStream.disconnect();
	    			}
	    		}
		    	finally
		    	{
		    		clicked = false;
		    	}	    	
	    	}
	    });
		
		tglbtnConnect.setPreferredSize(new Dimension(84, 26));
		tglbtnConnect.setMinimumSize(new Dimension(84, 26));
		tglbtnConnect.setMaximumSize(new Dimension(84, 26));
		toolBarBottom.add(tglbtnConnect);
		
		panelConnectStatus = new GraphLED();
		panelConnectStatus.setMaximumSize(new Dimension(20, 20));
		panelConnectStatus.setPreferredSize(new Dimension(20, 20));
		panelConnectStatus.setMinimumSize(new Dimension(20, 20));
		// The LED starts off and is switched by the CONNECTED event handler.
		panelConnectStatus.setState(false);
		panelConnectStatus.setWidthLED(14);
		panelConnectStatus.setHeightLED(14);
		toolBarBottom.add(panelConnectStatus);
		
		separator_7 = new JSeparator();
		separator_7.setOrientation(SwingConstants.VERTICAL);
		toolBarBottom.add(separator_7);
		
		lblStatus = new JLabel(" Status: ");
		toolBarBottom.add(lblStatus);
		
		lblStreamStatus = new JLabel("Stream Stopped");
		lblStreamStatus.setPreferredSize(new Dimension(100, 16));
		lblStreamStatus.setMinimumSize(new Dimension(100, 16));
		lblStreamStatus.setMaximumSize(new Dimension(100, 16));
		toolBarBottom.add(lblStreamStatus);
		

		// set the initial size of data buffering, based on intial parameters
		voltagePanel.SetMaxXPoints(SelectedMaxDisplayPoints);		// redefine max allowed buffering/display points into the chart library	
		currentPanel.SetMaxXPoints(SelectedMaxDisplayPoints);		// redefine max allowed buffering/display points into the chart library	
		powerPanel.SetMaxXPoints(SelectedMaxDisplayPoints);		// redefine max allowed buffering/display points into the chart library	
		
		voltagePanel.displayMode = displayMode;	// apply the chart display mode to each panel
		currentPanel.displayMode = displayMode;
		powerPanel.displayMode = displayMode;
		
		voltagePanel.clear();						// clear out any old data
		currentPanel.clear();						// clear out any old data
		powerPanel.clear();						// clear out any old data

		// Sizes the frame to its components' preferred sizes, which replaces the earlier setBounds
		// size.
		pack();
        // Setup the PPMEvent listener
		myStream.ppmDataImage.addMyEventListener(new ppmDataImageListener());
	}

	
	
	/**
	 * Maps the normalise combo index to milliseconds. Any other index, such as -1 when nothing is
	 * selected, gives 0, which means off.
	 */
	protected int getcbNormTimeValue() {
		int retVal = 0;
		switch (cbNormTime.getSelectedIndex()) {
		case 0:
			retVal = 0;
			break;
		case 1:
			retVal = 500;
			break;
		case 2:
			retVal = 1000;
			break;
		case 3:
			retVal = 5000;
			break;
		default:
		}
		return retVal;
	}

	/**
	 * The reverse of getcbNormTimeValue. A value with no entry leaves the current selection
	 * unchanged.
	 */
	protected void setcbNormTimeValue(int value) {
		switch (value) {
			case 0:
				cbNormTime.setSelectedIndex(0);
				break;
			case 500:
				cbNormTime.setSelectedIndex(1);
				break;
			case 1000:
				cbNormTime.setSelectedIndex(2);
				break;
			case 5000:
				cbNormTime.setSelectedIndex(3);
				break;
			default:
		}
	}
	
	
	
	/**
	 * Mirrors the hardware connection in the bottom toolbar and locks the PPM list while
	 * connected; all event types other than CONNECTED are ignored. setSelected on the toggle does
	 * not fire its ActionListener, so this cannot start another connect or disconnect.
	 */
	class ppmDataImageListener implements PPMDataImageEventListener {
        public void PPMDataImageEventOccurred(PPMDataImageEvent evt) {

           PPMDataImage image = (PPMDataImage)evt.getSource(); 

           switch(image.dataChanged) {
           
           case CONNECTED:
        	   // update the connect controls to match the hardware state
        	   if(image.isConnected()) {
            	   tglbtnConnect.setText("Disconnect");
            	   tglbtnConnect.setSelected(true);
            	   cbPPMList.setEnabled(false);
            	   panelConnectStatus.setState(true);
        	   }
        	   else {
            	   tglbtnConnect.setText("Connect");
            	   tglbtnConnect.setSelected(false);
            	   cbPPMList.setEnabled(true);
            	   panelConnectStatus.setState(false);
        	   }
        	   break;
           // if nothing to do, break
           default:
        	   break;
           }
          
        }
    }
	
    private boolean runStream() {
    	
    	boolean retVal = false;

    	// Passes the selected serial number and the averaging enum looked up from the combo's
    	// text; the result becomes StreamStart's success test.
    	if (myStream.runStream((String)cbPPMList.getSelectedItem(), EnumPPMAverage.getPPMAverageEnum((String) cbAveraging.getSelectedItem())) == true)
    	{
			retVal = true;		
    	}
    	return retVal;
	}

	
	private void stopStream() {
		myStream.stopStream();
	}
	
	
	public boolean isConnected() {
		return myStream.isConnected();
	}
	
	
    /**
     * A non-empty status is shown as "Stream " plus the text, for example "Stream Running"; an
     * empty string clears the label.
     */
    public void updateStreamStatus( String status) {
    	
    	if (status != "") {
    		lblStreamStatus.setText("Stream " + status);
    	}
    	else {
    		lblStreamStatus.setText("");
    	}
    }
}
