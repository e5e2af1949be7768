package com.ge.med.StdAnno;

import java.io.InputStream;
import java.util.Properties;

/** class containing Annotation and Presentation API code version information. */
public final class version {
	/**
	 * Returned unchanged when the resource cannot be read at all.
	 */
	private String versionNo = "APD_XXXXXXXX";

	/**
	 * Static, so the table is shared; it is filled once, when the singleton is built.
	 */
	private static Properties prop = new Properties();

	private static version singleton = null;

	/***********************************************************************
	 * Constructs a version object.  The version object is a singleton, so
	 * the constructor is not accessible.
	 ***********************************************************************/
	private version () {
		loadPropertyValues( "version.properties" );
	}

	/**
	 * Loads the properties for the file name passed in
	 */
	private void loadPropertyValues( String filename )
	{  

		try ( InputStream in = getClass().getResourceAsStream( filename ) )
		{
			// A missing resource makes load throw, and the catch keeps the placeholder. A resource
			// without apd.version gives "XXXXXX".
			prop.load( in );
			versionNo = prop.getProperty( "apd.version", "XXXXXX" );
		}
		catch( Exception e )
		{
		}
	}

	/** Get the single version object */
	public final static version getVersion() {
		// Built on first call and reused afterwards, with no locking around the check.
		if ( singleton == null ) {
			singleton = new version();
		}
		return singleton;
	}

	/** Get String version number 
	 * @return version string
	 * */
	public final String getVersionString() {
		return versionNo ;
	}

	/** 
	 * Gets the value of a property
	 * 
	 * @param key the key for the property
	 * @return The value of the property. 
	 */
	public final String getProperty( String key )
	{
		return prop.getProperty(key);
	}

	/** Print version information to the standard output */

	public final void print() {
		System.out.println("APD (Annotation Presentation Description Component)");
		System.out.println("Acme Imaging Inc.");
		System.out.println("Version    : "+versionNo);
	}

	/** Application used to print version information message to the standard output.*/

	public static void main(String args []) {
		version.getVersion().print();
	}
}
