package com.ge.med.terra.xpv.ui;

import static org.junit.Assert.*;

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
}
