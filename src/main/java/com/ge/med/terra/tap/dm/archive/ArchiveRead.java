/*
 * Creates an "archive" DMSession, installs every file found under a fixed directory
 * (subdirectories are expanded by ArchiveSession.buildCompositeList), then prints how many
 * patients, studies, series and images the session holds before closing it. The constructor does
 * all of this in that order, so main only creates the object.
 */
package com.ge.med.terra.tap.dm.archive;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class ArchiveRead {

	public ArchiveRead(String [] args){
		for(int i=0;i < args.length;i++)
			System.err.println("args[" + i + "]===" + args[i]);
		DMSession sess = null;
		// On Windows, when arguments are given, the first argument goes to the session constructor and the remaining ones
		// form the source array; otherwise fixed values are used.
		if (System.getProperty("os.name").startsWith("Windows") && args.length > 0) {
			// With arguments {"a","b","c"}, the session gets "a" and the source array {"b","c"}.
			String[] fileSource = new String[args.length-1];
			for(int k=1;k<args.length;k++) fileSource[k-1] = args[k];
			sess = new DMSession("archive",args[0],fileSource);
		}
		else {
			sess = new DMSession("archive","arTest",null);

		}

		File []  filelist = new File("D:\\dev30\\mr").listFiles();
		// listFiles returns null when the path is missing or not a directory; the empty array lets
		// the run go on to the query with nothing installed.
		if (filelist == null) filelist = new File[0];
		ArrayList images = new ArrayList();
		for(int k=0;k < filelist.length;k++) {
			if (!filelist[k].isDirectory()){
				images.add(filelist[k]);
			}
			else ArchiveSession.buildCompositeList(images,filelist[k]);
		}
		File[] imgA = new File[images.size()];
		imgA = (File[])images.toArray(imgA);
		System.err.println("images.length==="+imgA.length);
		// The first failing install ends the loop and later files stay uninstalled, yet the query
		// and close still run.
		try {
		    for(int j=0;j < imgA.length;j++) {

				System.err.println("images.name==="+imgA[j].getAbsolutePath());
				sess.install(new FileInputStream(imgA[j]));
		    }
		 }
		 catch (Exception io) {
			 io.printStackTrace();
		 }

		 query(sess);
		 sess.close();

	}


	public static void main(String []  args) {

		ArchiveRead reader = new ArchiveRead(args);
	}


	static void query(DMSession sess) {

		// Each level is reached with getRelated from the level just above, so every printed count
		// is per parent.
		DMObject[] pats = sess.getChildren();
    System.err.println("number of patient in DB ===" + pats.length);

		for (int i=0;i < pats.length;i++){
			DMObject[] studies = pats[i].getRelated("study");
			System.err.println("number of studies for patient["+ i +"]===" + studies.length);
			for(int j=0;j < studies.length;j++){
				DMObject[] series = studies[j].getRelated("series");
				System.err.println("number of series of study["+j+"]===" + series.length);
				for(int k=0;k< series.length;k++) {
					DMObject[] images = series[k].getRelated("image");
					System.err.println("number of images for series["+k+"]===" + images.length);
				}
			}
		}



    }

}
