package com.ge.med.idc;

/**
 * Viewports that page through their frames as a movie (cine). The shown range runs from the
 * start offset to the end offset; offset is the frame shown first.
 */
public interface CineCapable extends Capable {

    public void setCine(boolean state);

    public boolean getCine();

    public void setCineMode(int mode);

    public int getCineMode();

    public void setCineRate(int framesPerSecond);

    public int getCineRate();

    public void setCineSkip(int skip);

    public int getCineSkip();

    public void setOffset(int offset);

    public int getOffset();

    public void setStartOffset(int startOffset);

    public int getStartOffset();

    public void setEndOffset(int endOffset);

    public int getEndOffset();

    public int getMaxFrame();

    public int getNumberShown();
}
