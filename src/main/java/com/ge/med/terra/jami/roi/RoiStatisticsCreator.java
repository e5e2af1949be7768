package com.ge.med.terra.jami.roi;

import com.ge.med.terra.jami.XpImage;

/**
 * Chooses the RoiStatistics implementation for an image.
 */
public interface RoiStatisticsCreator {

    public RoiStatistics createRoiStatistics(XpImage img);
}
