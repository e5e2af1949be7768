/*
 * Samples this process's resource use from the Linux proc filesystem. getCurrentMeasurement
 * refills one shared Properties object from the status file's key-value lines and from four
 * counters on the stat line. It then wraps a time-stamped copy in a Measurement, which reads as a
 * Map and parses sizes and times with getIntegerProperty.
 */
package com.ge.med.terra.jami;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ResourceMonitor {
	File procfs=null, statusfs=null, statfs=null;
	Properties props=new Properties();
	
	/**
	 * Resolves the proc files on the first call only, and throws IOException where /proc/self does
	 * not exist.
	 */
	private final void boot() throws IOException {
		if (procfs==null) {
			procfs=new File("/proc/self");
			if (!procfs.exists()) {
				throw new IOException("no procfs entry");
			}
			statusfs=new File(procfs,"status");
			statfs=new File(procfs,"stat");
		}
	}
	
	public Measurement getCurrentMeasurement() throws IOException {
		boot();
		String line;

		// Reused across calls, so it is emptied first; each Measurement keeps its own copy.
		props.clear();

		BufferedReader in;

		if (true) {
			in=new BufferedReader(new FileReader(statusfs));
			while((line=in.readLine())!=null) {
				// Splits once, at the first colon or whitespace character: "VmRSS:\t 1234 kB"
				// gives key VmRSS and, after trimming, value "1234 kB". Lines without either
				// character are skipped.
				String[] k=line.split("[:\\s+]",2);
				if (k.length==2) {
					props.setProperty(k[0].trim(), k[1].trim());
				}
			}
			in.close();
		}

		if (true) {
			in=new BufferedReader(new FileReader(statfs));
			while((line=in.readLine())!=null) {
				String[] k=line.split("[\\s+]");
				// Only a line of more than 38 fields whose second token opens the parenthesised
				// process name is read.
				if (k.length>38 && k[1].startsWith("(")) {
					int i=1;
					// A name with spaces spans several tokens, so i moves to the token that closes
					// it and later fields are counted from there; with no closing token nothing is
					// recorded.
					for(i=1; i<k.length && !k[i].endsWith(")"); i++);
					if (i<k.length) {
						// With a one-word name (i = 1), these are fields 10, 12, 14 and 15 of the
						// stat line. The fault counts stay bare; the " jiffies" suffix lets
						// getIntegerProperty scale the two times.
						props.setProperty("MinFLT", k[i+8]);
						props.setProperty("MajFLT", k[i+10]);
						props.setProperty("UTime", k[i+12]+jiffies);
						props.setProperty("STime", k[i+13]+jiffies);
					}
				}
			}
			in.close();
		}

		return new Measurement(props);
	}

	/**
	 * Prints twenty samples taken back to back; a failure, such as no /proc/self, prints a stack
	 * trace instead.
	 */
	public static void main(String[] args) {
		try {
			ResourceMonitor r=new ResourceMonitor();
			
			for(int i=0; i<20; i++) {
				Measurement m=r.getCurrentMeasurement();
				System.out.println("#"+i+": "+m);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Snapshot of one sample, seen as a Map of strings; put, remove and putAll throw
	 * UnsupportedOperationException, though clear still empties it.
	 */
	public class Measurement implements Map {
		private Properties props;

		public String getProperty(String name) {
			return props.getProperty(name);
		}

		/**
		 * Accepts a bare integer or "value unit". kB, mB and gB scale by powers of 1024 and
		 * jiffies by 10, so "9000 kB" gives 9216000. The product is long arithmetic, so sizes past
		 * 2 GB come out whole. A missing property ends in NullPointerException.
		 */
		public long getIntegerProperty(String name) {
			String s=getProperty(name);
			try {
				return Integer.parseInt(s);
			} catch (NumberFormatException nfe) {
				String[] k=s.split("[\\s+]");
				if (k.length==1) {
					return Integer.parseInt(k[0]);
				} else if (k.length==2) {
					int scale;
					if (k[1].equalsIgnoreCase("kb")) {
						scale=1024;
					} else if (k[1].equalsIgnoreCase("mb")) {
						scale=1024*1024;
					} else if (k[1].equalsIgnoreCase("gb")) {
						scale=1024*1024*1024;
					} else if (k[1].equalsIgnoreCase("jiffies")) {
						scale=10;
					} else {
						throw new NumberFormatException("unknown units "+k[1]);
					}
					return Long.parseLong(k[0])*scale;
				} else {
					throw nfe;
				}
			}
		}

		Measurement(Properties p) {
			// The clone detaches the snapshot from the monitor's Properties, which the next sample
			// clears; Time records the creation time in epoch milliseconds.
			props=(Properties)p.clone();
			props.setProperty(Time,Long.toString(System.currentTimeMillis()));
		}
		
		/**
		 * Appends name=value; a property that is absent prints as null.
		 */
		private void cat(String s, StringBuffer sb) {
			sb.append(s);
			sb.append('=');
			sb.append(getProperty(s));
			sb.append(';');
		}

		public String toString() {
	        StringBuffer sb = new StringBuffer(getClass().getName());
			sb.append('{');
			cat(Pid,sb);
			cat(Time,sb);
			cat(VmRSS,sb);
			cat(VmSize,sb);
			cat(UTime,sb);
			cat(STime,sb);
			sb.append('}');
			return sb.toString();
		}

		public int hashCode() { return props.hashCode(); }
		public int size() { return props.size(); }
		public void clear() { props.clear(); }
		public boolean isEmpty() { return props.isEmpty(); }
		public boolean containsKey(Object key) { return props.containsKey(key); }
		public boolean containsValue(Object value) { return props.containsValue(value); }
		public boolean equals(Object o) {
			if (o instanceof Measurement) {
				return props.equals(((Measurement)o).props);
			} else {
				return false;
			}
		}
		
		public Collection values() { return props.values(); }
		public void putAll(Map t) { throw new UnsupportedOperationException(); }
		public Set entrySet() { return props.entrySet(); }
		public Set keySet() { return props.keySet(); }

		public Object get(Object key) { return props.get(key); }
		public Object remove(Object key) { throw new UnsupportedOperationException(); }
		public Object put(Object key, Object value) { throw new UnsupportedOperationException(); }

		public static final String VmRSS="VmRSS";
		public static final String VmSize="VmSize";
		public static final String Time="Time";
		public static final String Pid="Pid";

		public static final String MinFLT="MinFLT";
		public static final String MajFLT="MajFLT";
		public static final String UTime="UTime";
		public static final String STime="STime";
	}
	
	private static final String jiffies=" jiffies";
}
