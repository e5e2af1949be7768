package com.ge.med.terra.jami;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Properties;

public final class version {
	/**
	 * Kept when the properties resource can't be read.
	 */
	private String versionNo = "JAMI_XXXXXXXX";
	private static Properties prop = new Properties();
	private static version singleton = null;

	private version() {
		// The resource name is resolved relative to this class's package.
		loadPropertyValues("version.properties");
	}

	private void loadPropertyValues(String propertyFileName) {

		try (InputStream in = getClass().getResourceAsStream(propertyFileName)) {

			// A missing resource gives a null stream. load() then throws, the catch swallows it,
			// and the default stays.
			prop.load(in);

			// The file loaded but lacks the key; this distinct default tells that case apart from
			// a missing file.
			versionNo = prop.getProperty("jami.version", "XXXXXX");

		}
		catch (Exception e) {
			// keep the default version when the file can't be read
		}
	}

	/**
	 * Returns the single version instance, creating it if necessary.
	 */
	public final static version getVersion() {
		if (singleton == null) {
			singleton = new version();
		}
		return singleton;
	}

	public final String getVersionString() {
		return versionNo;
	}

	/**
	 * Returns a property from the version properties.
	 */
	public final String getProperty(String value) {
		return prop.getProperty(value);
	}

	/**
	 * Prints default "version" information
	 */
	public final void print() {
		System.out.println("JAMI (Java Medical Imaging Toolkit)");
		System.out.println("Example Medical Corp.  Clinical Software Engineering");
		System.out.println("Authors    : Alex Sample, Jamie Doe, Chris Example");
		System.out.println("Version    : " + versionNo);
	}

	public static void main(String[] args) {
		version.getVersion().printVersion();
	}

	/**
	 * Returns the build date.
	 */
	public String getBuildDate() {
		// Returned when the key is absent or the file is missing.
		return prop.getProperty("jami.build_date", "99999999");
	}

	/**
	 * Returns the component name.
	 */
	public String getComponentName() {
		return "JAMI";
	}

	/**
	 * Returns the listing of all version properties.
	 */
	public String getDependency() {
		final StringBuffer buf = new StringBuffer();

		// Collects the listing into buf. Properties.list() writes a header line and shortens
		// values longer than 40 characters.
		Writer out = new Writer() {
			public void close() throws IOException {
			}

			public void flush() throws IOException {
			}

			public void write(char[] cbuf, int off, int len) throws IOException {
				buf.append(cbuf, off, len);
			}
		};
		PrintWriter writer = new PrintWriter(out);
		prop.list(writer);
		writer.close();
		return buf.toString();
	}

	/**
	 * Prints the version, the build date and all the properties.
	 */

	public void printVersion() {
		print();
		System.out.println("JAMI Build Date: " + getBuildDate());
		prop.list(System.out);
	}

}
