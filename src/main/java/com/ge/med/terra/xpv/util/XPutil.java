/*
 * Static helpers for a viewer application: loading resource bundles and application properties, a
 * shared logger whose level a system property can raise, parsing tag and string lists,
 * instantiating classes named in properties, capturing and saving component images, printing
 * timings, and reading 256-entry color tables. The class has no instances, and its shared state is
 * the bundle error flag, the logger and the timestamp used by time. loadXPVAppProperties buffers
 * the whole input stream before writing or overriding anything, so the stream is read only once.
 */
package com.ge.med.terra.xpv.util;

import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.util.tport.color.ColorTable;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

public class XPutil {
	/**
	 * Cleared after the first failed bundle lookup, so only that first exception's trace is
	 * printed.
	 */
	static boolean firstRequest = true;
	public static ResourceBundle getLocalResourceBundle(String bundleName) {
		ResourceBundle rb = null;
		try {
			rb = ResourceBundle.getBundle(bundleName, Locale.getDefault());
			// getBundle signals a missing bundle by throwing, so the English retry is reached
			// through the catch below, and a failure there propagates to the caller.
			if( rb == null )
				rb = ResourceBundle.getBundle(bundleName, new Locale("en"));
		} catch (Exception e) {
	        if(firstRequest) {
	            e.printStackTrace();
	            firstRequest=false;
	        }
			rb = ResourceBundle.getBundle(bundleName, new Locale("en"));
		}
		return rb;
	}
    public static Logger xpvLogger = Logger.getLogger("com.ge.med.terra.xpv");
    /**
     * Setting the LogLevel system property to finest, in any letter case, lowers the threshold to
     * FINEST; any other value leaves the level as it is.
     */
    static
    {
        String level = System.getProperty("LogLevel");
        if(level != null && level.equalsIgnoreCase("finest")) {
            xpvLogger.setLevel(Level.FINEST);
        }
    }
	private XPutil() {
	}
	public static Logger getLogger()
	{
	    return xpvLogger;
	}

	public static void log(Level level,String text,Throwable e)
	{
	    xpvLogger.log(level,text,e);
	}
	/**
	 * Returns a new instance of the class whose fully qualified name is stored under the key, or
	 * null when the key is absent or loading or instantiation fails.
	 */
	public static Object getClassFor(Properties props,String name,Class superClass)
	{
	    try {
	        String cname = props.getProperty(name);
	        if(cname == null) {
	            return null;
	        }
	        return Class.forName(cname).newInstance();
	    } catch(Exception e)
	    {
	        getLogger().log(Level.WARNING,"could not load"+name,e);
	        return null;
	    }
	}
	public static DMTag[] parseTags(String tags)
	{
	    // Parentheses, commas and spaces are all delimiters, so "(0x0010,0x0020)" gives the tokens
	    // "0x0010" and "0x0020", which Integer.decode reads as hex, making one DMTag; tokens are
	    // consumed in pairs.
	    StringTokenizer st = new StringTokenizer(tags,"(), ");
	    DMTag[] mytags = new DMTag[st.countTokens()/2];
	    int i=0;
	    for(;st.hasMoreTokens();) {
	        int group = Integer.decode(st.nextToken());
	        int element = Integer.decode(st.nextToken());
	        mytags[i++] = new DMTag(group,element);
	    }
	    return mytags;
	    
	}
	public static String[] parseStrings(String strs,String delims)
	{
	    StringTokenizer st = new StringTokenizer(strs,delims);
	    int count = st.countTokens();
        String[] names = new String[count];
        int i=0;
        for(;st.hasMoreTokens();) {
            names[i++] = st.nextToken();
        }
        return names;
	}
	public static BufferedImage getScreenImage(JComponent comp)
	{
	    Dimension ds = comp.getSize();
	    int w = (int) ds.getWidth(),h = (int) ds.getHeight();
	    
	    // The image takes the component's current size and has no alpha channel.
	    BufferedImage bi = new BufferedImage(w,h,BufferedImage.TYPE_3BYTE_BGR);
	    comp.paint(bi.getGraphics());
	    return bi;
	}
	public static void imageSave(BufferedImage buffImg,String fileFormat,String fileName) {
		  try
		  {

				File file=new File(fileName);
				// Any existing file is deleted before ImageIO writes the new one.
				if(file.exists())
				{
				    System.err.println("deleting"+file.getAbsolutePath());
				file.delete();
				}
				ImageIO.write(buffImg,fileFormat,file);
				System.err.println("in imageSave....fileName to save===" + fileName);
		  }
		  catch(IOException e)
		  {
		      e.printStackTrace();
		      getLogger().log(Level.WARNING,"Could not save image into "+fileName,e);
		  }

		}
	 // returns true when ex differs from tt by more than 0.1
	 public static boolean compareCallBack(double ex,double tt)
		{
		  // With tt 5.0 the band is 4.9 to 5.1, so ex 5.05 returns false and ex 5.2 returns true.
		  if (  (ex >= (tt-.1)) && (ex <= (tt+.1)) )
		  {
		    return false;
		  }   
		  else 
		  {
		    return(true);
		  }   
		}   
	 static long lasttime = 0;
		public static void time(String msg)
		{
		    // On the first call lasttime is 0, so the printed figure is seconds since the epoch;
		    // later calls print seconds since the previous call.
		    if(lasttime == 0) {
		        System.out.print("start ");
		    }
		    System.out.println(msg+":  "+((System.currentTimeMillis()-lasttime)/1000.0f));
		    lasttime  = System.currentTimeMillis();
		    
		}
		public static Properties loadXPVAppProperties(InputStream propIS)
		{
		    Properties defProps = new Properties();
		    Properties props;
		    try {
		
		    // The defaults are buffered first, so the copy loop below can write them out again.
		    ByteArrayOutputStream defBytes = new ByteArrayOutputStream();
		    byte[] buf = new byte[32768];
		    int len;
		    // Reads until read returns -1, keeping the bytes so they can be both parsed and
		    // copied.
		    while( (len = propIS.read(buf)) >=0) {
		        defBytes.write(buf,0,len);
		    }
		    defProps.load(new ByteArrayInputStream(defBytes.toByteArray()));
		    props = defProps;
		        
		         String fname = System.getProperties().getProperty("XPVCONFIG");
		         // When XPVCONFIG names a file that does not exist, the defaults are written there
		         // byte for byte and returned without being reloaded.
		         if(fname != null && !(new File(fname)).exists())
		         {	             
		             FileOutputStream fos;
			         fos = new FileOutputStream(fname);
			         byte[] bb = new byte[32768];
			         int n;
			         InputStream copyIS = new ByteArrayInputStream(defBytes.toByteArray());
			         while( (n = copyIS.read(bb)) >=0) {
			             fos.write(bb,0,n);
			         }
			         fos.close();
			         return props;
		         }
		         // props is the same object as defProps, so keys from the config file replace the
		         // defaults and others are added.
		         if(fname != null) {
		             // the config file overrides the defaults in the same Properties
		             FileInputStream fis = new FileInputStream(fname);
		             try {
		                 props.load(fis);
		             } finally {
		                 fis.close();
		             }
		         }
		       } catch (Exception e) {
		       	e.printStackTrace();
		       	getLogger().log(Level.INFO,"loading "+propIS,e);
		           // Any failure returns whatever defaults were loaded so far, which is an empty
		           // set if reading the stream failed.
		           props = defProps;
		       }
		       return props;
		}
		public static int[] getColorTable(String tname)
		{
		    int[] table = null;
		    try {
		        table = new int[256];
		        // One "r g b" line per entry; lines without exactly three tokens leave that entry
		        // 0, and red goes in the low byte, so 255 0 0 gives 0x0000FF. Fewer than 256 lines
		        // yields a null line, whose exception makes the method return null.
		        if(tname.endsWith(".txt"))
		        {
		            LineNumberReader lr = new LineNumberReader(new FileReader(tname));
		            try {
		            for(int i=0;i<table.length;i++) {
		                String line = lr.readLine();
		                StringTokenizer st = new StringTokenizer(line);
		                if(st.countTokens() != 3) {
		                    continue;
		                }
		                int r,g,b;
		                r = Integer.parseInt(st.nextToken());
		                g = Integer.parseInt(st.nextToken());
		                b = Integer.parseInt(st.nextToken());
		                table[i] = (r | g << 8 | b << 16);
		            }
		            } finally {
		                lr.close();
		            }
		        } else if(tname.endsWith(".rgb"))
                {
                    // Each entry is three big-endian ints with red in bits 16 to 23, so 255, 0, 0
                    // gives 0xFF0000, the opposite byte order to the .txt format; a short file
                    // ends in an exception and a null result.
                    DataInputStream dis = new DataInputStream(new FileInputStream(tname));
                    try {
                    for(int i=0;i<table.length;i++)
                    {
                    	int r,g,b;
                    	r= dis.readInt();
                    	g= dis.readInt();
                    	b= dis.readInt();
                    	table[i] = b | ( g << 8 ) | ( r << 16 );
                    }
                    } finally {
                        dis.close();
                    }
                } else
		        {
		            // Names with neither extension are passed to ColorTable.
		            table = ColorTable.getColorTable(tname);
		        }
		    } catch (Exception e) {
		        // Any exception, including a bad number or missing file, makes the result null.
		        table = null;
		    }
		    return table;
		}



}
