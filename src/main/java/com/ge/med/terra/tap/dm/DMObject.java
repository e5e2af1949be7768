/*
 * Wraps a database object peer with its session, forwarding queries and updates to the peer and
 * wrapping each peer it returns (composites, related objects, images, sequences) in the matching
 * data-model class bound to the same session. The constructor calls peer.attach and finalize calls
 * peer.detach, so each wrapper holds one attachment for its lifetime. Equality and hashing both go
 * by getID, so two wrappers with the same ID are equal and hash alike. While
 * DMSession.TAP_TRACE_FLAG is set, many calls log their own name through Tap.log.
 */
package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.peer.DMAuxObject;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectExt1;
import com.ge.med.terra.tap.dm.peer.DMiSequence;
import com.ge.med.terra.tap.dm.peerutils.Util;

import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * Represents an object in the database (e.g. a patient, a study, a series, an image).
 */
public class DMObject implements DMTagValueInterface
{
  /**
   * Values passed to setLock and returned by getLock; their effect is decided by the peer.
   */
  public final static int LOCK_NONE = 0;
  public final static int LOCK_SOME = 1;
  public final static int LOCK_ALL = 2;

	DMiObject peer;
	DMSession session;

	public DMObject (DMiObject peer, DMSession session)
	{
		this.peer = peer;
		// Every wrapper attaches once, and getRelated, getImages and the receiver callback all
		// build new wrappers, so one peer can hold several attachments.
		peer.attach ();
		this.session = session;
	}

	public String getType ()
	{
		return peer.getType ();
	}

	public Object getValue (int group, int element)
	{
		return getValue (new DMTag (group, element));
	}

	/** Get the value of a Tag.
	 */
	public Object getValue (int group, int element, String priv)
	{
		return getValue (new DMTag (priv, group, element));
	} // getValue


	public Object getValue (DMTag tag)
	{
		if (DMSession.TAP_TRACE_FLAG)
			Tap.log.finest ("getValue("+tag+")");
		// Sequence values are wrapped so callers see DMSequence rather than the peer type; other
		// values pass through unchanged.
		Object value = peer.getValue (tag);
		if (value instanceof DMiSequence)
			return new DMSequence ((DMiSequence)value);
		return value;
	}

	public Object getValue (String sname)
	{
		return Util.getValue (this, sname);
	} // getValue


	public void getValues (DMElement[] elements)
	{
		 if (DMSession.TAP_TRACE_FLAG)
			Tap.log.finest ("getValues(elements)");
		 peer.getValues (elements);
		 // Sequence values are replaced in place in the caller's array after the peer fills it.
		 for (int i = 0; i < elements.length; i++)
		 {
		     if (elements[i].value instanceof DMiSequence)
				 elements[i].value = new DMSequence ((DMiSequence)elements[i].value);
		 } // for
		 return;
	}


	public DMComposite[] getComposites ()
	{
		if (DMSession.TAP_TRACE_FLAG)
			Tap.log.finest ("getComposites()");
		DMiComposite[] composites = peer.getComposites (null);
		// A null array from the peer becomes an empty result.
		DMComposite[] data = new DMComposite[(composites == null ? 0 : composites.length)];
		for (int i = 0 ; i < data.length ; i++)
		{
			data[i] = new DMComposite (composites[i], session);
		}
		return data;
	}

	public DMObject[] getRelated (String relation)
	{
		return getRelated (relation, null);
	}

	public DMObject[] getRelated (String relation, DMQuery query)
	{
		if (DMSession.TAP_TRACE_FLAG)
			Tap.log.finest ("getRelated("+relation+","+query+")");
		DMiObject[] objects = peer.getRelated (relation, query);
		// Unlike getComposites, this expects the peer to return a non-null array.
		DMObject[] data = new DMObject[objects.length];
		for (int i = 0 ; i < data.length ; i++)
		{
			data[i] = new DMObject (objects[i], session);
		}
		return data;
	}

	public void getRelated (String relation, DMQuery query, DMObjectReceiver rec)
	{
		// The delegate's receive is overridden to wrap each peer object in a DMObject on this
		// session before passing it to the caller's receiver.
		peer.getRelated (relation, query, new DMRecDelegate (rec)
					{
						public void receive (DMiObject obj)
						{
							rec.receive (new DMObject (obj, session));
						}
					});
	}

	/*
	* Gets the number of objects related by the given relation.
	*/
	public int getNumberOfRelated (String relation)
	{
		// Passes no query, so the count comes only from the relation.
		return peer.getNumberOfRelated (relation, null);
	} // getNumberOfRelated


	public BufferedImage[] getPixelData ()
	{
		if (DMSession.TAP_TRACE_FLAG) Tap.log.finest ("getPixelData()");
		return peer.getPixelData (null);
	}

	public BufferedImage[] getPixelData (DMTag[] tags)
	{
		if (DMSession.TAP_TRACE_FLAG) Tap.log.finest ("getPixelData(tags)");
		return peer.getPixelData (tags);
	}	

	public DMiObject getPeer ()
	{
		return peer;
	}

	public void delete ()
	{
		if (DMSession.TAP_TRACE_FLAG)
			Tap.log.fine ("delete()");
		peer.delete ();
	}

	/**
	 * Releases the attachment taken in the constructor; it runs only when the garbage collector
	 * finalizes the wrapper.
	 */
	protected void finalize () throws Throwable
	{
		peer.detach ();
		super.finalize ();
	}

	public int hashCode ()
	{
		return getID ().hashCode ();
	}

	public boolean equals (Object obj)
	{
		if (obj instanceof DMObject)
		{
			DMObject obj2 = (DMObject)obj;
			return getID ().equals (obj2.getID ());
		}
		else
		{
			return false;
		}
	}

	public void setValues (DMElement[] values)
	{
		if (DMSession.TAP_TRACE_FLAG) Tap.log.finest ("setValues(elements)");
		peer.setValues (values);
	}

	public String getID ()
	{
		if (DMSession.TAP_TRACE_FLAG) Tap.log.finest ("getID()");
		return peer.getID ();
	}

	public DMImage[] getImages (DMTag[] tags)
	{
		if (DMSession.TAP_TRACE_FLAG) Tap.log.finest ("getImages(tags)");
		DMiImage[] images = peer.getImages (tags);
		DMImage[] dmImages = new DMImage[images.length];
		for (int i = 0 ; i < images.length ; i++)
		{
			dmImages[i] = new DMImage (images[i], session);
		}
		return dmImages;
	}


	/**
	* Gets reference to the tap SESSION associated with this object
	* @param none
	* @return DMSession
	* @exception none
	*/
	public DMSession getSession ()
	{
		return session;
	}

	/**
	 * Returns a string representation of this object.
	 * @param none
	 * @return String
     * @exception none
     */
    public String toString ()
    {
        // build a meaningful string - this is in the hope that it
        // will be shown in the GUI as a useful descriptor for
        // object level in the database
        Object name;
        // The type is matched without regard to case; for example type "Series" gives level 3,
        // reads (0020,0011), and yields "Se: 5" for a value of 5.
        int level = 0; // 0 unknown - patient 1 - study 2 - series 3 - image 4
        if (this.getType ().equalsIgnoreCase ("patient"))
        {
            level = 1;
        }
        else if (this.getType ().equalsIgnoreCase ("study"))
        {
            level = 2;
        }
        else if (this.getType ().equalsIgnoreCase ("series"))
        {
            level = 3;
        }
        else if (this.getType ().equalsIgnoreCase ("image"))
        {
            level = 4;
        }
        switch (level)
        {
            case 1: // its a patient
                name = this.getValue (0x0010, 0x0010);
                // Patients return the bare value of (0010,0010) with no prefix.
                return (name == null ? "Empty" : ""+name);
            case 2: // its a study
                name = this.getValue (0x0020, 0x0010);
                return ("Ex: " + (name == null ? "Empty" : name));
            case 3: // its a series
                name = this.getValue (0x0020, 0x0011);
                return ("Se: " + (name == null ? "Empty" : name));
            case 4: // its an image
                name = this.getValue (0x0020, 0x0013);
                return ("Im: " + (name == null ? "Empty" : name));
            default:
                return ("DMObject with unknown level");
        }
    }


	/** Lock settings for this object.
	*/
        public void setLock (int want)
        {
          peer.setLock (want);
          return;
        }

        public int getLock ()
        {
          return (peer.getLock ());
        }

		/**
		 * Peers with the extended interface may supply the object; without it, or on null, an
		 * IconAuxObject built on this wrapper is returned.
		 */
		public DMAuxObject getAuxObject (String name, Properties details)
		{
			Object obj = null;
			if (peer instanceof DMiObjectExt1)
			{
				obj = ((DMiObjectExt1)peer).getAuxObject (name, details);
			} // if
			if (null == obj)
			{
				obj = new IconAuxObject (this, name, details);
			} // if
			return ((DMAuxObject)obj);
		} // getAuxObject

		/**
		 * Returns null for peers that lack the extended interface.
		 */
		public Object send (String[] cmds)
		{
			Object result = null;
			if (peer instanceof DMiObjectExt1)
			{
				result = ((DMiObjectExt1)peer).send (cmds);
			} // if
			return (result);
		} // send
}
