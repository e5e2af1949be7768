package com.ge.med.terra.xpv.ui;

import static org.junit.Assert.*;

import com.ge.med.terra.jami.XpOnPortLayoutManager;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.Test;

public class OnPortLayoutManagerTest {

    /** A narrow port whose east column widened the margins is sized and laid out; north is hidden. */
    @Test(timeout = 30000)
    public void narrowPortWithAnEastControlIsLaidOut() {
        JPanel port = new JPanel(new OnPortLayoutManager());
        JButton east = new JButton(), north = new JButton();
        east.setPreferredSize(new Dimension(100, 400));
        east.setMinimumSize(new Dimension(10, 10));
        port.add(east, OnPortLayoutManager.EAST);
        port.add(north, OnPortLayoutManager.NORTH);
        port.setSize(80, 200);
        port.getPreferredSize();
        port.doLayout();
        assertFalse(north.isVisible());
    }

    /** A row too wide for the port shrinks no item below its minimum size: one item is hidden instead. */
    @Test(timeout = 30000)
    public void shrunkRowKeepsItsItemsAtLeastAtTheirMinimumSize() {
        JPanel port = new JPanel(new XpOnPortLayoutManager());
        JButton[] b = { new JButton(), new JButton(), new JButton() };
        for (JButton button : b) {
            button.setPreferredSize(new Dimension(100, 20));
            button.setMinimumSize(new Dimension(80, 20));
            port.add(button, XpOnPortLayoutManager.SOUTH);
        }
        port.setSize(200, 100);
        port.doLayout();
        assertEquals(90, b[0].getWidth());
        assertFalse(b[2].isVisible());
    }
}
