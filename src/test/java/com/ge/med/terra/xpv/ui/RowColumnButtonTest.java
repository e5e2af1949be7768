/*
 * Tests RowColumnButton in two ways, linked to a real CvSeriesDisplayer and with its bare grid.
 * The first test writes an 8x8 CT series of 6 slices into a temporary folder and shows the
 * displayer through CvTestViewer. On the event thread it then links the button to the displayer
 * and drives the grid's mouse listeners with a synthetic release. The second test does the same
 * with a button that is not linked. All windows are disposed after each test.
 */
package com.ge.med.terra.xpv.ui;

import static org.junit.Assert.*;

import com.ge.med.cse.cvf.base.CvSeriesDisplayer;
import com.ge.med.terra.jami.XpMedicalImage;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.CvTestViewer;

public class RowColumnButtonTest {

    /**
     * JUnit gives each test a fresh folder for the series files and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void dispose() throws Exception {
        CvTestViewer.disposeWindows();
    }

    /** The button shows the displayer's rows x columns, and a cell picked in its grid lays the displayer out. */
    @Test(timeout = 30000)
    public void pickedCellSetsRowsAndColumnsOfTheDisplayer() throws Exception {
        final XpMedicalImage[] images = CvTestViewer.loadSeries(tmp.newFolder(), "CT", 8, 8, 6);
        final CvSeriesDisplayer sd = new CvSeriesDisplayer();
        CvTestViewer.show(sd);
        // The Swing work runs on the event thread, and a failed assertion in the task comes back
        // as an exception from onEdt, so the test fails.
        CvTestViewer.onEdt(new Callable<Object>() {
            public Object call() {
                sd.setImages(images);
                sd.setRowCol(1, 2);
                RowColumnButton rcb = new RowColumnButton();
                rcb.setRowColumnCapable(sd);
                assertTrue(rcb.isEnabled());
                // The dimension is width = columns and height = rows, so setRowCol(1, 2) reads
                // back as 2 wide and 1 high.
                assertEquals(2, rcb.getDimension().width);
                assertEquals(1, rcb.getDimension().height);

                // the 5x4 grid of 20-pixel cells: (50,30) is column 3 of row 2
                rcb.list.setSize(100, 80);
                // The listeners are called directly, not through the event queue, so they run at
                // once on this thread; the cell picked becomes the displayer's rows and columns.
                MouseEvent release = new MouseEvent(rcb.list, MouseEvent.MOUSE_RELEASED,
                        System.currentTimeMillis(), 0, 50, 30, 1, false, MouseEvent.BUTTON1);
                for (MouseListener l : rcb.list.getMouseListeners())
                    l.mouseReleased(release);
                assertEquals(2, sd.getRows());
                assertEquals(3, sd.getCols());
                return null;
            }
        });
    }

    /** A release right of the grid picks the last column of that row, not a cell of the next row. */
    @Test(timeout = 30000)
    public void releaseBeyondTheRightEdgePicksTheLastColumn() throws Exception {
        CvTestViewer.onEdt(new Callable<Object>() {
            public Object call() {
                RowColumnButton rcb = new RowColumnButton();
                rcb.list.setSize(100, 80);
                MouseEvent release = new MouseEvent(rcb.list, MouseEvent.MOUSE_RELEASED,
                        System.currentTimeMillis(), 0, 120, 30, 1, false, MouseEvent.BUTTON1);
                for (MouseListener l : rcb.list.getMouseListeners())
                    l.mouseReleased(release);
                assertEquals(new Dimension(5, 2), rcb.getDimension());
                return null;
            }
        });
    }
}
