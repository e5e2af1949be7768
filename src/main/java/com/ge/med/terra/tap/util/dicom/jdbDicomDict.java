/*
 * Loads a DICOM data dictionary from a classpath resource into a Hashtable that maps each tag to a
 * jdbDictElement holding its name, VR code and VM string. getVM, getVR and getDescription look
 * entries up by group and element, and addTag adds entries after loading. Every lookup matches by
 * value through tag's equals and hashCode, and the three group/element lookups reuse one shared
 * probe tag.
 */
package com.ge.med.terra.tap.util.dicom;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class jdbDicomDict
{
	Hashtable				FieldMap;

	/**
	 * This probe key is overwritten on every lookup and is never put into the map.
	 */
	private tag		tmpTag=new tag((short)0,(short)0);

	public jdbDicomDict()
	{
		// Class.getResourceAsStream resolves a relative name like this one against this class's
		// package.
		this("dicomDict.txt");		
	}

	public jdbDicomDict(String DicomFieldTagsFileName)
	{
		// Each line holds a group and an element separated by ';', then the quoted name, the
		// quoted VR and the VM. Integer.decode accepts "0x"-prefixed hex or decimal, and the cast
		// to short matches keys built as (short) values.
		try {InputStreamReader fr=new InputStreamReader(this.getClass().getResourceAsStream(DicomFieldTagsFileName));
		
        LineNumberReader in = new LineNumberReader(fr);
        FieldMap   = new Hashtable();
        try {

        String  line;
        
        while((line = in.readLine()) != null){
            // A line shorter than 10 characters stops reading altogether, so any entries after a
            // blank line are not loaded.
            if(line.length()<10) break;
            println("line = " + line);

            StringTokenizer st = new StringTokenizer(line,";");
            
            String s2  =  st.nextToken();  
            jdbDictElement dict_element = new jdbDictElement();
            short group=(short)Integer.decode(s2).intValue();
            println("group=====" + group);
            short elm=(short)Integer.decode(st.nextToken()).intValue();
            println("element=======" + elm);
            tag tag       = new tag(group,elm);
            dict_element.dTag = tag;
            // After the delimiter switches to '"', the first call skips up to the opening quote
            // and the next call returns the quoted name.
            st.nextToken("\"");
            String s =  st.nextToken("\""); 
            println("s=======" + s);
            dict_element.tagName  =     s;
            if(st.hasMoreTokens()) st.nextToken("\"");
            if(st.hasMoreTokens()) {
            	s=st.nextToken("\"");
                println("vr======" + s);
            	// When the VR token is absent, vr becomes 0, the same value getVR returns for an
            	// unknown tag.
            	dict_element.vr       = vr.StringVRint(s);
            }else{
            	dict_element.vr       = 0;
            }
            if(st.hasMoreTokens()) {
            	s = st.nextToken("\";");
            	println("vm=====" + s);
            	dict_element.vm = s;
            }
            // A repeated tag replaces the entry from an earlier line.
            FieldMap.put(tag, dict_element);
        }
        } finally {
            in.close();
        }
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}		
	}
	
	/**
	 * The key enumeration only feeds println, which discards its output, so the result is just the
	 * map lookup, or null for an unknown tag.
	 */
	public jdbDictElement getField(tag tag)
	{
		println("foo");
		jdbDictElement de=(jdbDictElement)this.FieldMap.get(tag);
		for (Enumeration e=FieldMap.keys();e.hasMoreElements();
		)
			println(e.nextElement());
		println("foo " +FieldMap.size());
		return de;
	}
	
	public String getVM(int group,int element)
	{
		// The ints are narrowed to short, so a value such as 0x9346 matches keys stored through
		// the same cast.
		tmpTag.group=(short)group; tmpTag.element=(short)element;
		jdbDictElement de=(jdbDictElement)this.FieldMap.get(tmpTag);
		if (de == null)
			return null;
		else
			return de.vm;
	}

	public int getVR(int group,int element)
	{
		tmpTag.group=(short)group; tmpTag.element=(short)element;
		jdbDictElement de=(jdbDictElement)this.FieldMap.get(tmpTag);
		if (de == null)
			return 0;
		else
			return de.vr;
	}
	public String getDescription(int group,int element)
	{
		tmpTag.group=(short)group; tmpTag.element=(short)element;
		jdbDictElement de=(jdbDictElement)this.FieldMap.get(tmpTag);
		if (de == null)
			return null;
		else
			return de.tagName;
	}	

	
	
	private static void println(Object o)
	{
		println(o.toString());
	}
	// debug output, intentionally silent
	private static void println(String s)
	{
	}
	/**
	 * This replaces any existing entry for the same tag.
	 */
	public void addTag(int group,int element,String desc,int vr,String vm)
	{
		jdbDictElement de = new jdbDictElement();
		tag t = new tag((short)group,(short)element);
		de.dTag=t;
		de.tagName=desc;
		de.vr=vr;
		de.vm=vm;
		FieldMap.put(t, de);
	}

		/**
		 * With no arguments, this times the loading of the default dictionary and prints entry
		 * (0008,0000); on any exception it prints the working directory and the stack trace.
		 */
		public static void main (String[] args)
		{
			try {
			
if (args.length == 0) {
	long before=System.currentTimeMillis();
	jdbDicomDict td=new jdbDicomDict();
	long after=System.currentTimeMillis();
	System.out.println("done in: " + (after-before) + " ms");
	
	jdbDictElement jde=td.getField(new tag((short)8,(short)0));		
	System.out.println("done " + jde);			
	System.out.println("tag.group: " + jde.dTag.group + ", tag.element: " + jde.dTag.element + ", name: " + jde.tagName+ ", vr: " + jde.vr+ ", vm: " + jde.vm);		
	
		
	}

			} catch (Exception e)
			{
				System.out.println("CWD = " + System.getProperty("user.dir"));
				e.printStackTrace();
				}		
		}
}
