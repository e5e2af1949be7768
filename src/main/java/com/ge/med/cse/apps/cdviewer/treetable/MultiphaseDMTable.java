package com.ge.med.cse.apps.cdviewer.treetable;

import javax.swing.JTable;

/**
 * The series table of the data selector. A click in the first column of a series with phases
 * opens or closes its phase rows (the model listens to the table's mouse).
 */
public class MultiphaseDMTable extends JTable {

	private static final long serialVersionUID = 1L;

	public MultiphaseDMTable(DMSeriesTableModel model) {
		super(model);
		addMouseListener(model);
		getTableHeader().setReorderingAllowed(false);
	}
}
