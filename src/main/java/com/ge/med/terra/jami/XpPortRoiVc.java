package com.ge.med.terra.jami;

/** A ROI View Controller that is also a XpImageListener. */
public class XpPortRoiVc extends XpImageRoiVc implements XpImageListener
{
	// CONSTRUCTORS

	/**
	 * Creates a new XpPortRoiVc with no {@link RoiActor}.
	 */
	public XpPortRoiVc()
	{
		// While getRoiActor returns null, image changes are ignored.
		super();
	}

	/**
	 * Creates a new XpPortRoiVc object.
	 */
	public XpPortRoiVc(RoiActor ra)
	{
		// ra may be null, in which case imageChanged does nothing.
		super(ra);
	}

	// PUBLIC METHODS

	/**
	 * Passes the new image on to the ROI actor, if there is one.
	 */
	public final void imageChanged(Object source, XpImage image)
	{
		RoiActor ra = getRoiActor();
		if (ra != null)
			ra.setImage(image);
	}
}
