package com.ge.med.terra.jami.roi;

import com.ge.med.terra.jami.RoiActor;

import java.util.EventObject;

/**
 *  XpRoiEvent contains geometrical an optionally statistical hints to let
 *  consumers of these events know how to treat the change.<BR>
 *  The geometrical hints are:
 *  AREA_CHANGED, LENGTH_CHANGED.
 *
 *  <table cellspacing="3" cellpadding="2" border="2">
 *  <caption>XpRoiEvent Hint table</caption>
 *
 *    <tr bgcolor="#ccccff">
 *      <th align="center">Hint</td>
 *      <th align="center">meaning</td>
 *    </tr>
 *    <tr valign="top">
 *      <td align="center">AREA_CHANGED</td>
 *      <td>
 *        generated when the geometrical area of the ROI changed
 *      </td>
 *    </tr>
 *    <tr valign="top">
 *      <td align="center">LENGTH_CHANGED</td>
 *      <td>
 *        generated when the geometrical length of the ROi has changed
 *      </td>
 *    </tr>
 *    <tr bgcolor="white" valign="top">
 *      <td align="center">PIXSTATS_CHANGED</td>
 *      <td>
 *        generated when computed pixelstatistics have changed
 *      </td>
 *    </tr>
 *
 *  </table>
 */
public class XpRoiEvent extends EventObject {

    public static final int AREA_CHANGED = 1;
    public static final int LENGTH_CHANGED = 2;
    public static final int PIXSTATS_CHANGED = 4;
    public static final int ALL_CHANGED = AREA_CHANGED|LENGTH_CHANGED|PIXSTATS_CHANGED;
    public static final int NOTHING_CHANGED = 0;


    private int modifier = NOTHING_CHANGED;

    /**
     *  Create a new XpRoiEvent
     *
     *  @param roi the source of this event.
     */
    public XpRoiEvent (RoiActor roi) {
        super(roi);
    }

    /**
     *  get the source ROI from this event
     *
     *  @return the RoiActor that caused this event
     */
    public final RoiActor getRoi() {
        return (RoiActor)getSource();
    }

    /**
     *  get the hint from this event, for possible values of the hint see here.
     *
     *  @return the hint
     *  @see XpRoiEvent special result values
     */
    public final int getHintMask() {
        return modifier;
    }

    /**
     *  set the hint for this event, see XpRoiEvent for possible values of the
     *  hint
     *
     *  @param mask the hint
     *  @see XpRoiEvent special result values
     */
    public final void setHintMask(int mask) {
        modifier = mask;
    }

}
