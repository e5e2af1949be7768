package com.ge.med.StdAnno;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

//-----------------------------------------------------------------------------
/* CLASS: The APD Properties Manager reads the properties from
 * an input stream, or from a standard property file in the same classloader.
 * The properties can also be read from the system environment. (JVM option -D)<br>
 * Customer specific properties can be added from the jvm option -Dapd.properties=filename. <br>
 * The properties file is loaded as a resource stream, so it must be present in the 
 * same file path as this class.<br>
 * The class also supports the <em>Factory Pattern</em>, which can create a class instance from a class
 * name, read as a property. <br>
 */
public class ApdPropertiesMgr
{
  /**
   * Shared by all the static accessors. The static block creates it before any load, so after
   * class initialisation it is never null.
   */
  private static Properties prop = null;
  
  /**
   * Filled on first use by loadPropertyValues(String), so the class lookup is done only once.
   */
  static Class cachedClass;
  static
  {
    prop = new Properties();
    // Load order sets precedence. The resource file is read first, then JVM system properties
    // overwrite matching keys, then the file named by apd.properties overwrites both.
    loadPropertyValues();              // load from resource -------------------
    
  // Add any system java variables to properties 
  	try 
  	{
  		// Any exception while copying, such as a key or value that is not a String failing the
  		// cast, stops the copy silently. Entries copied before it stay in place.
  		Iterator iterator = System.getProperties().entrySet().iterator();
  		 
  		while (iterator.hasNext()) 
  		{
  		Map.Entry pairs = (Map.Entry) iterator.next();
  		
  		//
  		// Get the key and value from system properties and replace existing property with it
  		// 
  		String key = (String)pairs.getKey();
  		String value = (String)pairs.getValue();
  		prop.setProperty(key, value);
  		}
  	}
  	catch(Exception e)
  	{
  		//do nothing	
  	}

  // Check the properties for an additional property file
    String apdPropertiesFile = getProperty("apd.properties");     // load user specific properties
    // Read after the system properties are merged, so -Dapd.properties=path on the command line
    // takes precedence over a value in the resource file.
    if( apdPropertiesFile != null ) {
      FileInputStream is = null;
      try
      {
        is = new FileInputStream( apdPropertiesFile );
        try
        {
          // Keys in this file replace the same keys from the resource and from the system
          // properties.
          prop.load( is ); // can override previously loaded properties
        }
        catch( IOException e )
        {
          e.printStackTrace();
        }
      }
      catch( FileNotFoundException e )
      {
        e.printStackTrace();
      }
      finally
      {
        // The stream is null when opening failed, so only a stream that was opened gets closed.
        if( is != null )
        {
          try
          {
            is.close();
          }
          catch( IOException e )
          {
            e.printStackTrace();
          }
        }
      }
    }
    String printsetting = getProperty("apd.printproperties");
    // Matching ignores case, so "true", "True" and "TRUE" all print the table. Any other value, or
    // no value, prints nothing, and store errors are ignored.
    if( printsetting != null && printsetting.toUpperCase().equals("TRUE") )
    	try { prop.store( System.out, "APD System Properties" );} catch( IOException e ) {}
  }
  
   /*-----------------------------------------------------------------------------
  *
  * Function Name: ApdPropertiesMgr 
  * Description :  private constructor
  * Parameters:    None
  * Returns:       N/A
  *----------------------------------------------------------------------------*/
	private ApdPropertiesMgr() { }
	
  /*-----------------------------------------------------------------------------
    *
    * Function Name: loadPropertyValues() 
    * Description :  A property resource relative to this class is loaded
    * Parameters:    resource name
    * Returns:       N/A
    *----------------------------------------------------------------------------*/
   public static void loadPropertyValues( String filename ){  
     // The name resolves relative to this class's package unless it starts with "/". A missing
     // resource gives a null stream, which the overload below reports and ignores.
     InputStream is = ((cachedClass!=null)?cachedClass:(cachedClass=classForName("com.ge.med.StdAnno.ApdPropertiesMgr"))).getResourceAsStream( filename );
     try
     {
       ApdPropertiesMgr.loadPropertyValues( is );
     }
     finally
     {
       if( is != null )
       {
         try { is.close(); } catch( IOException e ) { e.printStackTrace(); }
       }
     }
   }

   /*-----------------------------------------------------------------------------
    *
    * Function Name: loadPropertyValues() 
    * Description :  Loads a property file from a input stream. This can override 
    *                default properties when used on the system class loader
    * Parameters:    InputStream, attached to the property file
    * Returns:       N/A
    *----------------------------------------------------------------------------*/
   public static void loadPropertyValues( InputStream is ){  
     try
 	  {
       // Any failure, including a null stream, is printed and swallowed, and entries read before
       // it stay loaded. The stream is not closed here, so the caller owns it.
       prop.load( is );
     }
 	   catch( Exception e )
 	  {
       e.printStackTrace();
     }
   }

   // loads the default properties.
   private static void loadPropertyValues(){ loadPropertyValues( "apd.properties" ); } 

  /*-----------------------------------------------------------------------------
  *
  * Function Name: getProperty() 
  * Description :  Get a property value
  * Parameters:    property name
  * Returns:       property value
  *----------------------------------------------------------------------------*/
  public static String getProperty( String property )
  { 
    return( getProperty( property, null ));
  }

//-----------------------------------------------------------------------------
/*
 * Function Name: setProperty() 
 * Description :  Sets a property value
 * Parameters:    property name, value
 * Returns:       N/A
 */
 public static void setProperty( String property, String value )
 { 
	 // Changes the one shared table, so every later read in this JVM sees the new value.
	 prop.setProperty(property, value);
 }

  /*-----------------------------------------------------------------------------
  *
  * Function Name: getProperty() 
  * Description :  Get a property value, or the default if it is not set.
  * Parameters:    property name, default
  * Returns:       property value
  *----------------------------------------------------------------------------*/
  public static String getProperty( String property, String defaultvalue )
  { 
    // The default is used only when the key is absent. A key with an empty value counts as
    // present.
    return( prop.getProperty( property, defaultvalue ));
  }

  /*-----------------------------------------------------------------------------
  *
  * Function Name: create() 
  * Description :  Create an instance of a specified class name
  * Parameters:    class name
  * Returns:       instance of the requested class
  *----------------------------------------------------------------------------*/
  public static Object create( String ClassName )
  { 
    Constructor<?> constructor = null;
    Object result = null;
    // Null when the class could not be loaded; getClass has already printed the error.
    Class cls = ApdPropertiesMgr.getClass( ClassName );
    if( cls != null ) {
      try {
        // A null parameter list means no-argument, so only a public no-argument constructor
        // qualifies. Without one, the stack trace is printed and null is returned.
        constructor = cls.getConstructor( null );
        if( constructor != null ){
          result = constructor.newInstance( null );
        }
      }
      catch( NoSuchMethodException smetExc ){
        smetExc.printStackTrace();
      }
      catch( InvocationTargetException expExc ){
        expExc.printStackTrace();
      }
      catch( IllegalAccessException accessExc ){
        accessExc.printStackTrace();
      }
      catch( InstantiationException instExc ){
        instExc.printStackTrace();
      }
    }
    else{
      System.out.println( "Error looking implementation " );
    }
    // Null on any failure, so callers must check before use.
    return( result );
  }


  /*-----------------------------------------------------------------------------
   *
   * Function Name: getClass() 
   * Description :  Get a class based on the name
   * Parameters:    ClassName (fully qualified)
   * Returns:       Matching Class object.
   *----------------------------------------------------------------------------*/
   public static Class getClass( String ClassName )
   { 
     Class result = null;
     try {
       // Loads through this class's defining loader. Exceptions are printed and give null, but
       // Errors propagate.
       result = Class.forName( ClassName );
     }
     catch( Exception e )
     {
       e.printStackTrace();
     }
     return( result );
   }
   
   public static int[] parseIntList( String values_str, String delim )
   {
     List<String> lst = new ArrayList<String>();
     // Empty tokens are skipped, so "1,,2" with "," gives {1, 2}, and an empty string gives an
     // empty array. A non-numeric token throws NumberFormatException.
     StringTokenizer stk = new StringTokenizer( values_str, delim );
     while( stk.hasMoreTokens() ){ lst.add( stk.nextToken() ); }
     int[] values = new int[ lst.size() ];
     for( int ii=0; ii < lst.size(); ++ii ){ values[ ii ] = Integer.parseInt( lst.get( ii )); }
     return values;
   }

   public static double[] parseDoubleList( String values_str, String delim )
   {
     List<String> lst = new ArrayList<String>();
     // Same tokenising as parseIntList: "1.5;2" with ";" gives {1.5, 2.0}. Double.parseDouble
     // accepts surrounding whitespace in a token, unlike Integer.parseInt.
     StringTokenizer stk = new StringTokenizer( values_str, delim );
     while( stk.hasMoreTokens() ){ lst.add( stk.nextToken() ); }
     double[] values = new double[ lst.size() ];
     for( int ii=0; ii < lst.size(); ++ii ){ values[ ii ] = Double.parseDouble( lst.get( ii )); }
     return values;
   }
   /**
    * Wrapper for <tt>Class.forName(String)</tt>.
    * 
    * If the class is not found, the NoClassDefFoundError is filled in with
    * the original ClassNotFoundException.
    */
    static Class classForName(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException ex) {
        // Wraps the checked exception in an Error so callers need no try block, and keeps it as
        // the cause.
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
      }
    }
}
