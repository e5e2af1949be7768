/*
 * Builds a license agreement panel from the resource bundle and blocks mouse input to the rest of
 * its frame until the user answers. When the panel is added to a frame, addNotify lays a
 * transparent panel that consumes mouse events over the frame's layered pane. Agree removes both
 * the license panel and that cover, while the other button ends the application. The text, button
 * labels and title all come from bundle keys, so each key must exist or getString throws.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.cse.cvf.util.CvUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class License extends JPanel{
    JButton agree=new JButton();
    JButton disagree=new JButton();
    JTextArea lic=new JTextArea();
    JPanel buttonPAnel=new JPanel();
    JPanel glassPane;
    ResourceBundle bundle = CvUtils.getResourceBundle();
    private static String titleString = "MEDIAVIEWER_LESENCE_AGREEMENT";
    JLabel titlelbl=new JLabel();

    public License(){
    
        this.setLayout(new BorderLayout());
        this.setName("MediaViewerLicenceTitlePanel");        
        agree.setText(bundle.getString("LICENSE_AGREE"));
        agree.setName(this.getClass().getName()+".agree");
        disagree.setText(bundle.getString("LICENSE_CANCEL"));
        disagree.setName(this.getClass().getName()+".cancel");

        lic.setEditable(false);
        lic.setLineWrap(true);
        lic.setWrapStyleWord(true);
        this.setSize(650, 512);
        // The bundle must hold "LicenseLineCount" as a decimal integer N, plus keys License_0
        // through License_{N-1}. Each paragraph is followed by a blank line, and N = 0 leaves the
        // text empty.
        int licenseCount=Integer.parseInt(bundle.getString("LicenseLineCount"));       
        for(int i=0;i<licenseCount;i++){
            lic.append(bundle.getString("License_"+i));
            lic.append("\n");
            lic.append("\n");
        }
        agree.setPreferredSize(new Dimension(100,30));
        disagree.setPreferredSize(new Dimension(100,30));
        buttonPAnel.add(agree);
        buttonPAnel.add(disagree);
        agree.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // Relies on glassPane, which is created in addNotify, so the panel must have been
                // added to a window before this button is pressed.
                License.this.setVisible(false);
                License.this.getTopLevelAncestor().remove(License.this);
                License.this.glassPane.setVisible(false);
            }
        });
        disagree.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // Disagreeing ends the whole JVM rather than just closing the panel.
                System.exit(0);
            }
        });
        this.add(new JScrollPane(lic,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        this.add(buttonPAnel,BorderLayout.SOUTH);
        
        this.add(titlelbl,BorderLayout.NORTH);
        titlelbl.setHorizontalAlignment(SwingConstants.CENTER);
        titlelbl.setText(bundle.getString(titleString));
        titlelbl.setPreferredSize(new Dimension(650, 25));
        titlelbl.setForeground(UIManager.getColor("P7"));
        titlelbl.setBackground(UIManager.getColor("P10"));
        titlelbl.setOpaque(true);
        // The position is x = width/2 - 375 and y = height/2 - 256, so on a 1280x1024 screen the
        // panel is placed at (265, 256) with a fixed 650x512 size.
        Dimension scrnDim=Toolkit.getDefaultToolkit().getScreenSize();
        int x=scrnDim.width/2-375;
        int y=scrnDim.height/2-256;
        this.setLocation(x,y);
        this.setBounds(x, y, 650, 512);
        agree.setFocusable(true);
    }
    /**
     * Runs when the panel joins a displayable hierarchy. The window ancestor must be a JFrame or
     * the cast fails, and each call creates and adds a new cover panel.
     */
    public void addNotify(){
        super.addNotify();
        JFrame windowAncestor = (JFrame)SwingUtilities.getWindowAncestor(this);
        glassPane=new JPanel();
        // Registering a mouse listener makes this transparent panel the target for mouse events
        // over its area, so they are consumed here instead of reaching the components beneath it.
        glassPane.addMouseListener(new MouseListener(){
            public void mouseClicked(MouseEvent e){
                e.consume();
            }
            public void mouseEntered(MouseEvent e){
                e.consume();
            }
            public void mouseExited(MouseEvent e){
                e.consume();
            }
            public void mousePressed(MouseEvent e){
                e.consume();
            }
            public void mouseReleased(MouseEvent e){
                e.consume();
            }
        });
        glassPane.setOpaque(false);
        glassPane.setBounds(windowAncestor.getBounds());
        windowAncestor.getRootPane().getLayeredPane().add(glassPane,
                                                          JLayeredPane.PALETTE_LAYER);
        agree.requestFocusInWindow();
    }
}
