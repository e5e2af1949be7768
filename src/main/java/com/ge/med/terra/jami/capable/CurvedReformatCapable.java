package com.ge.med.terra.jami.capable;

import com.ge.med.idc.Capable;

/**
 * Implemented by render engines that can render curved and lumen reformats.
 */
public interface CurvedReformatCapable extends Capable {
}
