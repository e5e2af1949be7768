/*
 * Loads a properties resource into a static Properties table when the lazily created instance is
 * first built. It then reports the version string, any named property, a parsed build timestamp
 * and a text listing of all properties. getVersion must run before any instance method can be
 * used, since construction is what fills the table; print, printVersion and main write the same
 * data to standard output.
 */
package com.ge.med.idc;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
* Interface to get versioning information.
*
*/
public final class version implements XjVersion {
  private String versionNo = "IDC_XXXXXXXX";
  /**
   * Static and shared, so every instance reads the same table, filled by the constructor.
   */
  private static Properties prop = new Properties();
  private static version singleton = null;

  private version() {
    loadPropertyValues("version.properties");
  }

  private void loadPropertyValues(String filename) {
    // Any failure is swallowed and leaves versionNo at its initial value; this includes a missing
    // resource, whose null stream makes Properties.load throw.
    try {
      // Class.getResourceAsStream resolves a bare name against this class's package directory.
      InputStream in = getClass().getResourceAsStream(filename);
      try {
        prop.load(in);
      } finally {
        if (in != null) in.close();
      }
      // A loaded file that lacks idc.version yields the fallback given here, not the field's
      // initial value.
      versionNo = (String) prop.getProperty("idc.version", "XXXXXX");
    }
    catch (Exception e) { ;
    }
  }

  /**
   * Get the singleton version object.
   */
  public final static version getVersion() {
    // Not synchronized; the first caller triggers the resource load.
    if (singleton == null)  singleton = new version();
    return singleton;
  }

  /**
   * Get the version of this jar file.
   */
  public final String getVersionString() { return versionNo; }
  public final String getProperty (String propname) { return prop.getProperty(propname); }

  /** Print version information. */
  public final void print() {
    System.out.println("IDC (Interface Definition Component)");
    System.out.println("Example Imaging Corp.");
    System.out.println("Authors:  Alice Example, Bob Sample, Carol Placeholder, Dan Demo.");
    System.out.println("Version    : " + versionNo);
  }

  public static void main(String args[]) {
    version v = version.getVersion();
    v.printVersion();
  }

  public void printVersion() {
    print();
    System.out.println("Build Date ---" + new Date(getBuildDate()) + "---");
    // Properties.list shortens values longer than 40 characters, so this is a summary rather than
    // an exact dump.
    prop.list(System.out);
  }

  public long getBuildDate() {
    // Date, space, hour, colon, then minutes and seconds run together as four digits, then a
    // numeric zone offset.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mmss Z");
    String buildDate = (String) prop.getProperty("idc.build_date", "20050830 17:0000 -0500");
    long t =0;
    try {
      t = ((java.util.Date)(formatter.parse(buildDate))).getTime();
    }
    catch (ParseException e) {
      e.printStackTrace();
      // On a parse failure the method returns this fixed millisecond value instead of throwing.
      t = 1125429907108L;
    }
    return t;
  }

  public String getDependency() {
    final StringBuffer buf = new StringBuffer();
    // Minimal Writer that appends everything to buf; flush and close have nothing to release.
    Writer wr = new Writer() {
      public void write(char[] cbuf, int off, int len) throws IOException {
        buf.append(cbuf, off, len);
      }
      public void flush() throws IOException {}
      public void close() throws IOException {}
    };
    PrintWriter out = new PrintWriter(wr);
    prop.list(out);
    // Closing flushes the PrintWriter into buf before buf is read.
    out.close();
    return buf.toString();
  }

  public String getComponentName() {
    return "IDC";
  }
}
