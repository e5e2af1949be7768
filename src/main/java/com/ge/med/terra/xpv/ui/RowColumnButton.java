/*
 * Shows a button that opens an undecorated popup dialog just below itself, containing a grid of
 * cells drawn by a JList, where pressing and dragging picks a rows-by-columns size. On release,
 * the size is handed to an attached RowColCapable. ListDataModel holds two Dimensions, the grid
 * size and the selection, each with width as columns and height as rows. RowColumnListUI reads
 * both to turn points into cell indices and to paint the highlighted block. Every mouse event on
 * the list goes through process, which updates the selection, may grow the grid by one row or
 * column while dragging at its edge, and refreshes the label under the grid.
 */
package com.ge.med.terra.xpv.ui;

import com.ge.med.idc.RowColCapable;
import com.ge.med.ptk.laf.CuiLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ListUI;

/**
 * <p>Title: RowColumnButton</p>
 * <p>Description: This is a generalized component for specifying row by column
 * dimensions</p>
 */

public class RowColumnButton
        extends JButton
{
    /**
     * Stays null until the first click on an enabled button builds it in this_mouseClicked; later
     * clicks reuse the same dialog.
     */
    JDialog popup = null;
    /**
     * Given a ListDataModel in the constructor; every accessor in this class casts the model back
     * to that type.
     */
    JList list = new JList();
    JLabel infoLabel = new JLabel();
    JPanel labelPanel = new JPanel();
    Border labelBorder = BorderFactory.createLineBorder(UIManager.getColor("P9"), 1);

    /**
     * These caps apply only to the growth done while dragging in process; setSelected and
     * setMaximumDimension can still make the grid larger than them.
     */
    int rowsLimit = 8;
    int colsLimit = 8;

    /**
     * process grows the grid only while this is true, so a press and release without movement just
     * selects a cell.
     */
    private boolean drag;  // drag pertains to whether mouse has been dragged since press

    // default policy is to provide 5x4 table and maximum of 8 rows, 8 cols
    public void setLimit(int rows, int cols)
    {
        // Only bounds later growth; a grid that is already larger is not changed here.
        rowsLimit = rows;
        colsLimit = cols;
    }

    /**
     * Returns the model's selection object itself, with width as columns and height as rows, not
     * the size of the grid.
     */
    public Dimension getDimension() {return ((ListDataModel)list.getModel()).getSelected();}
    public void setDimension(Dimension n) {((ListDataModel)list.getModel()).setSelected(n);}
    /**
     * Sets the grid size; the model clips the selection if it no longer fits, for example a 5x4
     * selection becomes 3x4 when the grid is set to 3 columns.
     */
    public void setMaximumDimension(Dimension n) {((ListDataModel)list.getModel()).setDimension(n);}

    Icon icon;
    private RowColCapable rcc;

    /**
     * Builds a grid of 5 columns by 4 rows with a 2 by 2 selection, and sets the tooltip text to
     * match that selection.
     */
    public RowColumnButton()
    {
        RowColumnListUI ui = new RowColumnListUI();
        ListDataModel model = new ListDataModel(new Dimension(5,4));
        // The model constructor starts with the whole grid selected, so this replaces that with
        // the 2 by 2 default.
        model.setSelected(new Dimension(2,2));
        this.setToolTipText("2 x 2");
        list.setModel(model);
        list.setUI(ui);
        list.addMouseMotionListener (new MouseMotionAdapter()
        {
            public void mouseDragged(MouseEvent e)
            {
                // The flag is set before process runs, so this event may already grow the grid.
                drag = true;
                process(e);
            }
        });
        list.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                // Clears the drag state for the new gesture.
                drag = false;
            }
            public void mouseReleased(MouseEvent e)
            {
                // The cell under the release point becomes the final selection before it is passed
                // on as height rows and width columns.
                process(e);
                // The released selection becomes the row/column layout of the target.
                if (rcc != null)
                {
                    rcc.setRowCol(getDimension().height, getDimension().width);
                }
            }
        });
        this.labelPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        this.labelPanel.add(infoLabel);
        try
        {
            // Any exception is printed and construction continues without the icon or click
            // listener.
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Maps the mouse point to a cell, selects the block from the top-left corner to that cell, and
     * while dragging on the last row or column grows the grid by one in that direction, within the
     * limits.
     */
    private void process(MouseEvent e)
    {
        // Ignores events when the button itself is hidden.
        if (!this.isVisible())
        { // the component is still in the UI hierarchy, even though it may not be visible
            return;
        }

        if (list == null)
        {
            return;
        }
        Point p = e.getPoint();
        int index = list.locationToIndex(p);

        // locationToIndex is only within bounds, not beyond, so if no index,
        // we nudge it up or down to the item we are beyond

        if(index == -1) // index == -1 when mouse is outside bounds of list
        {
            if (p.y < 0)
            {
                index = 0;
            }
            else
            {
                index = list.getModel().getSize()-1;
            }
        }

        // getElementAt turns an index into a block size; with 5 columns, index 7 is row 1, column
        // 2, giving Dimension(3, 2), that is 3 columns by 2 rows.
        Dimension selectedDim = (Dimension)((ListDataModel)list.getModel())
                .getElementAt(index);
        Dimension oldSelection = ((ListDataModel)list.getModel()).getSelected();

        // The model is updated only when the block changes, so listeners are not notified on every
        // pixel of a drag within one cell.
        if ((selectedDim.getWidth() != oldSelection.getWidth()) ||
                (selectedDim.getHeight() != oldSelection.getHeight()))
        {
            ((ListDataModel)list.getModel()).setSelected(selectedDim);
        }

        Dimension listDim = ((ListDataModel)list.getModel()).getDimension();
        boolean change = false;
        int width = (int)listDim.getWidth();
        int height = (int)listDim.getHeight();

        // Growth happens only during a drag and only when the selection reaches the grid's last
        // column or last row.
        if (drag && ((width == selectedDim.width) || (height == selectedDim.height)))
        {
            change = true;
        }

        int newWidth = width;

        // Example: on a 5 by 4 grid, dragging to a 5 by 2 block gives 6 by 4; reaching the 5 by 4
        // corner gives 6 by 5.
        if (width == selectedDim.width)
        {
            newWidth = width + 1;
        }
        else
        {
            newWidth = width;
        }

        int newHeight = height;

        if (height == selectedDim.height)
        {
            newHeight = height + 1;
        }
        else
        {
            newHeight = height;
        }

        // The caps are applied to the new size itself, so when change is true a grid already
        // beyond a limit is set back to that limit.
        newWidth = Math.min(newWidth,  colsLimit);
        newHeight = Math.min(newHeight, rowsLimit);
        if (change)
        {
            ((ListDataModel)list.getModel()).setDimension(
                    new Dimension(newWidth, newHeight));
            // The list's preferred size is 20 pixels per cell, so the dialog is repacked to fit
            // the new cell count.
            list.invalidate();
            this.popup.pack();
        }
        // The label is refreshed on every event, even when the grid size stays the same.
        updateLabelText();
        list.repaint();
    }


    private void jbInit() throws Exception
    {
        this.setFocusable(false);
        icon = new RowColIcon();
        this.setIcon(icon);
        // A click is what opens the popup; see this_mouseClicked.
        this.addMouseListener(
                new java.awt.event.MouseAdapter()
                {
                    public void mouseClicked(MouseEvent e)
                    {
                        this_mouseClicked(e);
                    }
                });
    }

    void updateLabelText()
    {
        Dimension d = (Dimension)(((ListDataModel)list.getModel()).getSelected());
        // Shows rows first, then columns; a selection 3 wide and 2 high reads "2x3".
        this.infoLabel.setText((int)d.getHeight()+"x"+(int)d.getWidth());
    }

    /**
     * Does nothing while the button is disabled, which is the case when no RowColCapable is
     * attached.
     */
    public void this_mouseClicked(MouseEvent e)
    {
        if (!this.isEnabled())
        {
            return;
        }
        if (popup == null)
        {
            JComponent c = (JComponent)e.getSource();
            // The cast requires the button's top-level ancestor to be a Frame, such as a JFrame;
            // otherwise it throws ClassCastException.
            popup = new JDialog((Frame)c.getTopLevelAncestor());
            popup.setUndecorated(true);
            JPanel content = new JPanel(new BorderLayout());
            content.add(list);
            content.add(labelPanel, BorderLayout.SOUTH);
            updateLabelText();
            popup.setContentPane(content);
            popup.pack();
            // Places the dialog's top-left corner at the button's bottom-left corner on screen.
            popup.setLocation((int) c.getLocationOnScreen().getX(),
                    (int) c.getLocationOnScreen().getY() + c.getHeight());
            popup.addFocusListener(
                    new FocusListener()
                    {

                        public void focusGained(FocusEvent e)
                        {
                        }
                        // Hides the popup when focus is lost; the dialog itself is kept for the
                        // next click.
                        public void focusLost(FocusEvent e)
                        {
                            if (!(e.getComponent() instanceof RowColumnButton))
                            {
                                popup.setVisible(false);
                            }
                            else if (!e.getComponent().hasFocus())
                            {
                                popup.setVisible(false);
                            }
                        }
                    });
        }
        else
        {
            // On later clicks the dialog is only moved, so it follows the button if the button has
            // moved on screen.
            JComponent c = (JComponent)e.getSource();
            popup.setLocation((int) c.getLocationOnScreen().getX(),
                    (int) c.getLocationOnScreen().getY() + c.getHeight());
        }

        popup.setVisible(true);

    }

    /**
     * A null target disables the button; a non-null one enables it and loads its current layout as
     * the selection, growing the grid if that layout is larger.
     */
    public void setRowColumnCapable(RowColCapable rcc)
    {
        this.rcc = rcc;
        this.setEnabled(rcc != null);
        if (rcc != null)
        {
            ((ListDataModel)this.list.getModel()).setSelected(
                    new Dimension(rcc.getCols(), rcc.getRows()));
        }
    }


    /**
     * When enabled, the tooltip shows the selection as rows then columns, for example "3 x 2";
     * when disabled, it is cleared.
     */
    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        if (b)
        {
            Dimension selectedDim = (Dimension)((ListDataModel)this.list.getModel()).getSelected();
            int width = (int)selectedDim.getWidth();
            int height = (int)selectedDim.getHeight();
            this.setToolTipText(height+" x "+width);
        }
        else
        {
            setToolTipText("");
        }

    }

    //~ Instance variables ---------------------------------------------------------------------------------------------

    static final int SZ = 192;

    //~ Methods --------------------------------------------------------------------------------------------------------

    public static void main(String[] args)
    {
        // Demo: if the look and feel cannot be installed, the error is printed and the frame opens
        // with the current one.
        try
        {
            UIManager.setLookAndFeel(new CuiLookAndFeel());
        }
        catch (UnsupportedLookAndFeelException ex)
        {
            ex.printStackTrace();
        }

        JFrame frame = new JFrame();

        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        JPanel content = new JPanel();
        RowColumnButton rcb = new RowColumnButton();

        // The demo target starts at 3 rows and 2 columns and simply stores whatever the button
        // sets; its other methods do nothing or return fixed values.
        rcb.setRowColumnCapable(
                new RowColCapable()
                {
                    int rows = 3, cols = 2;

                    public int getRows()
                    {
                        return( rows);
                    }

                    public int getCols()
                    {
                        return( cols);
                    }

                    public void setRowCol(int r, int c) { rows = r; cols = c; }
                    public void setRows(int r) { rows = r; }
                    public void setCols(int c) { cols = c; }
                    public com.ge.med.idc.Capable getCapable(String name) { return this; }
                    public boolean isAutoRepaint() { return false; }
                    public void setAutoRepaint(boolean b) {}
                    public void repaint() {}
                    public void addPropertyChangeListener(java.beans.PropertyChangeListener l) {}
                    public void removePropertyChangeListener(java.beans.PropertyChangeListener l) {}
                });

        content.add(rcb);

        frame.setContentPane(content);

        frame.setSize(300, 200);
        frame.setVisible(true);
    }

    //~ Inner Classes --------------------------------------------------------------------------------------------------


    public static class RowColumnListUI
            extends ListUI
    {
        /**
         * Cell size used for the preferred size and for getCellBounds; locationToIndex and paint
         * scale cells to the list's actual size instead.
         */
        static final int CELL_SIZE = 20;

        public static ComponentUI createUI(JComponent c)
        {
            return new RowColumnListUI();
        }

        /**
         * Example: a grid of 5 columns by 4 rows prefers 100 by 80 pixels.
         */
        public java.awt.Dimension getPreferredSize(JComponent c)
        {
            Dimension d = ((ListDataModel)((JList)c).getModel()).getDimension();
            return new Dimension(CELL_SIZE * d.width, CELL_SIZE * d.height);
        }

        /**
         * Uses the larger of the two indices and unscaled 20-pixel cells; with 5 columns, index 7
         * gives Rectangle(40, 20, 20, 20).
         */
        public Rectangle getCellBounds(JList list, int index0, int index1)
        {
            int col, row;
            Dimension d = ((ListDataModel)((JList)list).getModel()).getDimension();
            Dimension c = list.getSize();
            Insets in = list.getInsets();

            int index = Math.max(index0, index1);

            row = index / d.width;
            col = index % d.width;

            return new Rectangle(Math.round(col * CELL_SIZE),
                    Math.round(row * CELL_SIZE),
                    CELL_SIZE,
                    CELL_SIZE);

        }

        public java.awt.Point indexToLocation(JList list, int index)
        {
            return getCellBounds(list, index, index).getLocation();
        }

        /**
         * Divides the space inside the insets evenly among the cells and clamps the result to the
         * grid, so a point outside the list maps to the nearest edge cell; at 100 pixels wide with
         * 5 columns, x = 57 gives column 2.
         */
        public int locationToIndex(JList list, java.awt.Point loc)
        {
            Dimension d = ((ListDataModel)((JList)list).getModel()).getDimension();
            Dimension c = list.getSize();
            Insets in = list.getInsets();

            // compute the size to render a cell's contents
            double[] cellResize =
                    {
                            ((double)c.width - (in.left + in.right)) / (double)d.width,
                            ((double)c.height - (in.top + in.bottom)) / (double)d.height
                    };

            // determine which cell, such that loc.x and loc.y are within
            // its normal size
            int col = Math.max(0, Math.min(d.width - 1, (int)Math.floor((loc.x - in.left) / cellResize[0])));
            int row = Math.max(0, Math.min(d.height - 1, (int)Math.floor((loc.y - in.top) / cellResize[1])));

            return (row * d.width) + col;
        }

        /**
         * Fills each cell with P9 when it lies inside the selected block from the top-left corner,
         * otherwise with P2, and then outlines it with P3.
         */
        public void paint(Graphics g, JComponent c)
        {
            int i, j;
            JList list = (JList)c;

            Dimension dim = ((ListDataModel)list.getModel()).getDimension();
            Dimension sel = ((ListDataModel)list.getModel()).getSelected();
            Dimension cmp = list.getSize();
            Insets in = list.getInsets();

            // determine the size of each cell, based on number of rows and cols
            double[] cellResize =
                    {
                            ((double)cmp.width - (in.left + in.right)) / (double)dim.width,
                            ((double)cmp.height - (in.top + in.bottom)) / (double)dim.height
                    };

            // Rows are the outer loop and columns the inner loop, matching the row-major indices
            // used by the model.
            for (i = 0; i < dim.height; ++i)
            {
                for (j = 0; j < dim.width; ++j)
                {
                    g.setColor(i < sel.height && j < sel.width
                            ? UIManager.getColor("P9")
                            : UIManager.getColor("P2"));

                    // expressed in pure rows x cols, row i and column j, then
                    // scaled by the component's width and height
                    g.fillRect((int)Math.round(j * cellResize[0]),
                            (int)Math.round(i * cellResize[1]),
                            (int)Math.round((j + 1) * cellResize[0]),
                            (int)Math.round((i + 1) * cellResize[1]));

                    g.setColor(UIManager.getColor("P3"));
                    g.drawRect((int)Math.round(j * cellResize[0]),
                            (int)Math.round(i * cellResize[1]),
                            (int)Math.round((j + 1) * cellResize[0]),
                            (int)Math.round((i + 1) * cellResize[1]));
                }
            }
        }
    }

    /**
     * Stores no elements: the size is columns times rows, and each element is computed as a
     * Dimension. The setters keep the selection inside the grid and notify every listener with
     * CONTENTS_CHANGED over the full index range.
     */
    public static class ListDataModel
            implements ListModel
    {
        protected Dimension selected_ = new Dimension(1, 1); // specific cell, row and column
        protected Dimension dimension_ = new Dimension(2, 2); // the number of rows and columns
        protected List listeners_ = new ArrayList();

        /**
         * Both fields are new copies of the argument, so the selection starts as the whole grid
         * and later changes to the argument do not reach the model.
         */
        public ListDataModel(Dimension dimension)
        {
            selected_ = new Dimension(dimension.width, dimension.height);
            dimension_ = new Dimension(dimension.width, dimension.height);
        }

        public ListDataModel()
        {
            this(new Dimension(1, 1));
        }

        public Dimension getSelected()
        {
            return selected_;
        }

        /**
         * Grows the grid to fit the selection; on a 5 by 4 grid, selecting 7 by 2 makes the grid 7
         * by 4.
         */
        public void setSelected(Dimension sel)
        {
            selected_ = new Dimension(sel.width, sel.height);
            if ((selected_.width > dimension_.width) ||
                    (selected_.height > dimension_.height))
            {
                dimension_ = new Dimension(
                        Math.max(selected_.width, dimension_.width),
                        Math.max(selected_.height, dimension_.height));
            }
            fireListDataChanged();
        }

        public Dimension getDimension()
        {
            return dimension_;
        }

        /**
         * Shrinks the selection to fit the grid, each side separately; the grid itself is taken
         * exactly as given.
         */
        public void setDimension(Dimension dim)
        {
            dimension_ = new Dimension(dim.width, dim.height);
            if ((selected_.width > dimension_.width) ||
                    (selected_.height > dimension_.height))
            {
                selected_ = new Dimension(
                        Math.min(selected_.width, dimension_.width),
                        Math.min(selected_.height, dimension_.height));
            }
            fireListDataChanged();
        }

        protected void fireListDataChanged()
        {
            ListDataEvent ev = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize() - 1);
            Iterator iter = listeners_.iterator();

            while (iter.hasNext())
            {
                ((ListDataListener)iter.next()).contentsChanged(ev);
            }
        }

        public int getSize()
        {
            return dimension_.width * dimension_.height;
        }

        public Object getElementAt(int idx)
        {
            // Index to block size in row-major order: with 5 columns, index 12 gives Dimension(3,
            // 3).
            return new Dimension((idx % dimension_.width) + 1, (idx / dimension_.width) + 1);
        }

        public void addListDataListener(ListDataListener l)
        {
            // The listener list accepts duplicates, and a listener added twice is notified twice.
            listeners_.add(l);
        }

        public void removeListDataListener(ListDataListener l)
        {
            listeners_.remove(l);
        }
    }

}
