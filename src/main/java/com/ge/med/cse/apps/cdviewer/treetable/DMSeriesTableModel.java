package com.ge.med.cse.apps.cdviewer.treetable;

import com.ge.med.cse.apps.cdviewer.MVUtils;
import com.ge.med.cse.cvf.util.CvUtils;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMTag;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Tree table model. This custom implementation uses an interface that deals with
 * nodes. 
 * 
 * NOTE: This implementation does not have real TreeTableNodes (i.e. the phase 
 * rows that show as children to a series node are not actually children 
 * in this model list). This class does not implement a TreeModel.
 *
 */
public class DMSeriesTableModel extends AbstractTableModel implements MouseListener{
	
	/**
	 * Rows in display order: series rows, each followed directly by its children while it is
	 * expanded. JTable row indexes map one to one onto this list.
	 */
	private ArrayList<TableRowObject> shownRowObjects = new ArrayList<TableRowObject>();
	
	public static final String CLOSED_NODE = "+";
	public static final String OPEN_NODE = "-";
	public static final String LEAF_NODE = "|";
	public static final String END_LEAF_NODE = "#";
	
	protected String[] serColNames = {"Series","Description", "Modality"};
	/**
	 * Maps a key from serColNames to the tag read for that column. createColumnTags fills it.
	 */
	HashMap<String, DMTag> columnTags = new HashMap<String, DMTag>();
	ResourceBundle bundle = ResourceBundle.getBundle("com.ge.med.cse.apps.cdviewer.MvResource"); 
	protected String[] serColNamesi18n = {bundle.getString("SERIES_COLUMN_TITLE"),
			 bundle.getString("DESCRIPTION"),
			 bundle.getString("MODALITY")};
	String modality = "CT"; 
	String prevMod = "";
	// creates column headers based on modality
	private void createColumnTags(DMObject examObject){
		// A structure event fires only when the column set changes, that is when entering or
		// leaving DX. Other modality changes keep the same three columns.
		prevMod = modality;
		
		modality = examObject.getValue(8, 0x0060).toString();

		if(modality.equalsIgnoreCase("DX")){
			serColNames = new String[]{"SERIES_COLUMN_TITLE","DX_TYPE", "DX_PROCEDURE"};	
			serColNamesi18n = new String[]{bundle.getString("SERIES_COLUMN_TITLE"), bundle.getString("DX_TYPE"), bundle.getString("DX_PROCEDURE")};
			columnTags.clear();
			columnTags.put("SERIES_COLUMN_TITLE", new DMTag(0x0020, 0x0011));
			columnTags.put("DX_TYPE", new DMTag(0x0008, 0x0068));
			columnTags.put("DX_PROCEDURE", new DMTag(0x0008, 0x103E));
		    if(!prevMod.equalsIgnoreCase(modality)){
				fireTableStructureChanged();
		    }
		}else{
			serColNames = new String[]{"SERIES_COLUMN_TITLE","DESCRIPTION", "MODALITY"};
			serColNamesi18n = new String[]{bundle.getString("SERIES_COLUMN_TITLE"),
					 bundle.getString("DESCRIPTION"),
					 bundle.getString("MODALITY")};
			columnTags.clear();
			columnTags.put("SERIES_COLUMN_TITLE", new DMTag(0x0020, 0x0011));
			columnTags.put("DESCRIPTION", new DMTag(0x0008, 0x103E));
			columnTags.put("MODALITY", new DMTag(0x0008, 0x0060));
			if(prevMod.equalsIgnoreCase("DX")){
				fireTableStructureChanged();
			}
		}
	}

	/**
	 * Default constructor.
	 */
	public DMSeriesTableModel() {
	}
	/**
	 * Creates a TreeTableModel based on the provided exam 
	 * @param examObject the DMAPI Exam object on which to base the table model
	 */
	public DMSeriesTableModel(DMObject examObject) {
		createColumnTags(examObject);
		createTableModel(examObject);
		
	}
	/**
	 * Updates the column tags and rebuilds the rows from the exam.
	 */
	public void setExamDMObject(DMObject examObject) {
		createColumnTags(examObject);
		createTableModel(examObject);
	}
	

	/**
	 * Creates a table model based on the provided exam object. 
	 * Simply collects all Series nodes from this exam, sorts 
	 * them, and then adds them to the shown nodes.
	 * 
	 * @param examObject examObject upon which to base the model
	 */
	private void createTableModel(DMObject examObject) {
		// The list is cleared first, so if sorting throws, the table keeps no rows.
		shownRowObjects.clear();		
		
		DMObject[] se = examObject.getRelated("series");

		try {
			CvUtils.sortSeries(se);
		}catch(Exception e){
			e.printStackTrace();
			fireTableDataChanged();
			return;
		}

		for(int i = 0; i < se.length; i++) {
			TableRowObject rowObject = new SeriesTableRowObject(se[i]);
			shownRowObjects.add(rowObject);
		}
		fireTableDataChanged();
		
	}
	/**
	 * Count of rows in table = shownRowObjects
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		return shownRowObjects.size();
	}

	/**
	 * If column is 0 (first) then it returns a string based on 
	 * if the node it represents hasChild() and if it isExpanded(),
	 * or whether it is a child row. For the other columns it relays
	 * its requests to the node. 
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object retval = "";
		TableRowObject rowObj = shownRowObjects.get(rowIndex);
		if(rowObj == null)
			return retval;
		
		// Column 0 is the tree marker and column 1 the row ID. Columns 2 and 3 read the tags keyed
		// by serColNames[1] and serColNames[2].
		switch(columnIndex) {
			case 0:
				if(rowObj.hasChild())
					retval = (rowObj.isExpanded() ? OPEN_NODE : CLOSED_NODE);
				else if(rowObj.isChild()){
					// A child ends the branch when it is the last row or the next row is not a
					// child. A child followed by another child gets LEAF_NODE.
					retval = END_LEAF_NODE;
					if(rowIndex != shownRowObjects.size()-1){
						if(shownRowObjects.get(rowIndex+1).isChild()){ //if next row is also child row
							retval = LEAF_NODE;
						}
					}
				}
			break;
			case 1:
				retval = unmaskNull(rowObj.getID());
			break;
			case 2:
				//Child rows of a presentation series take their
				//description from a different dicom tag.
				if(MVUtils.isPRSeries(rowObj.getDMObject()) && rowObj.isChild()){
					retval = unmaskNull(rowObj.getDMObject().getValue(0x0070, 0x0080));
				}else{
					retval = unmaskNull(rowObj.getValue(columnTags.get(serColNames[columnIndex-1])));
				}
				break;
			case 3:
                retval = unmaskNull(rowObj.getValue(columnTags.get(serColNames[columnIndex-1])));

			break;
		}
		return retval;
	}

	/**
	 * Column count is the number of column names plus the tree column.
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		// With three names this gives four columns, matching cases 0 to 3 in getValueAt.
		return (serColNames.length + 1);
	}

	/**
	 * Overrides javax.swing.table.AbstractTableModel
	 * it gets the column name for column i
	 **/
	@Override
	public String getColumnName(int column) {
		return (column == 0? " " : serColNamesi18n[column-1]);
	}

	/**
	 * Overrides javax.swing.table.AbstractTableModel
	 * All columns return class String.
	 **/
	@Override
	public Class getColumnClass(int column) {
		return String.class;
	}
	
	private Object unmaskNull(Object toUnmask) {
		// Non-null values must be Strings, or the cast throws ClassCastException.
		return (toUnmask == null ? "" : (String)toUnmask);
	}

	@Override
	public void mouseClicked(MouseEvent e) {		
	}

	@Override
	public void mouseEntered(MouseEvent e) {		
	}

	@Override
	public void mouseExited(MouseEvent e) {		
	}

	@Override
	public void mousePressed(MouseEvent e) {		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		try{
			// Only a left-button release on a JTable toggles a node. Exceptions are printed and
			// not passed on.
			if(e != null && e.getSource() instanceof JTable && SwingUtilities.isLeftMouseButton(e)){
				showTableTree(e);
			}
		}catch(Exception ex){ 
			ex.printStackTrace();
		}
	}
	
	private void showTableTree(MouseEvent e) {
		if(e == null)
			return;
		//Get column and row events
		Point p = new Point(e.getX(), e.getY());
		JTable table = (JTable)e.getSource();
		int col = table.columnAtPoint(p);
		int row = table.rowAtPoint(p);

		// A point outside every column counts as the tree column. A point below the last row acts
		// on the last row.
		if(col < 0){
			col = 0;
		}

		if(row < 0){
			row = 0;
		}else if(row >= shownRowObjects.size()){
			row = shownRowObjects.size()-1; // last row
		}

		TableRowObject rowObject = (TableRowObject)shownRowObjects.get(row);
		if(col == 0 && rowObject.hasChild()) {

			Vector<TableRowObject> children = rowObject.getChildren();
			if(children != null) {
				// The state is read before toggleExpanded, so the branch matches what is currently
				// shown.
				if(rowObject.isExpanded()){
					removeFromTable(row, children);
				}else {
					addToTable(row, children);
				}
				rowObject.toggleExpanded();
			}
		}		
	}
	
	private void addToTable(int index, Vector<TableRowObject> children) {
		// Children go right after the parent. Example: a parent at row 2 with 3 children fills
		// rows 3 to 5.
		shownRowObjects.addAll(index+1, children);
		fireTableRowsInserted(index+1, (index + children.size()));
	}

	private void removeFromTable(int index, Vector<TableRowObject> children) {
		// removeAll drops every element equal to a child, while the event assumes the children sat
		// directly after the parent. The series caches its children, so these are the same
		// instances addToTable inserted.
		shownRowObjects.removeAll(children);	
		fireTableRowsDeleted(index+1, (index + children.size()));	
	}
	
	/**
	 * The index is into the shown rows, including expanded child rows.
	 */
	public TableRowObject getTableRowObjectAt(int row) {
		return shownRowObjects.get(row);
	}
}
