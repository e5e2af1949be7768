package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Watches that the disk at REPOSITORY_PATH is still there. Once it is gone, this panel covers the
 * window with the MEDIA_REMOVED message and takes the mouse input, since the images can no
 * longer be read.
 */
public class MediaRemovalDetector extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	/** milliseconds between two looks at the disk */
	private static final int CHECK_PERIOD = 1000;

	ResourceBundle bundle = CvUtils.getResourceBundle();
	File media = new File(System.getProperty("REPOSITORY_PATH", System.getProperty("user.dir", ".")));
	Timer timer = new Timer(CHECK_PERIOD, this);
	boolean removed = false;

	public MediaRemovalDetector() {
		setLayout(new BorderLayout());
		setName("MediaRemovalDetector");
		setBackground(new Color(0, 0, 0, 160));
		setOpaque(true);
		JLabel message = new JLabel(bundle.getString("MEDIA_REMOVED"), SwingConstants.CENTER);
		message.setName("MediaRemovedMessage");
		message.setForeground(Color.RED);
		message.setFont(message.getFont().deriveFont(Font.BOLD, 24f));
		add(message, BorderLayout.CENTER);
		// takes the mouse input away from the window beneath
		addMouseListener(new MouseAdapter() {
		});
		setVisible(false);
	}

	public void addNotify() {
		super.addNotify();
		timer.start();
	}

	public void removeNotify() {
		timer.stop();
		super.removeNotify();
	}

	public void actionPerformed(ActionEvent e) {
		if (!removed && !media.exists()) {
			removed = true;
			timer.stop();
			System.err.println("Media " + media + " removed");
			if (getParent() != null) {
				setBounds(0, 0, getParent().getWidth(), getParent().getHeight());
			}
			setVisible(true);
		}
	}
}
