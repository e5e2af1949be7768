package com.ge.med.cse.cvf.util;

import com.ge.med.terra.tap.dm.DMObject;

/**
 * Presentation state (CPI / GSPS) helpers of the viewer framework.
 */
public class CPIUtils
{
    /** Whether the series is a presentation state series (modality "PR"). */
    public static boolean isGSPS(DMObject series)
    {
        Object modality = (series == null ? null : series.getValue(0x0008, 0x0060));
        return (modality != null && "PR".equalsIgnoreCase(modality.toString().trim()));
    }
}
