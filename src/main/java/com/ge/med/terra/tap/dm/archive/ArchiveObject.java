package com.ge.med.terra.tap.dm.archive;

import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.sessionFile.fileImage;
import com.ge.med.terra.tap.dm.sessionFile.fileImageManager;
import com.ge.med.terra.tap.util.SimpleUtilities;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/*
 * ArchiveObject.java
 *
 * Implementation of DMiObject
 */

public class ArchiveObject implements DMiObject, DMTagValueInterface {

	private ArchiveSession session = null;

	/** offset of the corresponding node in the DICOMDIR
	 * file of the session
	 */
	private long offset = -1;

	/** type of the object corresponds to a DICOM level... */
	private String type;

	/** lazily populated by {@link #getRepComposite()} and {@link #getComposites(DMQuery)} */
	private ArchiveComposite repComposite = null;

	/** Construct an object identified by file <code>offset</code> of the given type */
	public ArchiveObject(String type, File file, ArchiveSession session, long offset) {
		// type is required because the navigation and composite lookups compare it with
		// equalsIgnoreCase; the file argument is not kept, so the object is located only by
		// session and offset.
		if (type == null) {
			throw new DMException("Illegal arguments to ArchiveObject Constructor");
		}
		this.type = type;
		this.session = session;
		this.offset = offset;
	}

	public void setLock(int i) {
		throw new UnsupportedOperationException("Method getLock() not yet implemented.");
	}

	public int getLock() {
		throw new UnsupportedOperationException("Method getLock() not yet implemented.");
	}

	public String getType() {
		return type;
	}

	public Object getValue(DMTag tag) {
		return getRepComposite().getValue(tag);
	}

	/**
	 * Stores values of given tags in the argument array. Reads from
	 * representative composite for efficiency so does not guarantee
	 * consistency of values of child composites within this object.
	 */
	public void getValues(DMElement[] args) {
		getRepComposite().getValues(args);
	}


	/**
	 * Sets values of given tags in the <em>given object only</em> and not
	 * its children or parent(s).
	 *
	 * TODO: implement
	 */
	public void setValues(DMElement[] args) {
		if (session.readOnlyArchive) throw new RuntimeException("Can't update: READ-ONLY Media");
		throw new UnsupportedOperationException("Method setValues() not yet implemented.");
	}


	/* ========================== from DMiObject =========================== */

	public DMiComposite[] getComposites(DMQuery args) {
		/** the leaf object is the composite, so that just returns itself */
		if (type.equalsIgnoreCase("image")) return new ArchiveComposite[] {getRepComposite() };

		/** else find the number of representative composites in its descendants
		 * and return it as an array */
		ArchiveSession.ArchiveNode thisNode = session.readItem(offset);
		ArchiveSession.ArchiveNode[] imgNodes = session.getAllImageNodes(thisNode);
		// No image nodes found gives an empty array.
		if (null == imgNodes) return new ArchiveComposite[0];
		ArchiveComposite[] a = new ArchiveComposite[imgNodes.length];
		for (int i = 0; i < imgNodes.length; i++) {
			a[i] = new ArchiveComposite(new File(imgNodes[i].getImagePath()), session);
		}


		//hack the repComposite
		this.repComposite = a[0];
			
		return a;
	}


	/* ===================== utilities ================== */

	/**
	 * returns the representative composite; when it is (re)created, the
	 * tag/value pairs of its directory record (except group 0x0004)
	 * are put into its element cache
	 */
	public ArchiveComposite getRepComposite() {

		// The cached composite is reused only while its file still exists, since deleteFile moves
		// files away; otherwise it is rebuilt from the DICOMDIR record.
		if ((repComposite != null) && new File(repComposite.getFilePath()).exists()) return repComposite;

		ArchiveSession.ArchiveNode thisNode = session.readItem(offset);
		ArchiveSession.ArchiveNode repNode = session.getRepImageNode(thisNode);
		repComposite = new ArchiveComposite(new File(repNode.getImagePath()),
		                         session);
		tagValue[] tvs = repNode.tvs;
		// Group 0x0004 holds the DICOMDIR directory-structuring elements, which describe the
		// record rather than the image.
		for (int i = 0; i < tvs.length; i++)
			if (tvs[i].group != 0x4) repComposite.elemCache.put(new DMTag(tvs[i].group, tvs[i].element), tvs[i]);
		return repComposite;
	}

	/** based on {@link #getComposites(DMQuery)} */
	public int getNumberOfComposites(DMQuery args) {
		return getComposites(args).length;
	}


	/**
	 * Numbers follow depth, patient 0 to image 3; an unknown level gives -1 and so counts as above
	 * every known level.
	 */
	private int getLevelNumber(String level) {
		if (level.equalsIgnoreCase("patient")) return 0;
		if (level.equalsIgnoreCase("study")) return 1;
		if (level.equalsIgnoreCase("series")) return 2;
		if (level.equalsIgnoreCase("image")) return 3;
		return -1;
	}


	/*  ==================== navigation ===================== */


	public DMiObject[] getRelated(String level, DMQuery args) {
		// The receiver always returns true, so the enumeration is never cut short.
		final ArrayList list = new ArrayList();
		getRelated(level, args, new DMiObjectReceiver() {
			public boolean gotOne(DMiObject obj) {
				list.add(obj);
				return true;
			}
		});
		return (DMiObject[])list.toArray(new DMiObject[0]);
	}

	/**
	 * Same level yields only this object; a lower level yields each descendant in order until the
	 * receiver returns false; a higher level yields the single ancestor, if any. A null query
	 * accepts everything.
	 */
	public void getRelated(String level, DMQuery args, DMiObjectReceiver r) {

		int thisNode = getLevelNumber(type);
		int levelNode = getLevelNumber(level);

		if (thisNode == levelNode) {
			if (args != null) {
				if (args.valid(this)) {
					boolean cont = r.gotOne( (DMiObject) this);
					if (!cont) return;
				}
			}
			else {
				boolean cont = r.gotOne( (DMiObject) this);
				if (!cont) return;
			}
		}
		//find downward
		else if (levelNode > thisNode) {
			ArchiveSession.ArchiveNode thisNode1 = session.readItem(offset);
			ArchiveSession.ArchiveNode[] ancNodes = session.getChildNodes(thisNode1, level);
			boolean cont = true;
			for (int k = 0; k < ancNodes.length; k++) {
				// Each match is a new object known only by its offset, sharing no cached
				// composite.
				ArchiveObject temp = new ArchiveObject(level, null, session, ancNodes[k].myOffset);

				if (args != null) {
					if (args.valid(temp)) {
						cont = r.gotOne( (DMiObject) temp);
						if (!cont) return;
					}
				}
				else {
					cont = r.gotOne( (DMiObject) temp);
					if (!cont) return;
				}
			}
		}

		//find upward
		else {
			ArchiveSession.ArchiveNode thisNode1 = session.readItem(offset);
			ArchiveSession.ArchiveNode ancNode = session.getParentNodes(thisNode1, level);

			if (null == ancNode) return;

			ArchiveObject temp = new ArchiveObject(level, null, session, ancNode.myOffset);

			if (args != null) {
				if (args.valid(temp)) {
					boolean cont = r.gotOne( (DMiObject) temp);
					if (!cont) return;
				}
			}
			else {
				boolean cont = r.gotOne( (DMiObject) temp);
				if (!cont) return;
			}

		}

	}
	/** based on {@link #getRelated(String, DMQuery)} */
	public int getNumberOfRelated(String level, DMQuery args) {
		return getRelated(level, args).length;
	}

	/* ======================= update ==================== */

	/**
	 * TODO: implement
	 * @param level
	 * @param funcName
	 */
	void deleteDir(String level, String funcName) {

	}

			/**
			 * Records one rename so a failed batch can be undone.
			 */
			private class MovedFile {

				public File oldFile;
				public File newFile;
				public MovedFile(File oldFile, File newFile) {
					this.oldFile = oldFile;
					this.newFile = newFile;
				}
			}

		//**delete one patient**//
		private void deletePatient(ArchiveSession.ArchiveNode node) {
			boolean isLastPatient = false;//this is the flag for last patient
			//delete image corresponding with this node from disk//
			deleteFile(node);
			// A patient at initFileLength is the head of the patient list, so no sibling points to
			// it and the root patient offset is moved instead.
			if(session.initFileLength == node.myOffset) {
				if(node.nextSibling != 0) {
					session.reWriteOffsetPatientOffset((int)node.nextSibling);
				}
				else {
					session.reWriteOffsetPatientOffset(session.initFileLength);
					// This was the only patient: the file length is reset to its initial value,
					// and the sequence end is rewritten after the files are moved.
					isLastPatient = true;
					session.actualFileLength = session.initFileLength;
				}
			}
			else {
	/*****************************************************************************************
	For sibling level nodes (images within a series, series within a study,
	studies within a patient, or patients within a file), this field
	contains the offset of the next such record within the file.
	If there are no more sibling records at this level in the hierarchy
	its value is the hexadecimal number 00000000. For sibling records,
	this field should be set to a value so the whole tree may be traversed
	in the direction specified in file-set-ID.
	******************************************************************************************/
				/****get all sibling patient nodes which myoffset is less than this node******/
				ArchiveSession.ArchiveNode[] psNodeA = session.getSiblingNodeA(node);
				// Unlinks the patient by pointing its predecessor past it; if no sibling points
				// here, no pointer changes.
				if(null != psNodeA) {
					for(int i=0;i<psNodeA.length;i++) {
						if(psNodeA[i].nextSibling == node.myOffset) {
							psNodeA[i].nextSibling = node.nextSibling;
							psNodeA[i].writeNextSiblingToDICOMDIR();
							break;
						}
					}
				}
			}
			//final to rewrite the ending of the DICOM file//
			if(isLastPatient) {
				session.mb.position(session.initFileLength + 8);
				try{
					ArchiveTagValue.seqEnd.write(session.mb);
				}catch(IOException ex) {
					throw new DMException("Can't write DICOMDIR sequence end: " + ex.getMessage());
				}
			}
		}

		//***delete corresponding file from disk***//
		private void deleteFile(ArchiveSession.ArchiveNode node) {
			// Deletion is all or nothing: every image file is first renamed into a REMOVE tree
			// under session.dir, and files are deleted only if every rename succeeded; otherwise
			// the ones already moved are renamed back.
			DMiComposite[] composites = new ArchiveObject(node.level,null,session,node.myOffset).getComposites(null);
			System.err.println("session.dir==="+session.dir);
			Vector movedFiles = new Vector();
			String oldName,newName;
			int lengthOfRootArc = session.dir.getAbsolutePath().length();
			boolean deleteFail = false;

			for(int i = 0;i < composites.length;i++) {
				//change the position where the file is removed to//
				oldName = composites[i].getFilePath();
				// The path relative to session.dir is kept, e.g. /arc/P1/S1/IM1 becomes
				// /arc/REMOVE/P1/S1/IM1; this needs every composite file to lie below session.dir.
				newName = session.dir.getAbsolutePath() + File.separator + "REMOVE" +
				                     oldName.substring(lengthOfRootArc,oldName.length());
				File newFile = new File(newName);
				File parent = newFile.getParentFile();
				if(null != parent) {
					if(!parent.exists()) {
						parent.mkdirs();
					}
				}

				File oldFile = new File(oldName);
				boolean renamed = oldFile.renameTo(newFile);
				if(renamed) {
					movedFiles.add(new MovedFile(oldFile,newFile));
				} else {
				//delete fail. restore all file//
					deleteFail = true;
					break;
				}
			}

			if(!deleteFail) {
				//delete all image from disk//
				int indx = -1;
				// Walks up from the first file's path, e.g. /arc/P1/S1, then /arc/P1, then /arc;
				// File.delete fails on a non-empty directory, so only directories left empty are
				// removed.
				String tempDir = composites[0].getFilePath();
				// remove the parent directories of the first file, as far as they are empty
				while((indx = tempDir.lastIndexOf(File.separator)) >= 0) {
					String removeFile = tempDir.substring(0,indx);
					File removeFileDir = new File(removeFile);
					removeFileDir.delete();
					tempDir = tempDir.substring(0,indx);
				}
				File deleteDir = new File(session.dir.getAbsolutePath() + File.separator + "REMOVE");
				// The whole REMOVE tree goes at once, including the files just moved into it.
				SimpleUtilities.deleteFilesRecursively(deleteDir);
			} else {
				//restore the file name. renamed the changed file name
				for(int i=0;i<movedFiles.size();i++) {
					MovedFile mf = (MovedFile)movedFiles.get(i);
					mf.newFile.renameTo(mf.oldFile);
				}
				throw new DMException("Can't delete: a file could not be moved");
			}
		}


	/** delete this object (and its descendents) from the database */
	public void delete() {
		System.err.println("in delete...");
		if (session.readOnlyArchive) throw new RuntimeException("Can't Delete: ReadOnly Media");

		ArchiveSession.ArchiveNode thisNode = session.readItem(offset);
		/*****************************************************************************************/
		//to delete a patient
		/*****************************************************************************************/
		if(thisNode.level.equalsIgnoreCase("patient")) {
			deletePatient(thisNode);
			return;
		}
		/*****************************************************************************************/
		//to delete this node(at this level is "study" or "series" or "image")
		/*****************************************************************************************/
		ArchiveSession.ArchiveNode pnode = getParentNode(thisNode);
		//if this one has siblings
		/*****************************************************************************************/

		if (thisNode.nextSibling > 0) {

		 if (pnode != null) {
			ArchiveSession.ArchiveNode[] allSibNodes = session.getChildNodes(pnode);
			//find the sibling whose next offset points to this node
			boolean reunitePointers = false;
			int i = 0;
			for (i = 0; i < allSibNodes.length; i++) {
				if (allSibNodes[i].nextSibling == offset) {
					reunitePointers = true;
					break;
				}
			}
			/** the list of siblings can be re-united */
			if (reunitePointers) {
				deleteFile(thisNode);
				allSibNodes[i].nextSibling = thisNode.nextSibling;
				allSibNodes[i].writeNextSiblingToDICOMDIR();
				return;
			} /** we are the first in the list of siblings */
			else {
				deleteFile(thisNode);
				pnode.firstChild = thisNode.nextSibling;
				pnode.writeChildToDICOMDIR();
				return;
			}
		  }
		}
     else 		/******************************************************************************/
		//this one is the last one in list of images
    /******************************************************************************/
		//we don't need to update our own next offset in the DicomDir file,
		//but we need to clear the next offset of the previous sibling
		 {
			if (pnode != null) {
				ArchiveSession.ArchiveNode[] allSibNodes = session.getChildNodes(pnode);
				//find the sibling whose next offset points to this node

				boolean updateSiblingofLast = false;
				int i = 0;
				for (i = 0; i < allSibNodes.length; i++) {
					if (allSibNodes[i].nextSibling == this.offset) {
						updateSiblingofLast = true;
						break;
					}
				}
				//a previous sibling points to us
				if (updateSiblingofLast) {
					deleteFile(thisNode);
					allSibNodes[i].nextSibling = 0; //equivilent to null
					allSibNodes[i].writeNextSiblingToDICOMDIR();
					return;
				}
			}
		}
		//this node is the only child, so the parent is deleted
		if (pnode != null) {
			System.err.println("in delete ....pnode is not null ....mb.position==="+session.mb.position());
			new ArchiveObject(pnode.level, null, session, pnode.myOffset).delete();
		}

	}

	/**
	 * Returns the node one level up, or null for a patient or an unknown level.
	 */
	ArchiveSession.ArchiveNode getParentNode(ArchiveSession.ArchiveNode nd) {

		if (nd.level.equalsIgnoreCase("patient")) return null;
		else if (nd.level.equalsIgnoreCase("study")) return (ArchiveSession.ArchiveNode)session.getParentNodes(nd, "patient");
		else if (nd.level.equalsIgnoreCase("series")) return (ArchiveSession.ArchiveNode)session.getParentNodes(nd, "study");
		else if (nd.level.equalsIgnoreCase("image")) return (ArchiveSession.ArchiveNode)session.getParentNodes(nd, "series");
		return null;
	}

	/* =============  from DMTagValueInterface == */

	/**
	 * returns only the tags populated in the <em>representative</em>
	 * composite object
	 */
	public DMTag[] getTags() {
		return getRepComposite().getTags();
	}

	/**
	 * collects the pixel data of all composites of this object,
	 * in the order of the composites
	 */
	public BufferedImage[] getPixelData(DMTag[] tag) {
		// Images are concatenated in composite order.
		DMiComposite[] comps = getComposites(null);
		ArrayList a = new ArrayList(comps.length);
		for (int i = 0; i < comps.length; i++) {
			BufferedImage[] b = comps[i].getPixelData(tag);
			for (int j = 0; j < b.length; j++) a.add(b[j]);
		}
		return (BufferedImage[])a.toArray(new BufferedImage[a.size()]);
	}

	public void attach() {}

	public void detach() {}


	public String getID() {
		// The DICOMDIR offset identifies the object only within its own session.
		return  Long.toString(this.offset);
	}

	public DMiImage[] getImages(DMTag[] tag) {
		//stop handle cache temporarily.
		fileImageManager.getInstance().setPause(true);
		DMiComposite[] allcomps = getComposites(null);
		ArrayList a = new ArrayList(allcomps.length);
	    for (int i=0;i<allcomps.length;i++) {
			fileImage[] b = fileImage.getImages(allcomps[i],tag);
			if(b != null)
				for(int j=0;j<b.length;j++) a.add(b[j]);
		}

		fileImageManager.getInstance().setPause(false);

		return (DMiImage[])a.toArray(new DMiImage[a.size()]);
	}

}
