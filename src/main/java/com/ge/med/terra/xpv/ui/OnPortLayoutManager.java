/*
 * Lays out controls in four edge groups of a container. North and South rows are centred
 * horizontally and East and West columns are centred vertically, with every control in a group
 * given the group's average preferred size. When a group does not fit, its sizes shrink in
 * proportion, or trailing controls are hidden at zero size. Controls are registered by direction
 * name through addLayoutComponent, and the side columns are laid out before the rows.
 */
package com.ge.med.terra.xpv.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

public class OnPortLayoutManager implements LayoutManager {

    public static final String SOUTH = "South";
    public static final String NORTH = "North";
    public static final String EAST  = "East";
    public static final String WEST  = "West";

    private String[] dir = new String[]{
        NORTH,SOUTH,EAST,WEST
    };

    /**
     * One array per direction, indexed like dir (0 North, 1 South, 2 East, 3 West); the order of
     * addition is the order on screen.
     */
    Component[][] ctl = new Component[4][0];

    /**
     * Side margin for the North and South rows. The column pass sets it to a column's width plus
     * edgePad when that column shrinks, and the value stays for later layouts.
     */
    int HedgePad = 5;
    int edgePad = 5;
    int pad = 10;


    public OnPortLayoutManager() {
    }

  /**
   * Appends comp to the matching direction's array by copying it into one a slot longer. Unknown
   * or null names are ignored, and adding a component twice lists it twice.
   */
  public void addLayoutComponent(String name, Component comp) {
    for(int i = 0; i < ctl.length; i++){
        if(dir[i].equals(name)){
            int len = ctl[i].length;
            Component[] newComp = new Component[len + 1];
            System.arraycopy(ctl[i],0,newComp,0,len);
            ctl[i] = newComp;
            ctl[i][len] = comp;
        }
    }

  }

  /**
   * Shifts later entries left over the first match in each direction, then drops the last slot.
   */
  public void removeLayoutComponent(Component comp) {
      for(int i = 0; i < ctl.length; i++){
          for(int c = 0; c < ctl[i].length; c++){
            if(comp == ctl[i][c]){
                for(int l = 0; l < ctl[i].length - 1; l++){
                    if(l >= c ) ctl[i][l] = ctl[i][l+1];
                }
                int len = ctl[i].length;
                Component[] newComp = new Component[len - 1];
                System.arraycopy(ctl[i],0,newComp,0,len -1);
                ctl[i] = newComp;
                break;
            }
          }
      }
  }

  /**
   * Uses the minimum size when one is set, otherwise the container's current size.
   */
  public Dimension preferredLayoutSize(Container parent) {      
      return parent.isMinimumSizeSet() ? parent.getMinimumSize() : parent.getSize();
  }


  public Dimension minimumLayoutSize(Container parent) {
      return parent.isMinimumSizeSet() ? parent.getMinimumSize() : new Dimension(0, 0);
  }

  public void layoutContainer(Container parent) {

      // layout vertical controls first, then horizontal ones

      for(int dr = 3; dr >=0; dr--){

          int count = 0;

          Dimension winsize = null;

          Dimension parentSize = parent.getSize();

          boolean found = false;
          count = ctl[dr].length;

          if(dr < 2) {
              // horizontal

              while(!found){
                  winsize = getAvgPerferedSize(ctl[dr]);

                  // Fit check: 3 controls 140 wide need 5*2 + 150*3 - 10 = 450 pixels. In a
                  // 400-pixel parent, Allowed becomes (400 - 10 + 10)/3 - 10 = 123, and the height
                  // of 80 scales to 123*80/140 = 70. If the widest minimum width is not below 123,
                  // count drops by one and the check repeats, ending at count 0 at the latest.
                  if(count > 0 && parentSize.width < HedgePad * 2 +
                  (pad + winsize.width) * count - pad){
                      int Allowed = (parentSize.width - (HedgePad * 2)) + pad;
                    // get allowed for current count;
                    Allowed /= count;
                    Allowed -= pad;
                    Dimension minSize = getMaxMinSize(ctl[dr]);
                    if(minSize.width < Allowed){
                        winsize.height = (Allowed*winsize.height)
                                            /winsize.width;
                        winsize.width = Allowed;
                        found = true;
                    }
                  }
                  else {
                      found = true;
                  }

                  if(!found) count-- ;
              }
          }
          else {
              winsize = getAvgPerferedSize(ctl[dr]);
              // Same check on heights, but here count is reduced at most once.
              if(parentSize.height < edgePad * 2 +
              (pad + winsize.height) * count - pad){
                  int Allowed = (parentSize.height - (edgePad * 2)) + pad;
                // get allowed for current count;
                Allowed /= count;
                Allowed -= pad;

                Dimension minSize = getMaxMinSize(ctl[dr]);
                if(minSize.height < Allowed){
                    winsize.width = (winsize.width*Allowed)
                                        /winsize.height;
                    winsize.height = Allowed;
                    HedgePad = winsize.width + edgePad;
                    found = true;

                }
              }
              else {
                  found = true;
              }
              if(!found) count-- ;
          }

          int x = edgePad, y= edgePad;

          if(dr < 2){
              // Centres the row: 3 controls of width 123 in 400 pixels take 3*133 - 10 = 389, so x
              // starts at 5.
              x = (parent.getWidth() - (count * (pad + winsize.width)
                         - pad)) / 2;

          }
          else {
              y = (parent.getHeight() - (count * (pad + winsize.height)
                         - pad)) / 2;
          }

          // South hugs the bottom edge and East the right edge, while North and West keep edgePad.
          if(dr == 1) y = parent.getHeight() - winsize.height - edgePad;

          if(dr == 2) x = parent.getWidth() - winsize.width - edgePad;

          if(dr < 2) {
              for(int i = 0; i < count; i++){
                  ctl[dr][i].setLocation(x,y);
                  ctl[dr][i].setSize(winsize);
                  ctl[dr][i].setVisible(true);
                  x += winsize.width + pad;
              }
          }
          else {
              for(int i = 0; i < count; i++){
                  ctl[dr][i].setLocation(x,y);
                  ctl[dr][i].setSize(winsize);
                  ctl[dr][i].setVisible(true);
                  y += winsize.height + pad;
              }
          }

          // Controls beyond count are hidden at zero size at the origin.
          for(int i = count; i < ctl[dr].length; i++){
              ctl[dr][i].setLocation(0,0);
              ctl[dr][i].setSize(0,0);
              ctl[dr][i].setVisible(false);
          }
      }

  }

    /**
     * Largest minimum width and height, taken separately, or 0x0 for an empty group.
     */
    private Dimension getMaxMinSize(Component[] comp){

        int height = 0, width = 0;
        for(int i = 0; i < comp.length; i++){
            Dimension d = comp[i].getMinimumSize();
            if(height < d.height) height = d.height;
            if(width < d.width) width = d.width;
        }
        return new Dimension(width, height);

    }

    /**
     * Integer average of the preferred sizes, or 0x0 for an empty group, which also keeps the
     * divisor non-zero.
     */
    private Dimension getAvgPerferedSize(Component[] comp){
      Dimension d = null;
      int height = 0, width = 0;
      if(comp.length == 0) return new Dimension(0,0);

      for(int i = 0; i < comp.length; i++){
         d = comp[i].getPreferredSize();
         height += d.height;
         width += d.width;
      }

      return new Dimension(width / comp.length,height / comp.length);
    }


}
