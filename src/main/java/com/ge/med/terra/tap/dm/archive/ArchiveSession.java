/*
 * Maintains a DICOMDIR-style directory file through a memory-mapped buffer, and copies incoming
 * DICOM files into the directory tree beside it. init works out the mount directory and the
 * directory file from the session string. It then either writes a fresh header or reads offsets
 * and byte order from an existing file. readItem decodes one record item at a byte offset into an
 * ArchiveNode whose sibling and child offsets link the patient, study, series and image records.
 * The navigation methods walk those links. install copies a stream to a temporary file and has
 * DicomCompositeArchive append its records at actualFileLength, then moves the file under the
 * mount. The mapped buffer mb is shared by all of this; most readers save and restore its
 * position, and close truncates the file to the last record.
 */
package com.ge.med.terra.tap.dm.archive;

import com.archimed.dicom.DicomObject;
import com.archimed.dicom.codec.Compression;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMEvent;
import com.ge.med.terra.tap.dm.DMEventListener;
import com.ge.med.terra.tap.dm.DMException;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiJob;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;
import com.ge.med.terra.tap.dm.peer.DMiSession;
import com.ge.med.terra.tap.dm.sessionFile.peerToPeerComm;
import com.ge.med.terra.tap.util.SimpleUtilities;
import com.ge.med.terra.tap.util.dicom.UidGenerator;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tag;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Implements DMiSession over one directory file; init must run before any other instance method,
 * because every navigation and install path reads mb, initFileLength and requiredIETags.
 */
public class ArchiveSession implements DMiSession {
	/**
	 * Subdirectory of the session directory that send("makeCD") deletes recursively before
	 * building the disc image.
	 */
	static final String REMOVE_FILES_DIR = "REMOVE";
	/**
	 * Extra bytes mapped beyond the file's length on every writable mapping; FileChannel.map grows
	 * the file to cover them, which leaves room for appended records, and close later truncates
	 * back to actualFileLength.
	 */
	private static final int PAD = 10000000;
	/**
	 * Used when no "readonly" parameter is given, so a writable session needs an explicit
	 * readonly=false.
	 */
	private static final boolean READ_ONLY_DEFAULT = true;
	
	/**
	 * Encoding schemes chosen by the "encoding" parameter or by send("Encoding=..."); install runs
	 * compressImage for any value other than NON_COMPRESSION.
	 */
	private static final int NON_COMPRESSION = 0;
	private static final int JPEGLossless = 1;
	
	private static final String JPEG = "JPEG";
	
	/**
	 * Subdirectory under the mount where install writes its temporary copies before moving them;
	 * close tries to delete it.
	 */
	private static final String NEW_FILES_DIR = "new";
	
	private static final boolean DBG = true;
	
	/**
	 * Level names returned by getLevel; ArchiveNode.level is compared with these ignoring case.
	 */
	private static final String PATIENT = "patient";
	private static final String STUDY = "study";
	private static final String SERIES = "series";
	private static final String IMAGE = "image";
	
	/**
	 * Record types that getLevel maps to the patient level; matching is done on upper-cased
	 * strings.
	 */
	private static final String PATIENT_TYPES_STR[] = { PATIENT,
			"HANGING PROTOCOL" };
	private static final String STUDY_TYPES_STR[] = { STUDY,
			"HL7 STRUC DOC" };
	private static final String SERIES_TYPES_STR[] = { SERIES };
	/**
	 * Record types that getLevel maps to the image level, so the navigation methods treat them as
	 * leaves at the fourth level.
	 */
	private static final String IMAGE_TYPES_STR[] = {
		IMAGE,
		"RT DOSE",
		"RT STRUCTURE SET",
		"RT PLAN",
		"RT TREAT RECORD",
		"PRESENTATION",
		"WAVEFORM",
		"SR DOCUMENT",
		"KEY OBJECT DOC",
		"SPECTROSCOPY",
		"RAW DATA",
		"REGISTRATION",
		"FIDUCIAL",
		"ENCAP DOC",
		"VALUE MAP",
		"STEREOMETRIC"
	};

	/**
	 * Static sets that the constructor fills with the upper-cased type strings; getLevel finds
	 * nothing in them until an instance has been constructed, and later instances re-add the same
	 * values without changing the sets.
	 */
	private static final Set<String> PATIENT_TYPES = new HashSet<String>(PATIENT_TYPES_STR.length);
	private static final Set<String> STUDY_TYPES = new HashSet<String>(STUDY_TYPES_STR.length);
	private static final Set<String> SERIES_TYPES = new HashSet<String>(SERIES_TYPES_STR.length);
	private static final Set<String> IMAGE_TYPES = new HashSet<String>(IMAGE_TYPES_STR.length);

	/**
	 * Mount directory as a File; the temporary and removal subdirectories are resolved under it.
	 */
	File dir;	//session directory
	
	/**
	 * Forced to true by init when the file is not writable, which makes install refuse and close
	 * skip truncation.
	 */
	boolean readOnlyArchive = READ_ONLY_DEFAULT;
	/**
	 * Byte offset where the first record item starts, just after the header's sequence start; for
	 * an existing file it comes from the (0004,1200) or (0004,1202) value.
	 */
	int initFileLength = 0; //1st composite offset
	/**
	 * Zero means not yet computed; install and getParentNodes then call findFileEnd, and install
	 * appends new records at this offset.
	 */
	long actualFileLength = 0; //last composite end offset
	
	/**
	 * Mapping of the whole directory file plus PAD when writable; it is shared by all readers and
	 * writers, which is why the methods that move its position are synchronized.
	 */
	MappedByteBuffer mb = null;

	/**
	 * Directory that holds the directory file; image paths from (0004,1500) are resolved against
	 * it.
	 */
	private String mount;
	private int dicomEncodingScheme = NON_COMPRESSION;
	private String session;
	/**
	 * Used only to read the header tags of an existing file before it is mapped.
	 */
	private dicomParser parser;
	
	/**
	 * Index i of levels matches row i of requiredIETags, the tags that DicomCompositeArchive
	 * stores in records at that level.
	 */
	private String levels[] = new String[] { "patient", "study", "series", "image" };
	private tag requiredIETags[][] = new tag[levels.length][];
	/**
	 * Open file behind mb; close and truncateToInitialSize close it, and reMapFile opens a new
	 * one.
	 */
	private RandomAccessFile out = null;
	
	/**
	 * Set from the header's transfer syntax of an existing file and applied to mb after mapping.
	 */
	private boolean littleEndian = true;
	
	/** DICOMDIR properties */
	private Properties dicomdirProps = new Properties();
	
	/** session properties */
	private Properties sessionProps = new Properties();
	
	/**
	 * Byte positions of the 4-byte values of (0004,1200) and (0004,1202); they stay -1 until
	 * constructHeader or loadTagFromExistingDicomDir sets them.
	 */
	private int firstPatientOffset = -1;
	private int lastPatientOffset = -1;

	/**
	 * 32 KiB copy buffer used by install; it is shared between calls, which install's
	 * synchronization keeps apart.
	 */
	private byte bbuff[] = new byte[32*1024];
	
	/** CD-burning path */
	private String path = null;

	/**
	 * Listener lists indexed by event ID and created on first use; IDs outside 0..9 make
	 * addDMEventListener throw ArrayIndexOutOfBoundsException, and fireEvent ignores them.
	 */
	private Vector[] listenerList = new Vector[10];

	protected peerToPeerComm p2pcomm;
	
	/**
	 * Fills the static record-type sets that getLevel depends on.
	 */
	public ArchiveSession() {
		for (String type : PATIENT_TYPES_STR)
			PATIENT_TYPES.add(type.toUpperCase());
		for (String type : STUDY_TYPES_STR)
			STUDY_TYPES.add(type.toUpperCase());
		for (String type : SERIES_TYPES_STR)
			SERIES_TYPES.add(type.toUpperCase());
		for (String type : IMAGE_TYPES_STR)
			IMAGE_TYPES.add(type.toUpperCase());
	}
	/**
	 * @param sessionArg
	 * @param params 
	 */
	public void init(String sessionArg, String params[]) {
		String session1=sessionArg;
		// Params count as named only when the first one contains '='; once that holds,
		// parseNamedParams requires every param to contain '='.
		if (null != params && params.length > 0 && params[0].indexOf("=") != -1) {
			// assume name=value pairs for params
			parseNamedParams(params);
		}
		// JPEG and NONE are accepted in any case; any other value throws before any file is
		// touched.
		String compression = sessionProps.getProperty("encoding");
		if(compression != null){
			if(compression.equalsIgnoreCase(JPEG))
				dicomEncodingScheme = JPEGLossless;
			else if (compression.equalsIgnoreCase("NONE"))
				dicomEncodingScheme = NON_COMPRESSION;
			else
				throw new IllegalArgumentException("Compression scheme not supported: " + compression);
		} else {
			dicomEncodingScheme = NON_COMPRESSION;
		}

		// The session is writable only when the property equals "true" ignoring case... inverted:
		// only the exact text "true" (any case) keeps it read-only, so any other value, such as
		// readonly=false, makes it writable.
		readOnlyArchive = sessionProps.getProperty("readonly", String.valueOf(READ_ONLY_DEFAULT)).equalsIgnoreCase("true");
		
		if(Tap.logLevel>=Tap.LEVEL_FINE)
		{
			Tap.log.fine("in session init");
			Tap.log.fine("session==="+session1);
		}
	    String dicomDir = null;
		// Separators are normalized to the platform's so that the lastIndexOf split below works
		// for input written in either style.
		String session2 = File.separatorChar == '/' ? session1.replace('\\', '/') : session1.replace('/', '\\');
		if (session2.indexOf(File.separatorChar) == -1) {
			// no file separator; assume we only have the mount
			mount = session2;
		} else {
		    int lastFileSepIndex = session2.lastIndexOf(File.separatorChar);
			mount = session2.substring(0, lastFileSepIndex);
			dicomDir = lastFileSepIndex >= (session2.length() - 1) 
				? null : session2.substring(lastFileSepIndex + 1);
			
			// A last path part other than DICOMDIR (matched ignoring case) is taken as a directory
			// to use or create, not as the file name.
			if (dicomDir != null && !dicomDir.equalsIgnoreCase("DICOMDIR")) {
				// we were given an arbitrary path; assume we want to create it
				mount += File.separatorChar + dicomDir;
				dicomDir = null;
			}
		}

		System.out.println("Mount = " + mount);
		System.out.println("DICOM Dir = " + dicomDir);
		
		dir = new File(mount);

		if (dicomDir == null) {
			dicomDir = "DICOMDIR";
		}

		session2 = mount + File.separator + dicomDir;

		System.out.println("Session File = " + session2);
		File sessionFile = new File(session2);
		boolean newArchive = false;
		// A missing file is created only for writable sessions, together with its parent
		// directories.
		if (!sessionFile.isFile()) {
			// create file
			if (readOnlyArchive) {
				throw new IllegalStateException("Need to create \"" + sessionFile + "\", but session is READ-ONLY");
			}
			try {
				File parentDir = sessionFile.getParentFile();
				if (null != parentDir && !parentDir.exists()) {
					parentDir.mkdirs();
				}
				sessionFile.createNewFile();
				
				out = new RandomAccessFile(sessionFile.getAbsolutePath(), "rw");
				
				// A new file has length 0, so the mapping covers exactly PAD bytes and extends the
				// file to that size.
				mb = out.getChannel().map(FileChannel.MapMode.READ_WRITE, 0,out.length()+PAD);
				
				// Properties must be loaded before loadRequiredIETags, which reads the per-level
				// tag lists from dicomdirProps.
				loadProperties();
	
				mb.order(ByteOrder.LITTLE_ENDIAN);
				littleEndian = true;
	
				// Writes the 128-byte zero preamble and the "DICM" marker of the DICOM Part 10
				// file format before the meta header.
				mb.put(new byte[128], 0, 128);
				mb.put((new String("DICM")).getBytes());
	
				constructHeader(mb);
	
				// constructHeader ends just after the record sequence start, so both lengths point
				// to where the first record item will go.
				initFileLength = mb.position();
				actualFileLength = mb.position();
				loadRequiredIETags();
				newArchive = true;
	
			} catch (IOException e) {
				throw new IllegalStateException("Error while creating \"" + sessionFile + "\": ", e);
			}
		}

		if(Tap.logLevel>=Tap.LEVEL_FINE)
		{
			Tap.log.fine("fixed session= "+ session2);
		}
		session = session2;

		// A new archive already has its offsets and tags, so the rest of the method (which is for
		// existing files) is skipped.
		if (newArchive) {
			return;
		}
		
		// Reads the header with the parser before mapping, to learn initFileLength, the offset
		// value positions and the byte order.
		loadTagFromExistingDicomDir();
		
		//open read-only if requested or if the file is not writable
		long secondPatientOffset = 0;
		try {
			// A read-only mapping covers exactly the file, while a writable one adds PAD for
			// appended records.
			if (readOnlyArchive || !sessionFile.canWrite()) {
				out = new RandomAccessFile(sessionFile.getAbsolutePath(), "r");

				secondPatientOffset = out.length() - 8;
				mb = out.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, out.length());
				mb.position((int) secondPatientOffset);
				
				// Recorded so that install and close behave as read-only even when only the file's
				// permissions forced this branch.
				readOnlyArchive = true;
			} else {
				out = new RandomAccessFile(sessionFile.getAbsolutePath(), "rw");

				secondPatientOffset = out.length() - 8;
				mb = out.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, out.length()+PAD);
				mb.position((int) secondPatientOffset);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Error while opening \"" + sessionFile + "\": ", e);
		}
		
		if (littleEndian){
			mb.order(ByteOrder.LITTLE_ENDIAN);
		}else{
			mb.order(ByteOrder.BIG_ENDIAN);
		}
		
		// When no record item starts at initFileLength the archive is empty: the configured tags
		// are used, and the append point is set right after the header.
		if (!loadTagFromExistingDicomDirA()) {
			// still need to set some basic session attributes...
			loadProperties();
			loadRequiredIETags();
			actualFileLength = initFileLength;
		}
	}

	/**
	 * Splits each param at its first '=', so "a=b=c" yields name "a" and value "b=c"; a repeated
	 * name keeps the last value.
	 */
	private void parseNamedParams(String[] params) {
		for (int i = 0; i < params.length; i++) {
			final String param = params[i];
			final int eqIdx = param.indexOf("=");
			if (eqIdx == -1) {
				throw new IllegalArgumentException("Wrong parameter syntax: " + param);
			}
			final String name = param.substring(0, eqIdx);
			final String value = param.substring(eqIdx + 1);
			sessionProps.setProperty(name, value);
		}
	}

	/**
	 * Always reopens the file read-write and maps it with PAD, placing mb at position; if opening
	 * or mapping throws, it returns without installing a new mapping.
	 */
	private void reMapFile(int position) {
		try { 
			out = new RandomAccessFile((new File(session)).getAbsolutePath(), "rw");
			try {
				mb = out.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, out.length()+PAD);
				mb.position(position);
			} catch (IOException e) {
			}
		} catch (FileNotFoundException e) { 
		} 
	}
	/**
	 * Derives the required tags of each level from records already in the file: it reads the first
	 * patient and follows first-child links down to an image, keeping each record's tags outside
	 * group 0x0004. It returns false when no item starts at initFileLength.
	 */
	private boolean loadTagFromExistingDicomDirA() {
		ArchiveNode pNode[] = new ArchiveNode[4];
		int i=0,k;
		pNode[i] = readItem(initFileLength);
		//get pNode position List: patient, study, series, first image 
		
		if (pNode[0] == null)
			return false;
		pNode[1] = getRepChildNode(pNode[0]);
		pNode[2] = pNode[1] == null ? null : getRepChildNode(pNode[1]);
		pNode[3] = pNode[2] == null ? null : getRepChildNode(pNode[2]);
		// With fewer than four levels present, the configured tags are loaded for every level
		// first, and the loop below then overrides only the levels that were found.
		if (pNode[3] == null) {
			// missing levels use the configured tags
			loadProperties();
			loadRequiredIETags();
		}
	
		for(i=0;i<pNode.length;i++)
		{
			if (pNode[i] == null)
				continue;
			tagValue tvs[] = pNode[i].tvs;
			List<tag> list = new ArrayList<tag>();
			for(k=0;k<tvs.length;k++)
			{
				// Group 0x0004 holds the directory's own structure tags (type, links, offsets), so
				// they are left out of the identifying tags.
				if(tvs[k].group != 4)
					list.add(new tag((short)tvs[k].group,(short)tvs[k].element));
			}
			requiredIETags[i] = list.toArray(new tag[list.size()]);
		}
		
		return true;
	}
	/**
	 * Reads the transfer syntax and both patient offset elements from the header and closes the
	 * parser; it throws IllegalStateException if parsing fails.
	 */
	private void loadTagFromExistingDicomDir() {
		
		parser = new dicomParser();
			
		try{
			parser.setFile(session);
		}
		catch(Exception e){
			throw new IllegalStateException("Error while parsing \"" + session + "\": ", e);
		}
		{
			tagValue tags[] = new tagValue[3];
			tags[0] = new tagValue(0x0002, 0x0010);//Encode scheme
			tags[1] = new tagValue(0x0004, 0x1200);//ref patient offset COS1
			tags[2] = new tagValue(0x0004, 0x1202);//ref patient offset COS2
			parser.fill(tags);
			parser.clearFile();
			
			// For example, an element whose tag starts at byte 300 has its 4-byte UL value at 308;
			// the reWrite methods store their ints at that position.
			firstPatientOffset = (int)tags[1].getOffset()+8;//8 accounts for the tag header
			lastPatientOffset = (int)tags[2].getOffset()+8; 
			
			if (tags[1].value == null)//DICOMDIR contains COS2 only
				initFileLength = (int)((Long)tags[2].value).longValue();
			else
				initFileLength = (int)((Long)tags[1].value).longValue();

			// Only the explicit VR big-endian syntax switches the order; any other or missing
			// syntax leaves the current setting, which starts as little endian.
			if(tags[0].value != null)
			{
				final String ts = (String)tags[0].value;
				if (ts.equals("1.2.840.10008.1.2.2")) {//explicit VR big endian
					littleEndian = false;
				}
				else if (ts.equals("1.2.840.10008.1.2.1")) {//explicit VR little endian
					littleEndian = true;
				}
			}
		}
	}

	
	/**
	 * Each of the four level names must be a key in dicomdirProps, because loadTags tokenizes the
	 * value it receives.
	 */
	private void loadRequiredIETags() {
		for (int i = 0; i < levels.length; i++) {
			loadTags(dicomdirProps.getProperty(levels[i]), i);
		}
	}

	/** 
	 *
	 * @param newEnd
	 */
	public synchronized void reWriteOffsetPatientOffset(int newEnd)	{
		final int pos = mb.position();
		
		mb.position(firstPatientOffset);
		mb.putInt(newEnd);
		mb.position(pos);
	}
	/** 
	 *
	 * @param newEnd
	 */
	public synchronized void reWriteOffsetLastPatientOffset(int newEnd) {
		final int pos = mb.position();
		
		mb.position(lastPatientOffset);
		mb.putInt(newEnd);
		mb.position(pos);
	}
	/** 
	 * Constructs DICOMDIR header
	 *  (0002,0000) UL group length
	 *  (0002,0001) OB
	 *  (0002,0002) UI media storage SOP class
	 *  (0002,0003) UI media storage SOP instance
	 *  (0002,0010) UI transfer syntax
	 *  (0002,0012) UI implementation class UID
	 *  (0002,0013) SH implementation version name
	 *  (0002,0016) AE source application entity title
	 *  (0004,1130) CS
	 *  (0004,1200) UL first patient offset
	 *  (0004,1202) UL last patient offset
	 *  (0004,1212) US
	 *  (0004,1220) SQ record sequence
	 *
	 * @param buff
	 */
	private void constructHeader(MappedByteBuffer buff)	{
		final long unknownData = 0L;
		final long tagGroupLength = 196L;
		final int offset = 0;

		final byte obVal[] = new byte[] {0,1};
		try {
			new ArchiveTagValue(0x0002, 0x0000, "UL", tagGroupLength).write(buff);
			new ArchiveTagValue(0x0002, 0x0001, "OB", obVal).write(buff);
			new ArchiveTagValue(0x0002, 0x0002, "UI", "1.2.840.10008.1.3.10").write(buff);
			new ArchiveTagValue(0x0002, 0x0003, "UI",  UidGenerator.newInstanceUID()).write(buff);
			new ArchiveTagValue(0x0002, 0x0010, "UI", "1.2.840.10008.1.2.1").write(buff);//little endian
			new ArchiveTagValue(0x0002, 0x0012, "UI", "1.2.276.0.7230010.3.0.3.4.1").write(buff);
			new ArchiveTagValue(0x0002, 0x0013, "SH", "AW4_1_03_5").write(buff);
			new ArchiveTagValue(0x0002, 0x0016, "AE", "napa").write(buff);
			new ArchiveTagValue(0x0004, 0x1130, "CS", "AW4_1_03_5").write(buff);
			new ArchiveTagValue(0x0004, 0x1200, "UL", unknownData).write(buff);//Patient Part Offset (COS1)
			// Each write leaves the position just after the value, so subtracting 4 gives the
			// start of the UL value; if the element ends at 290, the value sits at 286.
			firstPatientOffset = buff.position()-4;

			new ArchiveTagValue(0x0004, 0x1202, "UL", unknownData).write(buff);//Patient Part Offset (COS2)
			
			lastPatientOffset = buff.position()-4;
			new ArchiveTagValue(0x0004, 0x1212, "US", offset).write(buff);
	
			new ArchiveTagValue(0x0004, 0x1220, "SQ").write(buff);//start Attribute Items

			// pos is where the first record item will be written, so both offsets start out
			// pointing at the same place.
			final int pos = buff.position();
			/** set patient pointer	 */
			buff.position(firstPatientOffset);//patient items;
			buff.putInt(pos);
			
			/** adjust the last pointer position */
			buff.position(lastPatientOffset);//end patient items;
			buff.putInt(pos);

			buff.position(pos);
		} 
		catch (IOException e) {
			//ignore
		}
	}
	/**
	 * tagList has the form "group,element+group,element" in decimal, because Integer.parseInt is
	 * called without a radix; "16,16+16,32" yields (0x10,0x10) and (0x10,0x20). Values above 32767
	 * wrap when cast to short, for example 65534 becomes -2. An empty string yields an empty
	 * array.
	 */
	private void loadTags(String tagList, int level)
	{
		StringTokenizer st1 = new StringTokenizer(tagList,"+");
		StringTokenizer st2;
		requiredIETags[level] = new tag[st1.countTokens()];
		int i=0;
		while (st1.hasMoreTokens()) {
			st2 = new StringTokenizer(st1.nextToken(), ",");//(group,element)
			requiredIETags[level][i++] = new tag( (short)Integer.parseInt(st2.nextToken()), (short)Integer.parseInt(st2.nextToken()));
		}
	}
	/**
	 * Get the file end position of imported archive
	 */
	public synchronized void findFileEnd() {	
		mb.position(initFileLength);	//patient start place
	
		int group = mb.getShort()&0xffff;	
		int element = mb.getShort()&0xffff;
		
		// The first item tag is checked in the current byte order and then in the other one; if
		// neither matches, no records exist, the order is switched back, and the end is the
		// header's end.
		if((group != 0xfffe || element != 0xe000))//try the other endianess
		{
			changeMBEndian();	
			mb.position(initFileLength);//reset 
			
			group = mb.getShort()&0xffff; 
			element = mb.getShort()&0xffff;
			if((group != 0xfffe || element != 0xe000)){//try the other endianess
				changeMBEndian();
				actualFileLength = initFileLength;
				return;
			}
		}
		
		// The item length only needs to be skipped here, because every element is walked anyway.
		int item_size = mb.getInt();
		group = mb.getShort()&0xffff;	
		element = mb.getShort()&0xffff;
		while( group != 0xfffe || element != 0xe0dd ) {//until sequence delimiter
			new ArchiveTagValue(group, element, mb);
			if (!mb.hasRemaining())
				break;
			group = mb.getShort()&0xffff;	
			element = mb.getShort()&0xffff;
		}
		// When a delimiter was found, the extra 4 bytes step over its zero length field; when the
		// buffer ran out, the current position is taken as the end.
		if (!mb.hasRemaining()) {
			actualFileLength = mb.position();
		} else {
			// step over last element zero length
			actualFileLength = mb.position() + 4;
		}
	}

	/**
	 * Maps a directory record type to its level
	 * 
	 * @param type
	 * @return level
	 */
	public static String getLevel(String type) {
		final String uc = type.toUpperCase();
		if (PATIENT_TYPES.contains(uc)) {
			return PATIENT;
		}
		if (STUDY_TYPES.contains(uc)) {
			return STUDY;
		}
		if (SERIES_TYPES.contains(uc)) {
			return SERIES;
		}
		if (IMAGE_TYPES.contains(uc)) {
			return IMAGE;
		}
		throw new IllegalArgumentException("Unsupported Directory Record Type: " + type);
	}
	
	/**
	 * Returns the first child node, or null if there is none.
	 * @param node
	 * @return first child
	 */
	public ArchiveNode getRepChildNode(ArchiveNode node){
		if (node.firstChild > 0) 
			return readItem(node.firstChild);//first of siblings
		else
			return null;
	}
	/**
	 * Returns all direct children of the node.
	 * @param node
	 * @return all children
	 */
	public ArchiveNode[] getChildNodes(ArchiveNode node){
		ArchiveNode pNode;
		pNode = getRepChildNode(node);
		if (pNode==null)
			return null;
		
		List<ArchiveNode> lst = new ArrayList<ArchiveNode>();
		lst.add(pNode);
		while (pNode.nextSibling >0) {
			pNode = readItem(pNode.nextSibling);
			lst.add(pNode);
		}
		return lst.toArray(new ArchiveNode[lst.size()]);
	}

	/**
	 * Returns the descendants of the node at the given level.
	 * @param node
	 * @param level
	 * @return children at level
	 */
	public ArchiveNode[] getChildNodes(ArchiveNode node, String level) {
		ArchiveNode pNode[] = getChildNodes(node);
		if (pNode == null)
			return new ArchiveNode[0];
		
		while(pNode.length>0 && !pNode[0].level.equalsIgnoreCase(level))
		{
			List<ArchiveNode> loColl = new ArrayList<ArchiveNode>();
			for(int i=0;i<pNode.length;i++)
			{
				ArchiveNode xNode[] = getChildNodes(pNode[i]);
				if (xNode == null)
					continue;
				for(int j=0;j<xNode.length;j++)
				{
					loColl.add(xNode[j]);
				}
			}
			pNode = loColl.toArray(new ArchiveNode[loColl.size()]);
		}
		
		return pNode;
	}

	/**
	 * Returns the node followed by its next siblings
	 * @param node 
	 * @return ArchiveNode collection
	 */
	public ArchiveNode[] getSiblingNode(ArchiveNode node) {
		ArchiveNode pNode = node;
			
		List<ArchiveNode> lst = new ArrayList<ArchiveNode>();
		lst.add(pNode);
		while (pNode.nextSibling >0) {
			pNode = readItem(pNode.nextSibling);
			lst.add(pNode);
		}
		return lst.toArray(new ArchiveNode[lst.size()]);
	}
	/**
	 * Returns all siblings of the node, starting from the first one
	 * @param node 
	 * @return ArchiveNode collection
	 */
	public synchronized ArchiveNode[] getSiblingNodeA(ArchiveNode node) {
		ArchiveNode pNode = null, cNode;
		
		if(node.level.equalsIgnoreCase(PATIENT))
		{
			// The position is saved because getInt moves it, while readItem restores it on its
			// own.
			int pos = mb.position();
			mb.position(firstPatientOffset);
			final int firstPatOff = (int)mb.getInt() & 0xFFFFFFFF;
			cNode = readItem(firstPatOff);
			mb.position(pos);
		}
		else
		{
			if(node.level.equalsIgnoreCase(STUDY))
				pNode = getParentNodes(node, PATIENT);
			else if(node.level.equalsIgnoreCase(SERIES))
				pNode = getParentNodes(node, STUDY);
			else if(node.level.equalsIgnoreCase(IMAGE))
				pNode = getParentNodes(node, SERIES);
			if (pNode == null)
				return null;
			cNode = readItem(pNode.firstChild);
		}
		if (cNode == null)
			return null;
		List<ArchiveNode> lst = new ArrayList<ArchiveNode>();
		lst.add(cNode);
		while (cNode.nextSibling >0) {
			cNode = readItem(cNode.nextSibling);
			lst.add(cNode);
		}
		return lst.toArray(new ArchiveNode[lst.size()]);
	}
	/**
	 * Returns 1st image node of sub descendents
	 * @param node 
	 * @return thumbnail image node
	 */
	public ArchiveNode getRepImageNode(ArchiveNode node) {
		ArchiveNode pNode = node;
		
		while(!pNode.level.equalsIgnoreCase(IMAGE))
		{
			pNode = getRepChildNode(pNode);
			if (pNode == null)
				return null;
		}
		if(pNode.level.equalsIgnoreCase(IMAGE))
			return pNode;
		else
			return null;
	}

	/**
	 * Returns the node if its 1st descendent chain ends at an image
	 * @param node 
	 * @return node or null
	 */
	public synchronized ArchiveNode getRepImageNodeA(ArchiveNode node) {
		long pos = node.firstChild;
		ArchiveNode pNode1 = null;
		while(pos>0)
		{
			pNode1 = readItem(pos);
			pos = null == pNode1 ? -1 : pNode1.firstChild;
		}

		if(null != pNode1 && pNode1.level.equalsIgnoreCase(IMAGE))
			return node;
		else
			return null;
	}
	/**
	 * Returns all image nodes under node
	 * @param node 
	 * @return array of image nodes
	 */
	public ArchiveNode[] getAllImageNodes(ArchiveNode node) {
		ArchiveNode pNode[] = node == null ? null : getChildNodes(node);
		
		if(pNode != null && pNode.length>0)
		{
			while(pNode.length>0 && !pNode[0].level.equalsIgnoreCase(IMAGE)) {
				List<ArchiveNode> loColl = new ArrayList<ArchiveNode>();
				for(int i=0;i<pNode.length;i++) {
					ArchiveNode xNode[] = getChildNodes(pNode[i]);
					if (xNode == null)
						continue;
					for(int j=0;j<xNode.length;j++)
						loColl.add(xNode[j]);
				}
				pNode = loColl.toArray(new ArchiveNode[loColl.size()]);
			}
			return pNode.length > 0 ? pNode : null;
		}
		else
		{
			return null;
		}
	}
	/**
	 * Returns parent node with level
	 * @param node 
	 * @param level
	 * @return ArchiveNode at level
	 */
	public synchronized ArchiveNode getParentNodes(ArchiveNode node, String level){
			
		ArchiveNode pNode;
		//first verify the composite 
		pNode = getRepImageNode(node);
		if(null ==  pNode)
			return null;
		
		String filePath = pNode.getImagePath();
		final int pos = mb.position();
		// findFileEnd moves mb, which is why pos is saved first; the composite is then positioned
		// at the append point.
		if(actualFileLength==0)
			findFileEnd();
		
		mb.position((int)actualFileLength);

		DicomCompositeArchive mcomp = 
			new DicomCompositeArchive(this, new File(filePath), requiredIETags, mb, initFileLength);
		
		mb.position(pos);
		
		long cpatOffset = 0;
		if(level.equalsIgnoreCase(SERIES))
			cpatOffset = mcomp.getSeriesOffset();
		else if(level.equalsIgnoreCase(STUDY))
			cpatOffset = mcomp.getStudyOffset();
		else if(level.equalsIgnoreCase(PATIENT))
			cpatOffset = mcomp.getPatientOffset();

		if (cpatOffset > 0) {
			pNode = readItem(cpatOffset);
		} else {
			pNode = null;
		}
		
		return pNode;
	}

	/**
	 * Switches mb between the two byte orders; readItem and findFileEnd use it to probe which
	 * order the records are written in.
	 */
	private void changeMBEndian() {//toggle es
		if (mb.order() == ByteOrder.BIG_ENDIAN)
		{
			mb.order(ByteOrder.LITTLE_ENDIAN);
		}
		else
		{
			mb.order(ByteOrder.BIG_ENDIAN);
		}
	}
	/**
	 * read one item 
	 * 
	 * @param start
	 * @return ArchiveNode
	 */
	public synchronized ArchiveNode readItem(long start) {
		int pos = mb.position();

		mb.position((int)start);
		//look ahead into tag
		int group = mb.getShort()&0xffff;	
		int element = mb.getShort()&0xffff;
		
		if((group != 0xfffe || element != 0xe000))//try the other endianess
		{
			changeMBEndian();
			mb.position((int)start);	//reset 
			
			group = mb.getShort()&0xffff; 
			element = mb.getShort()&0xffff;
			if((group != 0xfffe || element != 0xe000)){//try the other endianess
				changeMBEndian();
				return null;//not an item
			}
		}
		
		// With a defined length, the bound becomes absolute: an item at 500 whose length reads 114
		// has its length read ending at 508, so it ends at 622. The undefined length 0xFFFFFFFF
		// reads as -1 and removes the bound.
		int item_size = mb.getInt() & 0xffffffff;
		if (item_size!=-1) { //defined length: item end position
			item_size = mb.position() + item_size;
		}
		else
			item_size = Integer.MAX_VALUE;

		Vector<ArchiveTagValue> vect = new Vector<ArchiveTagValue>();
		group = mb.getShort()&0xffff;	
		element = mb.getShort()&0xffff;
		if(group == 0xfffe && element == 0xe0dd) {
			//sequence delimiter: no item
			return null;
		}
		while((group != 0xfffe && element != 0xe00d) || 
				(group != 0xfffe && element != 0xe000)) {
			ArchiveTagValue tgVal = new ArchiveTagValue(group, element, mb);
			vect.add(tgVal);
			if (!mb.hasRemaining())
				return new ArchiveNode(start, vect); 
			group = mb.getShort()&0xffff;	
			element = mb.getShort()&0xffff;
			
			// A zero group marks zero-filled bytes past the last record, such as the mapped space
			// after the data.
			if(mb.position() > item_size || group==0) {
				break;
			}
		}

		int delEnd = mb.getInt();

		mb.position(pos);
		return new ArchiveNode(start, vect);
	}

	/**
	 * Inner class, so that its write methods reach the session's mb and getImagePath reaches
	 * mount. nextSibling, firstChild and type come from (0004,1400), (0004,1420) and (0004,1430);
	 * the offsets stay -1 when their tag is absent.
	 */
	public class ArchiveNode {
		public String level, type;
		public tagValue tvs[];
		
		public long nextSibling = -1;
		public long firstChild = -1;
		public long myOffset = -1;

		/**
		 * The link values are cast to Long and the type to String, so ArchiveTagValue must decode
		 * UL and CS values into those types.
		 */
		ArchiveNode(long start, Vector<ArchiveTagValue> vect){
			
			myOffset = start;
			tvs = new tagValue[vect.size()];
			
			for(int i=0;i<vect.size();i++) {
				ArchiveTagValue tgVal = vect.get(i);
				int group = tgVal.group;
				int element = tgVal.element;
				if(group==0x04 && element == 0x1430)
				{
					type = (String)tgVal.value;
					level = getLevel(type);
				}
				else if(group==0x04 && element == 0x1400)
					nextSibling = (Long)tgVal.value;
				else if(group==0x04 && element == 0x1420)
					firstChild = (Long)tgVal.value;
				
				tvs[i] = new tagValue(group, element);
				tagValue.copyFillData(tgVal, tvs[i]);
			}
		}
		public void print() {
			System.err.println("level="+level+", type="+type+", nextSib="+
					nextSibling+", fistChild="+firstChild+", myOffset="+myOffset);
		}
		/**
		 * Writes nextSibling, cast to int, 16 bytes past the item's start in mb, relying on that
		 * fixed layout of the record; mb's position is preserved.
		 */
		public void writeNextSiblingToDICOMDIR()
		{
			final int pos = mb.position();
			mb.position((int)myOffset+16);//nxtSibling
			mb.putInt((int)nextSibling);
			mb.position(pos);		
		}
		/**
		 * Writes firstChild, cast to int, 38 bytes past the item's start, under the same
		 * fixed-layout assumption.
		 */
		public void writeChildToDICOMDIR()
		{
			final int pos = mb.position();
			mb.position((int)myOffset+38);//child
			mb.putInt((int)firstChild);
			mb.position(pos);		
		}
		/**
		 * Joins the (0004,1500) path to mount after converting separators to the platform's; on
		 * Linux "IMG\\A\\1" becomes mount + "/IMG/A/1". Non-image nodes, and image nodes without
		 * that tag, give null.
		 */
		public String getImagePath() {
			if(level.equalsIgnoreCase(IMAGE))
			{
				for(int i=0;i<tvs.length;i++)
				{
					if(tvs[i].group==4 && tvs[i].element == 0x1500)
					{
						String subP = (String)tvs[i].value;
						String subPath;
						if (System.getProperty("os.name").startsWith("Windows"))
							subPath = subP.replace('/', File.separatorChar);
						else
							subPath = subP.replace('\\', File.separatorChar);
						return mount + File.separator + subPath;
					}
				}
			}
			return null;
		}
	}
	

	public void ClearCache() {
	}

	/**
	 * Children of the session are the patient-level records.
	 */
	public DMiObject[] getChildren(DMQuery query) {
		return getRelated(PATIENT, query);
	}

	/**
	 * The receiver always returns true, so every match is collected.
	 */
	public DMiObject[] getRelated(String relation, DMQuery query) {
		final List<DMiObject> lst = new ArrayList<DMiObject>();
		getRelated(relation, query, new DMiObjectReceiver() {
			public boolean gotOne(DMiObject obj) {
				lst.add(obj);
				return true;
			}
		});
		return lst.toArray(new DMiObject[0]);
	}

	/**
	 * Starts with the first patient and its following siblings, then descends level by level until
	 * the first node's level equals relation. Each node is wrapped as an ArchiveObject by its
	 * offset, a non-null query filters them, and a receiver that returns false stops delivery. An
	 * unknown relation descends to an empty set and delivers nothing.
	 */
	public void getRelated(String relation, DMQuery query, DMiObjectReceiver recv) {
		ArchiveNode node = readItem(initFileLength);//1st patient start position
		if(null == node)
			return;
		
		ArchiveNode[] chldColl = getSiblingNode(node);
		if(null == chldColl)
			return;
		while(chldColl.length>0 && !chldColl[0].level.equalsIgnoreCase(relation)) {
			List<ArchiveNode> loColl = new ArrayList<ArchiveNode>();
			for(int i=0;i<chldColl.length;i++) {
				ArchiveNode xNode[] = getChildNodes(chldColl[i]);
				if (xNode == null)
					continue;
				for(int j=0;j<xNode.length;j++)
					loColl.add(xNode[j]);
			}
			chldColl = loColl.toArray(new ArchiveNode[loColl.size()]);
		}
		for(int i=0; i<chldColl.length;i++) {
			final DMiObject dmi = new ArchiveObject(relation, null, this, chldColl[i].myOffset);
			if(null != query)
			{
				if(query.valid(dmi))
					if (!recv.gotOne(dmi))
						return;
			}
			else
			{
				if (!recv.gotOne(dmi))
					return;
			}
		}
	}

	public void getChildren(DMQuery query, DMiObjectReceiver recv) {
		getRelated(PATIENT, query, recv);
	}
	/**
	 * @param imageList
	 * @param directory
	 */
	static void buildCompositeList(ArrayList<File> imageList, File directory) {
		File files[] = directory.listFiles();
		for (int j = 0; j < files.length; j++) {
	      if (!files[j].isDirectory())
	         imageList.add(files[j]);
	      else
	    	  buildCompositeList(imageList, files[j]);
		}
	}

	/**
	 * Reads the whole DICOM object and compresses it only for JPEGLossless; whenever reading,
	 * compressing or writing throws, the object is written as read so far.
	 */
	private void compressImage(InputStream ins, FileOutputStream fos) {
		final DicomObject dobj = new DicomObject();
		try {
			dobj.read(ins);
			final Compression cdobj = new Compression(dobj);
			
			if (dicomEncodingScheme == JPEGLossless)
				cdobj.compress(8197);
			cdobj.getDicomObject().write(fos, true);
		} catch (Exception e) {
			try { dobj.write(fos, true); } catch (Exception e2) {}//error happened: still save
		}

	}

	/**
	 * Saves the stream to a temporary file, adds it to the DICOMDIR and
	 * moves the file to its archive location.
	 */
	public synchronized void install(InputStream ins) throws IOException {
		if (readOnlyArchive) {
			throw new IllegalStateException("Can't install: READ-ONLY MEDIA");
		}
		if(actualFileLength==0)
			findFileEnd();

		final File nfdir = new File(dir, NEW_FILES_DIR);
		if (!nfdir.exists())
			nfdir.mkdir();
		File tfile = File.createTempFile("comp", ".dcm", nfdir);
		FileOutputStream fos = new FileOutputStream(tfile);
		
		/** copy the stream into the temporary file */
		try {
			if (dicomEncodingScheme != NON_COMPRESSION) {
				compressImage(ins, fos);
			} else {
				// Copies in bbuff-sized chunks until read returns -1; reads of zero bytes write
				// nothing.
				int rout = 1;
				while (rout != -1) {
					rout = ins.read(bbuff);
					if (rout > 0)
						fos.write(bbuff, 0, rout);
				}
			}
		} finally {
			fos.close();
		}
		ins.close();
		
		final int pos = mb.position();
		mb.position((int)actualFileLength);
		
		DicomCompositeArchive mcomp = 
			new DicomCompositeArchive(this, tfile, requiredIETags, mb, initFileLength);

		if (mcomp.getImagePath().endsWith("DICOM")) {
			// skip non-ai dicom files
			mb.position(pos);
			tfile.delete();
			return;
		}
		File nfile = new File(mount, mcomp.getImagePath());
		File npDir = nfile.getParentFile();
		if (null != npDir && !npDir.exists()) {
			npDir.mkdirs();
		}

		tfile.renameTo(nfile);

		// mb is left at the new end, which is where the next install will append.
		actualFileLength = mb.position();

		// The event carries the file's absolute path with forward slashes in the sopClassUID
		// argument, and the native path as its location.
		sendEvent(1, nfile.getAbsolutePath().replace('\\', '/'), nfile.getAbsolutePath());
	}
	/**
	 * "Encoding=JPEG" gives "JPEG"; a string without '=' gives null.
	 */
	private String processValue(String str) {
		int indx = str.indexOf('=');
		if(indx>=0)
			return str.substring(indx+1,str.length());
		return null;
	}

	/**
	 * Handles "endWrite" in any case, plus the prefixes "Encoding", "path" and "makeCD" as
	 * written; any other request is ignored, and the result is always null. makeCD closes the
	 * archive and clears the new and removal subdirectories, builds archive.iso in the working
	 * directory with mkisofs, burns it with cdrecord on the first drive found, and maps the file
	 * again afterwards.
	 */
	public String[] send(String request) {
		String value;
		if (request.equalsIgnoreCase("endWrite")) { //update DICOMDIR
			close();
		} else if (request.startsWith("Encoding")) {
			value = processValue(request);
			if (value == null)
				throw new IllegalArgumentException("Not supported send string: " + request);
			if (value.equalsIgnoreCase(JPEG))
				dicomEncodingScheme = JPEGLossless;
			else if (value.equalsIgnoreCase("none"))
				dicomEncodingScheme = NON_COMPRESSION;
			else
				throw new IllegalArgumentException("Compression scheme not supported: " + value);
		} else if (request.startsWith("path")) {
			path = processValue(request);
		} else if (request.startsWith("makeCD")) {
			// The position is saved because close drops mb, and reMapFile restores it.
			final int position = mb.position();
			try {
				close();
				SimpleUtilities.deleteFilesRecursively(new File(dir, NEW_FILES_DIR));
				SimpleUtilities.deleteFilesRecursively(new File(dir, REMOVE_FILES_DIR));
				String cmdArray = "archive.iso";
				String cmd = "mkisofs -R -o " + cmdArray + "  " + dir;
				String cmdCookCDR = "cdrecord dev=1,0,0 ";
				final File f = new File(cmdArray);
				if(f.exists())
					f.delete();
				
				// On Windows, path names the directory holding the mkisofs and cdrecord
				// executables; if it is null, they are run without a directory.
				final String[] cdDeviceArray = getCdRom(path);
				
				if (null != cdDeviceArray && cdDeviceArray.length > 0) {
					if (System.getProperty("os.name").startsWith("Windows")) {//for windows
						if (path==null) {
							cmd = "mkisofs -R -o " + cmdArray + "  " + dir;
							cmdCookCDR = "cmd.exe /c start cdrecord ";
						} else {
							cmd = path+"\\mkisofs -R -o " + cmdArray + "  " + dir;
							cmdCookCDR = "cmd.exe /c start "+path+"\\cdrecord ";
						}
						cmdCookCDR = cmdCookCDR + "dev="+cdDeviceArray[0]+" ";
					} else {
						cmdCookCDR = "cdrecord dev="+cdDeviceArray[0]+" ";
					}

					Process p = Runtime.getRuntime().exec(cmd);
					// Both output streams are drained so that the child process cannot block on
					// full pipe buffers before waitFor returns.
					devnull(p.getInputStream());
					devnull(p.getErrorStream());
					p.waitFor();	
					
					int exitval = p.exitValue();
					System.out.println("exitValue==="+p.exitValue());
					
					// cdrecord runs only when mkisofs exits with 0; any other exit code ends the
					// command without an error.
					if (exitval == 0) {
						p = Runtime.getRuntime().exec(cmdCookCDR + cmdArray);
						devnull(p.getInputStream());
						devnull(p.getErrorStream());
						p.waitFor();
						p.exitValue();
						if(Tap.logLevel>=Tap.LEVEL_FINE)
						{
							Tap.log.fine("exitValue==="+p.exitValue());
							Tap.log.fine("position==="+position);
						}
					}
				} else {
					reMapFile(position);
					throw new IllegalStateException("No CD-ROM drive found");
				}
				
				reMapFile(position);
			} catch (Exception e) {
				e.printStackTrace();
				// A null mb means close succeeded but remapping did not happen, so the session is
				// mapped again before the exception is raised.
				if (mb == null)
					reMapFile(position);
				throw new DMException(e);
			}
		}
		return null;
	}
	/**
	 * Reads and discards the stream until end of file on a daemon thread, so the drain never keeps
	 * the JVM alive.
	 */
	public static void devnull(final InputStream ins) {
		Thread t = new Thread() {
			public void run() {
				byte[] buf = new byte[2000];
				try {
					while (ins.read(buf) >= 0)
						;
				} catch (IOException ex) {
				}
			}
		};
		t.setDaemon(true);
		t.setName("devnull");
		t.start();
	}
	/**
	 * Runs "cdrecord -scanbus" and keeps the first whitespace-separated token of each line that
	 * contains "Removable CD-ROM" after index 1; a line "\t1,0,0\t 1) ... Removable CD-ROM" yields
	 * "1,0,0". On IOException it prints the trace and returns the devices found so far.
	 */
	public static String[] getCdRom(String path) {
		ArrayList<String> al = new ArrayList<String>(3);
		try {
			Process p = null;
			String cmd;
			if (System.getProperty("os.name").startsWith("Windows")) {
				if (path == null)
					cmd = "cdrecord -scanbus";
				else
					cmd = path+"\\cdrecord -scanbus";
			} else {
				cmd = "cdrecord -scanbus";
			}
			p = Runtime.getRuntime().exec(cmd);
			devnull(p.getErrorStream());
			final LineNumberReader clnr = new LineNumberReader(new InputStreamReader(p.getInputStream()));
			while (true) {
				String line = clnr.readLine();
				if (line == null) {
					break;
				} 
				int indx = line.indexOf("Removable CD-ROM");
				if (indx > 1) {
					al.add(new StringTokenizer(line).nextToken());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return al.toArray(new String[al.size()]);
	}	

	/**
	 * Only an existing file that is not a directory is wrapped; otherwise the result is null.
	 */
	public DMiComposite getComposite(String compositePath) {
		final File f = new File(compositePath);
		if (f.exists() && !f.isDirectory()) {
			return new ArchiveComposite(f, this);
		}
		return null;
	}
	public void sendEvent(int eventID, String sopClassUID, Object location) {
		fireEvent(new DMEvent(eventID, sopClassUID ,location));
	}
	
	/**
	 * Listeners run on the caller's thread in registration order; an exception from one stops the
	 * rest.
	 */
	public void fireEvent(DMEvent ev) {

		try {
			if(listenerList[ev.getID()]==null)
				return ;
		} catch (ArrayIndexOutOfBoundsException e) { return ; }
		
		for (Iterator i=listenerList[ev.getID()].iterator();i.hasNext();) {
			DMEventListener l = (DMEventListener) i.next();
			l.actionPerformed(ev);
		}
	}
	


	/**
	 * Gathers the image-level descendants of the record at initFileLength through
	 * getAllImageNodes. Each is wrapped by its offset, and only the first composite that each
	 * ArchiveObject reports is kept.
	 */
	public DMiComposite[] getComposites() {
		
		final ArchiveNode pNode[] = getAllImageNodes(readItem(initFileLength));
		if(null == pNode)
			return new DMiComposite[0];
		List<DMiComposite> loColl = new ArrayList<DMiComposite>();
		for (int j=0;j<pNode.length;j++) {
			DMiComposite temp[] = (new ArchiveObject(IMAGE, null, this,pNode[j].myOffset)).getComposites(null);
			if(null!=temp)
				loColl.add(temp[0]);
		}
		if(loColl.size()>0)
			return loColl.toArray(new DMiComposite[loColl.size()]);
		else 
			return new DMiComposite[0];
	}

	/**
	 * Counting walks and wraps the whole tree through getComposites, so it costs as much as
	 * listing.
	 */
	public int getNumberOfComposites() {
		final DMiComposite lst[] = getComposites();
		return null == lst ? 0 : lst.length;
	}

	public void save(DMiObject object, Hashtable consumed) {
		final DMiComposite lst[] = object.getComposites(null);
		for (int i = 0; i < lst.length; i++) {
			save(lst[i], consumed);
		}
	}

	public void save(DMiObject[] object, Hashtable consumed) {
		for (int i = 0; i < object.length; i++) {
			save(object[i], consumed);
		}
	}

	/**
	 * Any failure while opening or installing is rethrown as a DMException.
	 */
	public void save(DMiComposite obj, Hashtable consumed) {
		try {
			final InputStream ins = obj.getInputStream();
			install(ins);
			ins.close();
			return;
		} catch (Exception x) {
			throw new DMException(x);
		}
	}

	/**
	 * Duplicates are not checked, so a listener added twice is called twice; removeDMEventListener
	 * removes one occurrence per event ID, following Vector.remove.
	 */
	public void addDMEventListener(int eventID, int priority, DMEventListener l) {
		if(listenerList[eventID]==null)
			listenerList[eventID]=new Vector();
		listenerList[eventID].add(l);
	}
	
	public void removeDMEventListener(DMEventListener l) {
		if(listenerList!=null!=true)
			return;
		for(int i =0; i<listenerList.length;i++) {
			if(listenerList[i]!=null)
				listenerList[i].remove(l);
		}
	}
	
	/**
	 * Truncate the file to its initial size (3rd party's archived media)
	 */
	public synchronized void truncateToInitialSize() {
		RandomAccessFile fos = null;
		try {
			mb.force();
			mb = null;
			out.close();
			System.gc();

			fos = new RandomAccessFile(session, "rw");
			fos.getChannel().truncate(initFileLength);
			fos.close();
			
			reMapFile(initFileLength);
			
		} catch (IOException e) {
			e.printStackTrace();
			if (null != fos)
				try { fos.close(); } catch (Exception e2) {/*ignore*/}
		}
	}
	/**
	 * findFileEnd runs first so that truncation keeps every record and removes only the PAD tail.
	 * Afterwards mb is null until reMapFile runs, so other methods cannot be used on the session.
	 * Deleting NEW_FILES_DIR succeeds only when it is empty, as File.delete does not remove
	 * non-empty directories.
	 */
	public synchronized void close() {
		RandomAccessFile fos = null;
		try {
			findFileEnd();
			
			mb.force();
			mb = null;
			out.close();
			System.gc();
			
			if (!readOnlyArchive) {
				fos = new RandomAccessFile(session, "rw");
				fos.getChannel().truncate(actualFileLength);
				fos.close();
			}
			
			/** Remove the new files dir */
			final File nfile = new File(dir, NEW_FILES_DIR);
			if (nfile.exists()) {
				nfile.delete();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			if (null != fos) {
				try { fos.close(); } catch (Exception ex) {/*ignore*/}
			}
		}
	}
	/**
	 * Install composites from directories
	 * @param directories - directories to scan recursively for dicom files
	 * @param close - not used
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void installFiles(File directories[], boolean close)
			                                        throws FileNotFoundException, IOException {
		File flist[];
		for (int i = 0; i < directories.length; i++) {
			flist = directories[i].isDirectory() ? directories[i].listFiles() : new File[] { directories[i] };
			
			final ArrayList<File> imageList = new ArrayList<File>();
			for (int j = 0; j < flist.length; j++) {
		      if(!flist[j].isDirectory())
		         imageList.add(flist[j]);
		      else
		    	  buildCompositeList(imageList, flist[j]);
			}
			
			final File[] fobjList = imageList.toArray(new File[imageList.size()]);
			for (int k = 0; k < fobjList.length; k++) {
				final FileInputStream fint = new FileInputStream(fobjList[k]);
				install(fint);
				fint.close();
			}
		}
	}

	public DMiJob asynSend(String request) {
		throw new UnsupportedOperationException("Method asynSend() not yet implemented.");
	}

	/**
	 * imageLoc must be the decimal byte offset of a record; an ArchiveObject is returned only when
	 * that record's level equals level, ignoring case.
	 */
	public DMiObject getDMiObject(String imageLoc, String level) {
		ArchiveNode pNode;
		pNode = readItem(Integer.parseInt(imageLoc));
		if(pNode.level.equalsIgnoreCase(level))
			return new ArchiveObject(level, null, this,Integer.parseInt(imageLoc));
		else
			return	null;	
	}

	public DMiJob[] getJobs() {
		throw new UnsupportedOperationException("Method getJobs() not yet implemented.");
	}	
	/**
	 * Loads defaults from the dicomDir.properties resource next to this class; a file named by the
	 * DICOMDIR system property then overrides the same keys. An IOException is logged, and
	 * whatever was loaded before it is kept.
	 */
	private void loadProperties() {
		FileInputStream fis = null;
		try {
			dicomdirProps.load(getClass().getResourceAsStream("dicomDir.properties"));
			// now check command line properties
			final Properties props = System.getProperties();
			String dicomDirPropFileName = props.getProperty("DICOMDIR");
			if (null != dicomDirPropFileName) {
				fis = new FileInputStream(dicomDirPropFileName);
				dicomdirProps.load(fis);
				fis.close();
			}
		} catch (IOException e) {
			Tap.log.log(Level.WARNING, "Error loading properties: ", e);
			try { if (null != fis) fis.close(); } catch (Exception e1) {/*ignore*/}
		}
	}
	
	/**
	 * Installs, through a DMSession, every file found under a fixed directory.
	 */
	public static void main(String[] args) throws IOException {
		// for testing
		DMSession session = new DMSession(new String[] { "pesi", "D:\\dev18\\pesiDB" });
		final File[] directories = new File[] { new File("c:\\images\\mr") };
		
		File flist[];
		for (int i = 0; i < directories.length; i++) {
			flist = directories[i].listFiles();
			if (flist == null) flist = new File[0];
			
			final ArrayList<File> imageList = new ArrayList<File>();
			for (int j = 0; j < flist.length; j++) {
		      if(!flist[j].isDirectory())
		         imageList.add(flist[j]);
		      else
		    	  buildCompositeList(imageList, flist[j]);
			}

			final File[] fobjList = imageList.toArray(new File[imageList.size()]);
			for (int k = 0; k < fobjList.length; k++) {
				final FileInputStream fint = new FileInputStream(fobjList[k]);
				session.install(fint);
				fint.close();
			}
		}
	}
	
}
