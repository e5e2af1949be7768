package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * The help page of the media viewer: how the mouse and keys work on the images. It lies in the
 * window's layered pane; the help button of the control area shows and hides it, and its Close
 * button hides it.
 */
public class MediaViewerHelpPage extends JPanel {

	private static final long serialVersionUID = 1L;

	ResourceBundle bundle = CvUtils.getResourceBundle();
	JButton close = new JButton();

	public MediaViewerHelpPage() {
		setLayout(new BorderLayout());
		setName("MediaViewerHelpPage");
		setBorder(BorderFactory.createRaisedBevelBorder());

		JLabel title = new JLabel(bundle.getString("HELP_PAGE_TITLE"), SwingConstants.CENTER);
		title.setOpaque(true);
		add(title, BorderLayout.NORTH);

		JTextArea text = new JTextArea(bundle.getString("HELP_PAGE_TEXT"));
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		add(new JScrollPane(text), BorderLayout.CENTER);

		close.setText(bundle.getString("HELP_PAGE_CLOSE"));
		close.setName(getClass().getName() + ".close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(close);
		add(buttons, BorderLayout.SOUTH);
		setSize(500, 400);
	}
}
