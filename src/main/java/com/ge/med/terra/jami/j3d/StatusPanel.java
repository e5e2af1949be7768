package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.TaskMonitor;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Holds a message and progress bar. This is designed to have many
 * tasks register in linking it to the application's TaskManager. This
 * will simply map the events to the screen.
 * 
 */
public class StatusPanel extends JPanel
implements 
TaskMonitor 
{

	/** Info about the actively running tasks.  */
	private Map taskMap_ = new HashMap();
	/** Used for displaying messages of running tasks. */
	private JLabel message_ = new JLabel();
	/** Shows the progress of the active task.  */
	private JProgressBar progressBar_ = new JProgressBar();
	/** What task is the progress bar really working on.  */
	private String activeTask_;

	/**
	 * A panel that combines a message and progress information (progress bar).
	 */
	public StatusPanel()
	{
		// The layout is built on the event thread. Every TaskMonitor callback also posts there, so
		// taskMap_ and the widgets are only touched on that thread, and callers may use any
		// thread.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() 
			{
				Box p = Box.createHorizontalBox();
				StatusPanel.this.setLayout(new BorderLayout());
				StatusPanel.this.setBorder(new EmptyBorder(3, 3, 3, 3));
				StatusPanel.this.add(new JSeparator(), BorderLayout.NORTH);
				StatusPanel.this.add(p);
				p.add(message_);
				p.add(Box.createHorizontalGlue());
				// Capping at the preferred size keeps the bar from stretching, and the glue pushes
				// it to the right edge.
				progressBar_.setMaximumSize( progressBar_.getPreferredSize() );
				p.add(progressBar_);
				message_.setVisible(false);
				progressBar_.setVisible(false);

				// Panel height follows the progress bar's preferred height. Both widgets stay
				// hidden until a task begins.
				p.setPreferredSize(progressBar_.getPreferredSize());
			}
		});
	}		

	/**
	 * Lets the monitor know about work being done on the named task.
	 * If units is unknown, use -1.
	 * 
	 * @param taskName name of the task
	 * @param units number of units to process
	 */
	public void taskBegin(final String taskName, final int units)
	{
		SwingUtilities.invokeLater( new Runnable() {
			public void run() 
			{
				// Each entry is {units, progress}. The most recently begun task becomes the one
				// shown, and units of -1 make the bar indeterminate.
				taskMap_.put(taskName,
						new int[] { units, 0});
				message_.setText(taskName);
				progressBar_.setIndeterminate(units == -1);
				if(units != -1) {
					progressBar_.setMaximum(units);
					progressBar_.setValue(0);
				}
				message_.setVisible(true);
				progressBar_.setVisible(true);
	
				activeTask_ = taskName; 
			}});
	}
	
	/**
	 * Lets the monitor know that a task is now finished.
	 * Used to give the monitor the chance to free up any resources.
	 * If the task finishes successfully, progress should be equal to
	 * units. This should not be taken for granted however.
	 * 
	 * @param taskName task name
	 */
	public void taskDone(final String taskName)
	{
		SwingUtilities.invokeLater( new Runnable() {
			public void run() 
			{
				// Remove the entry for this task.
				taskMap_.remove(taskName);
		
				// Now, if there is another active task, show it.
				// Otherwise hide the progress bar and message.
				Iterator it = taskMap_.keySet().iterator();
				// HashMap iteration order decides which remaining task is shown.
				if (it.hasNext()) {
					String nextActive = (String)it.next(); 
					int[] info = (int[])taskMap_.get(nextActive);
					message_.setText(nextActive);
					activeTask_ = nextActive;
					progressBar_.setIndeterminate(info[0] == -1);
					if(info[0] != -1) {
						progressBar_.setMaximum(info[0]);
						progressBar_.setValue(info[1]);
					}
				}
				else {
					progressBar_.setVisible(false);
					message_.setVisible(false);
				}
			}});		
	}
	
	/**
	 * Lets the monitor display progress for the named task.
	 * This might use to a progress bar. The amount of progress
	 * should be from 0 to the number of units.
	 * 
	 * @param taskName task name
	 * @param amount amount
	 */
	public void taskProgress(final String taskName, final int amount)
	{
		SwingUtilities.invokeLater( new Runnable() {
			public void run() 
			{
				int[] info = (int[])taskMap_.get(taskName);
				if (info != null) {
					// Progress is stored even for tasks not shown, so it can be restored when
					// taskDone brings that task forward.
					info[1] = amount;			
				}
		
				// Only the active task drives the bar.
				if (activeTask_.equals(taskName)) {
					progressBar_.setValue(amount);
				}
			}
		});
	}
	
	/**
	 * Lets the monitor know that the named subtask has failed with
	 * the given message and exception.
	 * 
	 * @param taskName task name
	 * @param message other message
	 * @param thrown exception thrown
	 */
	public void taskFailed(String taskName, String message,
		Exception thrown) {}

}
