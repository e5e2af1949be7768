package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.apps.cdviewer.treetable.DMSeriesTableModel;
import com.ge.med.cse.apps.cdviewer.treetable.MultiphaseDMTable;
import com.ge.med.cse.apps.cdviewer.treetable.TableRowObject;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.xpv.ui.TitlePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This UI allows the user to select the data object for : <br>
 * 1. Archive <br>
 * 2. Selected Exam <br>
 * 3. Series <br>
 */
public class DataSelector extends JPanel {
	
	protected DMSession archiveSess; 

	protected Set changeListen;

	protected DataSelectorUI view;

	public static final String SERIES_TABLE = "Series";

	public static final String EXAM_TABLE = "Exam";

	public DMSession getArchiveSess() {
		return archiveSess;
	}

	/**
	 * Instance of the native language bundle.
	 */
	ResourceBundle bundle = CvUtils.getResourceBundle();

/**
* Constructor for the DataSelector.
*/
    //First of the DB will be loaded than the UI will be initialized in the constructor itself
	public DataSelector() { 
        
		setBorder(BorderFactory.createEmptyBorder());
		setLayout(new BorderLayout());   
		changeListen = new HashSet();

		// Both come from JVM system properties; the defaults are an "archive" repository in the
		// working directory.
		String typeOfRep = System.getProperty("REPOSITORY_TYPE", "archive");
		String repPAth = System.getProperty("REPOSITORY_PATH", System.getProperty("user.dir", "."));
		String[] args = new String[] { typeOfRep, repPAth };
  
		try{
			//Loading the DB
			archiveSess = new DMSession(args);
			
			// Called for its effect only; the result is discarded. If any step throws, the dialog
			// is shown and construction continues, with archiveSess left null if the session
			// itself failed.
			archiveSess.getRelated( "series" );
			modality = System.getProperty("MODALITY");
		}
		catch(Exception  e ){
			e.printStackTrace();
			Object[] options = {"OK"};
			JOptionPane.showOptionDialog(null, bundle.getString("ERROR_FAILED_TO_LOAD"), bundle.getString("MEDIA_VIEWER_TITLE"), 
					JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
		}
		
		//initializing the UI
		view = new DataSelectorUI();
		
		setPreferredSize(new Dimension(250,250));
		add(view); 

		//sets the command that will be invoked during JVM termination.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable(){
			
			public void run() {
				
			}
		}));  

	}
	/**
	 * Field initialisers run before the constructor body, so the value read there replaces this
	 * one. That value is null when MODALITY is unset.
	 */
	public String modality="";

	/**
	 * This method is used to load the data into UI after initializing it
	 * in the constructor
	 */
	public void loadData(){

		view.loadData();   
	}

	/**
	 * sets the Exam selection
	 * @param i
	 */ 
	public void setSelection(int i) { 
		// Throws IllegalArgumentException when i is outside the table's rows.
		view.examTable.setRowSelectionInterval(i, i);   

	}
	/**
	* sets the Series selection
	*/
	public void setSeriesSelection( int i ) {
		view.seriesTable.setRowSelectionInterval( i, i );   
	}		   

	/**
	 * Sets the Preffered column width for the given JTable
	 * @param table
	 */
	void setPrefferedWidthForColumn(JTable table) {
		int noofCols = table.getColumnCount();
		// Width is the widest rendered cell plus 20 pixels. Header text is not measured, so a
		// column with no rows gets 20.
		for (int i = noofCols - 1; i >= 0; i--) {
	
			TableColumn colForWidthSet = table.getColumnModel().getColumn(i);

			TableCellRenderer renderer = null;
			Component comp = null;
			int widthToSet = 0;

           //gets the appropriate length of prefferedwidth
			for (int row = 0; row < table.getRowCount(); row++) {
				renderer = table.getCellRenderer(row, i);
				comp = renderer
						.getTableCellRendererComponent(table, table
								.getValueAt(row, i), false, false, row, i);
				if (comp.getPreferredSize().width > widthToSet)
					widthToSet = comp.getPreferredSize().width;
			}
			colForWidthSet.setPreferredWidth(widthToSet+20);
        }
	}

	/**
	* Adds a ChangeListener
	* @param listener
	*/
	public void addSelectionChangeListener(ChangeListener listener) {
		changeListen.add(listener);

	}

	/**
	* Removes a ChangeListener
	* @param listener
	*/
	public void removeSelectionChangeListener(ChangeListener listener) {
		changeListen.remove(listener);
	}

	/**
	 * Callback method to update UI
	 * @param source
	 */
	protected synchronized void fireChange(DMObject[] source) {
		// Copied to an array so listeners can add or remove themselves while being notified. A
		// listener that throws does not stop the rest; set order is unspecified.
		ChangeListener[] toFire = (ChangeListener[])changeListen.toArray(new ChangeListener[changeListen.size()]);
		ChangeEvent event = new ChangeEvent(source); 
		for (int i = 0; i < toFire.length; i++) { 
		try{
			toFire[i].stateChanged(event);      
		}catch(Exception e){e.printStackTrace();} 
		}     
	}

/**
 * Class to construct the user interface and handle the
 * Actions.
 */
	class DataSelectorUI extends TitlePanel {
		  //table for holding the Exam details
		  JTable examTable;
		//table for holding the Series details
		  JTable seriesTable;
		  ExamTableModel examTableModel;
		  DMSeriesTableModel seriesTableModel = new DMSeriesTableModel();
		  
		//Instantiating the constructor 
		  public DataSelectorUI() { 
				setTitle(bundle.getString("DATASELECTOR"));
				initUI(); 
		  }
/**
* Loading the data into the examTableModel,SeriesTablemodel-
*/
		  void loadData() {
					// Exams from every patient are gathered, sorted, then inserted one row each in
					// sorted order. Without a session there are none.
					DMObject[] patients = archiveSess == null ? new DMObject[0] : archiveSess.getRelated( "patient" );  
					List examcontainer = new Vector();
					for (int i = 0; i < patients.length; i++) 
						examcontainer.addAll(Arrays.asList
							(patients[i].getRelated("study")));
					DMObject[] exams = (DMObject[])examcontainer.toArray(new DMObject[examcontainer.size()]); 
					CvUtils.sortExam(exams); 
					for (int i = 0; i < exams.length; i++) {
						examTableModel.setValueAt(exams[i], i, 0); 
					} 
					// With no exams, no first exam is shown in the series table.
					DMObject firstExam = content.isEmpty() ? null : getValueforExam(0);						  
					if (firstExam != null) 
						seriesTableModel.setExamDMObject(firstExam);  
					
					//loading the columns after loading the data in seriestable
					seriesTable.getTableHeader().getColumnModel().getColumn((int) 0).setPreferredWidth( 20);
					seriesTable.getTableHeader().getColumnModel().getColumn((int) 0).setResizable(false); 
					seriesTable.repaint(); 
					
					//listener for the table. 
					examTable.getSelectionModel().addListSelectionListener(
						new ListSelectionListener() { 
							public void valueChanged(ListSelectionEvent e) {
							  // Skips intermediate events while the selection is still being
							  // dragged.
							  if (e.getValueIsAdjusting())
								return;
							  DMObject exam = getValueforExam(examTable.getSelectedRow());
							  if (exam != null) {
								// Uses the first study related to the selected exam, so that query
								// must return at least one.
								DMObject[] exams = exam.getRelated("study");
								seriesTableModel.setExamDMObject(exams[0]);  
								seriesTable.updateUI();
								revalidate();
								repaint();  
								// Column 0 settings are reapplied after the model change, queued
								// behind the pending UI work.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										seriesTable.getTableHeader().getColumnModel().getColumn( (int) 0).setPreferredWidth(
											20); 
										  seriesTable.getTableHeader().getColumnModel().getColumn( (int) 0).setResizable( false);
									} 
								});
							} 
							}
						});
 
					//to avoid any reordering
					examTable.getTableHeader().setReorderingAllowed(false);

		  }
		 
		  //UI initialization
		  private void initUI() {
					setLayout(new BorderLayout());
					examTable = new JTable(examTableModel = new ExamTableModel());
					examTable.setName("MVDataSelectorExamTable");  
					JScrollPane scroll = new JScrollPane(examTable);
					add(scroll, BorderLayout.NORTH);
					examTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
					examTable.setPreferredScrollableViewportSize(new Dimension(400, 150));
					
					seriesTable = new MultiphaseDMTable(seriesTableModel); 
					seriesTable.setName("DataSelectorSeriesTable"); 
					scroll = new JScrollPane(seriesTable);
					add(scroll, BorderLayout.CENTER);
					seriesTable.getSelectionModel().addListSelectionListener(
						new ListSelectionListener() {
						  public void valueChanged(ListSelectionEvent e) {
							final ListSelectionEvent event = new ListSelectionEvent(e.getSource(),e.getFirstIndex(),e.getLastIndex(),e.getValueIsAdjusting());
							if (event.getValueIsAdjusting())
							  return;
							// Selected rows are read on the event thread; the worker thread only
							// uses this copy.
							final int[] rows = seriesTable.getSelectedRows();
							(new Thread() {
								public void run() {
									List<DMObject> list = new ArrayList<DMObject>();
									for (int i = 0; i < rows.length; i++) {
									  TableRowObject rowObject = seriesTableModel.getTableRowObjectAt(rows[i]);
									  // Only leaf rows count: child rows, or parents with no
									  // children. A parent with children is skipped.
									  if (rowObject.isChild() || 
										  !rowObject.hasChild())
										list.add(rowObject.getDMObject());
									}
									if( list.size() == 0 ) return;
									
									// At most the first two selected objects are passed on;
									// further selections are dropped.
									final DMObject[] picked;
									if( list.size() > 1 ){
				                        picked = new DMObject[]{list.get(0),list.get(1)};
									}else{
				                        picked = new DMObject[]{list.get(0)};
									}
									if (picked == null) {
									  return;
									}else{
									   // Listeners are notified on the Swing event thread with
									   // this thread's own selection.
									   SwingUtilities.invokeLater(new Runnable(){
											public void run(){
												DataSelector.this.fireChange(picked); 
											} 
										});
									}
										
								}
							}).start();
						  }
						}); 
		  }
		  
		  private Vector content = new Vector();
		  private Vector seriesContent = new Vector();
		  /**
		   * DICOM group and element numbers of the attributes shown in the exam and series
		   * columns.
		   */
		  private DMTag EXAM_NO = new DMTag(0x20, 0x10);
		  private DMTag EXAM_DESCRIPTION = new DMTag(0x08, 0x1030);
		  private DMTag SERIES_NO = new DMTag(0x20, 0x11);
		  private DMTag SERIES_DESCRIPTION = new DMTag(0x08, 0x103e);
		 
		  private Object unmaskNull(Object toUnmask) {
		    // A non-null value must be a String, or the cast throws ClassCastException.
		    return (toUnmask == null) ? "" : (String) toUnmask;
		  }

		  DMObject[] toNotify = null;
		  
		    public DMObject getValueforExam(int row) {
			// getSelectedRow returns -1 when nothing is selected, which maps to null.
			if (row < 0)
			  return null;
			return (DMObject) content.get(row);
		}
		    public DMObject[] getValueforSeries(int[] rows) {
		    	if (rows.length < 0)
		    	  return null;
		    	DMObject[] toret = new DMObject[rows.length];
		    	for (int i = 0; i < rows.length; i++) {
			      toret[i] = (DMObject) seriesContent.get(rows[i]); 
			    } 
		    	return toret;
		    }  
		    
			/**
			 * The table model for the exam table. Contains two columns: exam number and description
			 */
			
	   int selectionCount = 0;
	class ExamTableModel extends AbstractTableModel {
		   private String[] examColNames = {
				 bundle.getString("EXAM_COLUMN_TITLE"),
				 bundle.getString("DESCRIPTION")
			 };

			 public ExamTableModel() {
				 
			 }

			 /**
			  * Returns false
			  */
			 public boolean isCellEditable(int row, int column) {
			   return false;
			 }

			 public Class getColumnClass(int columnIndex) {
			   return String.class;
			 }

			 /**
			  * Returns the objects for column and row, an empty string if the table is empty
			  */
	    public Object getValueAt(int row, int column) {
		  if (getRowCount() == 0)
			 return "";
		  DMObject dmo = (DMObject) content.get( row );
		  switch (column) {
			case 0:
			  return DataSelectorUI.this.unmaskNull(dmo.getValue(EXAM_NO));
			case 1:
			  return DataSelectorUI.this.unmaskNull(dmo.getValue(EXAM_DESCRIPTION));
			default:
			  return "";
		 }
	   }
	     /**
		   * Returns number of colmns
		   */
	   public int getColumnCount() {
			   return 2;
	    }
	    /**
		   * Return the column names
		   */
   public String getColumnName(int column) {
		   // Only column 0 or 1 is valid.
		   return examColNames[column];
	}
		 /**
		  * Returns the row count.
		  */
		 public int getRowCount() {
			   return content.size();
		 }
		 /**
		  * Fill the contents of the table
		  */
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
			   // Null with row -1 clears the table. Any other call inserts at rowIndex and shifts
			   // later rows down, so it never replaces a row.
			   if ((value == null) &&
				 (rowIndex == -1)) {
				 content.clear();
				 fireTableDataChanged();
			  }else {
				 // rowIndex must be between 0 and the current size, or Vector.add throws.
				 content.add(rowIndex, value); 
				 fireTableRowsInserted(rowIndex, rowIndex);
			   }
      }   
	}
 
  };   
  
}
