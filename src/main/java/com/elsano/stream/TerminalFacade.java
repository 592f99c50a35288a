package com.elsano.stream;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The command terminal window: a typed command goes to the connected PPM and the command and its
 * reply lines are shown. Closing the window only hides it.
 */
public class TerminalFacade extends JFrame {

	private static final long serialVersionUID = 1L;

	private Stream myStream;
	private JTextArea txtOutput;
	private JTextField txtCommand;

	public TerminalFacade(final Stream objStream, String lookAndFeel) {
		myStream = objStream;

		setIconImages(myStream.icons);
		setTitle(AppVersion.getQualifiedAppVersion() + " Terminal");
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setPreferredSize(new Dimension(480, 320));

		txtOutput = new JTextArea();
		txtOutput.setEditable(false);
		txtOutput.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		getContentPane().add(new JScrollPane(txtOutput), BorderLayout.CENTER);

		txtCommand = new JTextField();
		txtCommand.setToolTipText("Type a Command and Press Enter");
		txtCommand.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendCommand(txtCommand.getText().trim());
				txtCommand.setText("");
			}
		});
		getContentPane().add(txtCommand, BorderLayout.SOUTH);

		pack();
	}

	/**
	 * Sends the command to the connected PPM and shows it with the reply, or says that no PPM is
	 * connected.
	 */
	private void sendCommand(String command) {
		if (command.isEmpty()) {
			return;
		}
		if ((myStream.thisPPM != null) && myStream.ppmDataImage.isConnected()) {
			txtOutput.append(">" + command + myStream.thisPPM.ExecuteCommand(command) + "\n");
		}
		else {
			txtOutput.append(">" + command + "\nNo PPM connected\n");
		}
		txtOutput.setCaretPosition(txtOutput.getDocument().getLength());
	}
}
