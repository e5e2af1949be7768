package com.ge.med.cse.apps.cdviewer;

import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMSystem;
import com.ge.med.terra.tap.dm.peerutils.DefaultSystem;

/**
 * The DM system of the media viewer: its local database is the session of the disk at
 * REPOSITORY_PATH, of type REPOSITORY_TYPE ("archive" by default), as the data selector opens it.
 */
public class MVDMSystem extends DefaultSystem {

	private static MVDMSystem system = null;

	/**
	 * DMSystem.getDMSystem asks for this, so every caller shares one system.
	 */
	public DMSystem getSystem() {
		synchronized (MVDMSystem.class) {
			if (system == null) {
				system = this;
			}
			return system;
		}
	}

	public String getSystemName() {
		return "MediaViewer";
	}

	public synchronized DMSession getLocalDB() {
		if (dmss == null) {
			String type = System.getProperty("REPOSITORY_TYPE", "archive");
			String rep = System.getProperty("REPOSITORY_PATH", System.getProperty("user.dir", "."));
			dmss = new DMSession(new String[] { type, rep });
		}
		return dmss;
	}
}
