/*
 * Static helpers for the DM session layer. It holds string keys for session properties, network
 * messages and transfer syntaxes, plus comparators that each order DMObjects by one string tag. It
 * also has a query filter, console dumps of sequences and of a patient, study, series and image
 * tree, a tag lookup over tagValue arrays, and the translation of peer response hashes into
 * session hashes. printChildren(DMSession) sorts the top-level objects with patSort and hands each
 * one to printChildren(DMObject), which picks the next related type and its comparator from the
 * object's type, so every level is printed in sorted order. The public String fields are not
 * final, so any caller can reassign them.
 */
package com.ge.med.terra.tap.dm;

import com.ge.med.idc.XjVolume;
import com.ge.med.terra.tap.dm.peer.DMiMessageHash;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

public class DMUtils
{
	public static String PROPERTY_SESSION_NAME = "SessionName";
	public static String PROPERTY_SESSION_TYPE = "session type";
	public static String PROPERTY_SESSION_REP = "session rep";
	public static String PROPERTY_SESSION_ARGS = "session args";

	public static String MSG_REUSE_NETWORK_ASSOCIATION = "reuse association";
	public static String MSG_CLOSE_NETWORK_ASSOCIATION = "close association";
	public static String MSG_NETWORK_ASSOCIATION_TYPE = "get association type";
	public static String MSG_MAKE_NETWORK_ASSOCIATION = "make association";
	public static String MSG_CSTORE_DIR= "scp_db";
	public static String MSG_SCP_PORT= "scp_port";
	public static String MSG_PING_REMOTE_SCP = "ping remote scp";
	public static String MSG_NETWORK_STOP_SERVER = "stop_server";
	public static String MSG_RESERVE_SPACE = "reserve";
	public static String MSG_RELEASE_SPACE = "release";

//nw session prop
    public static String NW_INIT_CALLED_AE = "calledAE";
    public static String NW_INIT_CALLED_HOST = "calledHost";
    public static String NW_INIT_CALLED_PORT = "calledPort";
    public static String NW_INIT_CALLING_AE = "callingAE";
    public static String NW_INIT_IMPL_CLASS_UID = "implClassUID";

	// transfer syntax  : uid list
	public static String TS_EBE = "1.2.840.10008.1.2.2";
	public static String TS_ELE = "1.2.840.10008.1.2.1";
	public static String TS_ILE = "1.2.840.10008.1.2";
	public static String TS_GEBE= "1.2.840.113619.5.2";

	public static String TS_JPEGLossless = "1.2.840.10008.1.2.4.70";
	public static String TS_RLELossless = "1.2.840.10008.1.2.5";
	public static String TS_JPEGBaseline = "1.2.840.10008.1.2.4.50";

	public static String TS_UNKOWN = "";

   /**
    * Orders DMObjects by the string value of tag (16,16), the tag printChildren prints as a
    * patient's label; a missing value counts as "", so such objects sort first. A value that is
    * not a String, or an element that is not a DMObject, throws ClassCastException.
    */
   public static Comparator patSort = new Comparator() {
      public int compare(Object o1, Object o2)
      {
         DMObject p1 = (DMObject)o1;
         DMObject p2 = (DMObject)o2;
         Object v1 = p1.getValue(16, 16);
         String s1 = v1==null ? "" : (String)v1;
         Object v2 = p2.getValue(16, 16);
         String s2 = v2==null ? "" : (String)v2;
         int c = s1.compareTo(s2);
         return c;
      }
   };

   /**
    * Same scheme on tag (32,16); printChildren labels a study with (32,13), so the sort key is not
    * the printed label.
    */
   public static Comparator stuSort = new Comparator() {
      public int compare(Object o1, Object o2)
      {
         DMObject p1 = (DMObject)o1;
         DMObject p2 = (DMObject)o2;
         Object v1 = p1.getValue(32, 16);
         String s1 = v1==null ? "" : (String)v1;
         Object v2 = p2.getValue(32, 16);
         String s2 = v2==null ? "" : (String)v2;
         int c = s1.compareTo(s2);
         return c;
      }
   };

   /**
    * Same scheme on tag (32,17); the printed series label is (32,14).
    */
   public static Comparator serSort = new Comparator() {
      public int compare(Object o1, Object o2)
      {
         DMObject p1 = (DMObject)o1;
         DMObject p2 = (DMObject)o2;
         Object v1 = p1.getValue(32, 17);
         String s1 = v1==null ? "" : (String)v1;
         Object v2 = p2.getValue(32, 17);
         String s2 = v2==null ? "" : (String)v2;
         int c = s1.compareTo(s2);
         return c;
      }
   };

   /**
    * Same scheme on tag (32,19); the printed image label is (8,24).
    */
   public static Comparator imgSort = new Comparator() {
      public int compare(Object o1, Object o2)
      {
         DMObject p1 = (DMObject)o1;
         DMObject p2 = (DMObject)o2;
         Object v1 = p1.getValue(32, 19);
         String s1 = v1==null ? "" : (String)v1;
         Object v2 = p2.getValue(32, 19);
         String s2 = v2==null ? "" : (String)v2;
         int c = s1.compareTo(s2);
         return c;
      }
   };

   /**
    * Keeps the elements for which query.valid is true, in input order; empty input or no matches
    * give a zero-length array rather than null.
    */
   public static DMObject[] filter(DMObject[] dmo, DMQuery query)
   {
      ArrayList l = new ArrayList();
      for (int i=0; i<dmo.length; i++)
      {
         if (query.valid(dmo[i]))
            l.add(dmo[i]);
      }
      DMObject[] results = new DMObject[l.size()];
      for (int i=0; i<l.size(); i++)
         results[i] = (DMObject)l.get(i);
      return results;
   }

   public static void displaySequence(DMSequence s)
   {
   		displaySequence(s, 0);
   }

   /**
    * Prints s indented by level tabs: BEGIN_SEQUENCE, then for each item BEGIN_ITEM, its tag lines
    * at level+1 tabs, and END_ITEM, then END_SEQUENCE. A value that is itself a DMSequence
    * recurses with level+1, so a nested sequence in a top-level item prints its markers after one
    * tab, aligned with that item's tag lines.
    */
   private static void displaySequence(DMSequence s, int level)
   {
  		s.getNumberOfItems();
   		for (int tabs=0; tabs<level; tabs++)
		{
  			System.out.print("\t");
		}
  		System.out.println("BEGIN_SEQUENCE");
   		for (int total=0; total<s.getNumberOfItems(); total++)
   		{
   			for (int tabs=0; tabs<level; tabs++)
   			{
   				System.out.print("\t");
   			}
   			System.out.println("BEGIN_ITEM");
			for (int tt=0; tt<s.getItem(total).getNumberOfTags(); tt++)
			{
				if (s.getItem(total).getValue(s.getItem(total).getTags()[tt]) instanceof DMSequence)
				{
					displaySequence((DMSequence)s.getItem(total).getValue(s.getItem(total).getTags()[tt]), level+1);
				}
				else
				{
		   			for (int tabs=0; tabs<level+1; tabs++)
					{
	   					System.out.print("\t");
					}
					System.out.println(s.getItem(total).getTags()[tt] + "= " + s.getItem(total).getValue(s.getItem(total).getTags()[tt]));
				}
			}
  			for (int tabs=0; tabs<level; tabs++)
   			{
   				System.out.print("\t");
   			}
			System.out.println("END_ITEM");
   		}
   		for (int tabs=0; tabs<level; tabs++)
		{
  			System.out.print("\t");
		}
   		System.out.println("END_SEQUENCE");
   }

   public static void printChildren(DMSession s)
   {
   		printChildren(s, System.out);
   }

   /**
    * Sorts the array from s.getChildren() in place with patSort before printing; the count line
    * uses its full length.
    */
   public static void printChildren(DMSession s, PrintStream out)
   {
      DMObject[] c = s.getChildren();
      out.println("# of patients= " + c.length);
      Arrays.sort(c, DMUtils.patSort);
      for (int i=0; i<c.length; i++)
      {
      	printChildren(c[i], out);
      }
   }

   public static void printChildren(DMObject o)
   {
   		printChildren(o, System.out);
   }

   /**
    * Dispatches on the type name, ignoring case: patient leads to studies, study to series, series
    * to images, each sorted with the matching comparator before recursing, and each level adds one
    * leading tab. Any other type prints nothing.
    */
   public static void printChildren(DMObject o, PrintStream out)
   {
     if (o.getType().equalsIgnoreCase("patient"))
     {
         DMObject[] c = o.getRelated("study");
         Arrays.sort(c, DMUtils.stuSort);
         out.println("");
         out.println("-Patient: " + o.getValue(16, 16)); /*group16,element16=PatientName*/
         for (int i=0; i<c.length; i++)
         {
            printChildren(c[i], out);
         }
     }
     else if (o.getType().equalsIgnoreCase("study"))
     {
         DMObject[] c = o.getRelated("series");
         Arrays.sort(c, DMUtils.serSort);
         out.println("\t-Study: " + o.getValue(32, 13)); /*group32,element13=StudyInstanceUID*/
         for (int i=0; i<c.length; i++)
         {
            printChildren(c[i], out);
         }
     }
     else if (o.getType().equalsIgnoreCase("series"))
     {
         DMObject[] c = o.getRelated("image");
         Arrays.sort(c, DMUtils.imgSort);
         out.println("\t\t-Series: " + o.getValue(32, 14)); /*group32,element14=SeriesInstanceUID*/
         for (int i=0; i<c.length; i++)
         {
            printChildren(c[i], out);
         }
     }
     else if (o.getType().equalsIgnoreCase("image"))
         out.println("\t\t\t+Image: " + o.getValue(8, 24)); /*group8,element24=SOPInstanceUID*/
   }

   /**
    * Linear scan that returns the first tagValue whose is(group, element) holds, or null when none
    * matches.
    */
   public static tagValue findtag(tagValue[] tv, int group, int element)
   {
   		for (int i=0; i<tv.length; i++)
   		{
   			if (tv[i].is(group, element))
   				return tv[i];
   		}
   		return null;
   }


   /**
    * Key translations from the peers' response hashes to the session's; peers of other systems
    * register their names here. Keys without an entry are kept.
    */
   private static final Hashtable dmSSLHashtable = new Hashtable();

   /**
    * Returns the shared table itself, so entries that callers add affect every later
    * dmToTapResponseHash call given this table as ssl.
    */
   public static Hashtable getDMSSLHashtable()
   {
   		return dmSSLHashtable;
   }

   /**
    * Copies a peer's response hash for the session's receivers: keys are translated through ssl,
    * peer objects are wrapped as DMObjects of the session. A null hash gives an empty one.
    */
   public static Hashtable dmToTapResponseHash(Hashtable ssl, DMSession session, DMiMessageHash hash)
   {
   		// Example: with ssl mapping "a" to "b", hash {"a": peer object, "c": 5} becomes {"b":
   		// DMObject(peer, session), "c": 5}. If two keys translate to the same target, the one
   		// enumerated later overwrites the other.
   		Hashtable response = new Hashtable();
   		if (hash == null)
   			return response;
   		for (Enumeration keys = hash.keys(); keys.hasMoreElements();)
   		{
   			Object key = keys.nextElement();
   			Object value = hash.get(key);
   			// Only single peer objects and arrays of peer objects are wrapped; every other value
   			// passes through unchanged.
   			if (value instanceof DMiObject)
   				value = new DMObject((DMiObject)value, session);
   			else if (value instanceof DMiObject[])
   			{
   				DMiObject[] peers = (DMiObject[])value;
   				DMObject[] objects = new DMObject[peers.length];
   				for (int i=0; i<peers.length; i++)
   					objects[i] = new DMObject(peers[i], session);
   				value = objects;
   			}
   			response.put(ssl != null && ssl.containsKey(key) ? ssl.get(key) : key, value);
   		}
   		return response;
   }


   /* Volume Related*/
	public static XjVolume buildVolume(final DMObject object, final DMTag[] private_tags)
	{
		// Callers see only the XjVolume interface of the DMVolume built over object and
		// private_tags.
		return new DMVolume(object, private_tags);
	}


   // test code

  public static void main(String[] args)
  {
     // Test entry: opens a "file" session on args[0] or a default directory, builds a volume from
     // the first related series and prints its voxel format and geometry; a session with no series
     // throws ArrayIndexOutOfBoundsException.
     DMSession dms = new DMSession("file", args.length > 0 ? args[0] : "D:\\dev\\dicom\\direct3d", null);

      XjVolume xjv = new DMVolume(dms.getRelated("series")[0], null);
	  System.out.println("xjv.getBitsPerVoxel()=" + xjv.getBitsPerVoxel());
	  System.out.println("xjv.getPixelType()=" + xjv.getPixelType());
	  System.out.println("=" + xjv.isVolumeLittleEndian());
	  int[] dim = xjv.getVolumeDimensions(null);
	  System.out.println("dim=" + dim[0] + "," + dim[1] + "," + dim[2]);
	  double[] origin = xjv.getRASOfOrigin(null);
	  System.out.println("xjv.getRASOfOrigin()=" + origin[0] + "," + origin[1] + "," + origin[2]);
	  double[] x_dir = xjv.getXDirectionRAS(null);
	  System.out.println("xjv.getXDirectionRAS()=" + x_dir[0] + "," + x_dir[1] + "," + x_dir[2]);
	  double[] y_dir = xjv.getYDirectionRAS(null);
	  System.out.println("xjv.getYDirectionRAS()=" + y_dir[0] + "," + y_dir[1] + "," + y_dir[2]);
	  double[] z_dir = xjv.getZDirectionRAS(null);
	  System.out.println("xjv.getZDirectionRAS()=" + z_dir[0] + "," + z_dir[1] + "," + z_dir[2]);
	  System.out.println("=" + xjv);
  } 
}
