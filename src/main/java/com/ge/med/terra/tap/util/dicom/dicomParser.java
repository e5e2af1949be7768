package com.ge.med.terra.tap.util.dicom;

import com.archimed.dicom.DDictBase;
import com.archimed.dicom.DDictEntry;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.util.SimpleUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * The dicomParser class parses data elements from a stream.
 */
public class dicomParser {

    private static final int MAX_BUFFER_SIZE = Integer.MAX_VALUE - 8;
    public static final int BIG_LEN = 20000000; // if tag length is greater than this
    // a message is logged
    public boolean noI18N = false;				// disable international characters
    boolean brokenGroup2;
    private InputStream istream;

    private boolean littleEndian;
    private boolean explicitVR;
    private boolean forceBigEndianImage;
    private boolean syntaxLock;
    private int off, fileOff, minLeft, readBlock;
    private int buffSize = 8192;
    private byte[] data = new byte[buffSize];
    private int bytesInData;
    private boolean noMoreData;
    private boolean exitNow;
    private String fileName;
    private boolean parsingUnknownSequenceAsImplicit = false;
    private String specificCharset;
    private DicomCharSet[] dicomCharsets;
    public static jdbDicomDict dict = new jdbDicomDict();
    private PrintWriter out = null;



    public dicomParser() {
        resetflags();
    }

    /**
     @param filename    Full file name of the image file to open.
     @exception   FileNotFoundException   Thrown if file not found.
     */
    public dicomParser(String filename) throws FileNotFoundException {
        setFile(filename);
    }

    /**
     @param in    FileInputStream for the image that is being parsed
     */
    public dicomParser(FileInputStream in) throws FileNotFoundException {
        setFile(in);
    }



    private final void resetflags() {
        littleEndian = true;
        explicitVR = true;
        syntaxLock = false;
        off = 0;
        fileOff = 0;
        minLeft = 256;
        readBlock = 512;
        brokenGroup2 = false;
        specificCharset = null;
        dicomCharsets = DicomCharSet.getDefaultCharSet();
        exitNow = false;
        noMoreData = false;
        forceBigEndianImage = false;
    }

    /**
     * Returns the name of current dicom file.
     @return known filename or an empty string if setFile(InputStream) was used.
     */
    public final String getFileName() {
        return null != fileName && 0 < fileName.length() ? fileName : "";
    }

    /**
     * Attempts import a DICOM file, and throws an exception if not found,
     * or not a valid DICOM file.
     @param fileName Full file name of DICOM file to import.
     @exception   FileNotFoundException   Thrown if the DICOM file wasn't found.
     */
    public void setFile(final String fileName) throws FileNotFoundException {
        synchronized (dicomParser.this) {
            try {
                while (istream != null)
                    dicomParser.this.wait();
                if (istream != null)
                    (new Exception("This should never happen!!!")).printStackTrace();
                this.fileName = fileName;
                setFile(new FileInputStream(this.fileName), false);
            } catch (FileNotFoundException e) {
                clearFile();
                throw e;
            } catch (Exception e) {
                final String msg = "Not a valid DICOM file/stream: " + getFileName();
                clearFile();
                throw new RuntimeException(msg, e);
            }
        }
    }

    /**
     * Set the input stream
     @param in FileInputStream associated with the DICOM data to read
     @exception FileNotFoundException Thrown if file not found.
     */
    public void setFile(final InputStream in) throws FileNotFoundException {
        setFile(in, true);
    }

    /**
     * Set the input stream initializing options.
     @param in FileInputStream associated with the DICOM data to read
     @param clearFileName dicomParser will clear file name if true
     @exception FileNotFoundException Thrown if file not found.
     */
    private void setFile(final InputStream in, final boolean clearFileName) throws FileNotFoundException {
        if (clearFileName) fileName = null;
        resetflags();
        istream = in;
        try {
            readData(0, readBlock);

            if (new String(data, 0, 4).equals("DICM")) {
                off = 4;
                fileOff = 4;
                return;
            } else if (new String(data, 128, 4).equals("DICM")) {
                off = 132;
                fileOff = 132;
                return;
            } else {
                tagValue probe = new tagValue();
                readForTest(probe);

                if (probe.group == 0x0000
                        && probe.element == 0x0000
                        && probe.len == 4) {
                    // this is an LR file, we just assume.
                    off = 0;
                    fileOff = 0;
                    explicitVR = false;
                    return;
                } else if (probe.group == 0x0008
                            && probe.element < 0xff)
                    {
                    // guessing an ACR file
                    off = 0;
                    fileOff = 0;
                    syntaxLock = true;
                    if (!vr.isValid(probe.vrep)) {
                        explicitVR = false;
                    }
                    return;
                } else {
                    // check for big endian
                    littleEndian = !littleEndian;
                    readForTest(probe);
                    if ((probe.group == 0x0000
                                && probe.element == 0x0000
                                && probe.len == 4)
                            || (probe.group == 0x0008
                                && probe.element < 0xff)
                            ) {
                        // guessing an ACR file
                        off = 0;
                        fileOff = 0;
                        if (probe.group == 0x0008) {
                            syntaxLock = true;
                        }
                        return;
                    }
                }
            }
        } catch (IOException e) {
            Tap.log.log(Level.WARNING, "Unable to load input stream: " + getFileName(), e);
        }
        // the stream could not be recognized as DICOM
        final String msg = "Not a valid DICOM file/stream: " + getFileName();
        clearFile();
        throw new FileNotFoundException(msg);
    }

    /**
     Fill our buffer with up to 'count' bytes of data, starting at 'data[start]' in the array;
     sets noMoreData when the end of the stream is reached.
     */
    private void readData(int start, int count) throws IOException {
        bytesInData = start;
        int len = count;
        do {
            // read returns in -1 at eof
            int rc = istream.read(data, bytesInData, len);
            if (-1 == rc) {
                noMoreData = true;
            } else {
                bytesInData += rc;
            }
            len -= rc;
        } while (0 < len && !noMoreData);
    }

    /**
     * Closes inputstream and sets reference to null.
     */
    public void clearFile() {
        synchronized (dicomParser.this) {
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException e) {
                    Tap.log.log(Level.WARNING, "Error while closing input stream: " + getFileName(), e);
                }
            }
            istream = null;
            fileName = null;
            dicomParser.this.notifyAll();
        }
    }

    // Query routines

    /**
     @return	True if this file is little endian, false if it is big endian.
     */
    public boolean isFileLittleEndian() {
        return littleEndian;
    }

    /**
     @return True if the file is currently read as big endian
     */
    public boolean isGuessBigEndian() {
        return !littleEndian;
    }

    /**
     @return True if the file is in explicit VR syntax
     */
    public boolean isExplicitVR() {
        return explicitVR;
    }

    /**
     @return Charset which is currently in use
     */
    public DicomCharSet[] getDicomCharsets() {
        return dicomCharsets;
    }

    /**
     * Dumps probe into the supplied parameter.
     */
    private void readForTest(final tagValue probe) {
        guessReadTag(probe); //sense endian and explicitVR (from tag)
        readVR(probe);
        readValue(probe);
    }

    /**
     * Reads the next data element, and returns it in a tagValue object.
     if it is a sequence, the 'value' will be an array of tagValue arrays;
     that is, tagValue[ 'sequence number' ][ 'tag number' ]
     @return The data element
     */
    public tagValue readNext() {
        final tagValue t = new tagValue();
        if (syntaxLock) {
            readtag(t);
        } else {
            guessReadTag(t);
        }
        readVR(t);
        refill(t.len);
        readValue(t);
        return t;
    }

    /**
     * Extracts the next tag, but skip values, and returns it in a tagValue object.
     if it is a sequence, you won't get any sequential values back; the 'value'
     field will be null.
     */
    public tagValue skipNext() {
        final tagValue t = new tagValue();

        if (syntaxLock) {
            readtag(t);
        } else {
            guessReadTag(t);
        }
        readVR(t);
        refill(t.len);
        skipValue(t);
        return t;
    }

    private void readtag(tagValue v) {
        v.fileOffset = fileOff;
        v.group = read16();
        v.element = read16();
    }

    private void guessReadTag(tagValue v) {
        v.fileOffset = fileOff;
        v.group = read16();
        v.element = read16();
        if (v.group > 0x0100) {
            // check for big endian
            littleEndian = !littleEndian;
            off -= 4;
            fileOff -= 4;
            v.group = read16();
            v.element = read16();
        }

        if (v.group >= 0x0008) {
            syntaxLock = true;
        }
    }

    private void readVR(tagValue v) {
        // implicit VR must get VR from data dictionary
        // exception: group 2 is always explicit, even in implicit files
        final boolean explicitPath = (explicitVR || v.group == 0x0002)
            && !brokenGroup2;
        if (explicitPath) {
            v.vrep = readVR();
            if (0x0002 == v.group && 0x0000 == v.element && v.vrep != vr.ul) {
                off -= 2;
                fileOff -= 2;
                v.vrep = vr.ul;
                brokenGroup2 = true;
                v.len = read32();
                return;
            }

            if (0 == v.vrep) {// try to get the vr again, using the tag; should be rare if it works at all
                v.vrep = getVR(v.group, v.element);
            }
            if (v.vrep == vr.ob || v.vrep == vr.ow || v.vrep == vr.sq || v.vrep == vr.un) {
                off += 2;
                fileOff += 2;
                v.len = read32();
                // unknown VR: use the dictionary VR; a sequence found this way is parsed as implicit
                if (v.vrep == vr.un && getVR(v.group, v.element) != 0) {
                    v.vrep = getVR(v.group, v.element);
                    if (v.vrep == vr.sq && explicitVR) {
                        Tap.log.log(Level.WARNING, "Warning: parsingUnknownSequenceAsImplicit {0}",
                                tagValue.atToString(v.group, v.element));
                        parsingUnknownSequenceAsImplicit = true;
                        explicitVR = false;
                    }
                }
            } else if (v.vrep == vr.ut || v.vrep == vr.of) {
                read16();
                v.len = read32();
            } else {
                v.len = read16();
            }
        } else {	// implicit
            v.len = read32();

            // implicit vr lookup
            v.vrep = getVR(v.group, v.element);
        }

        // an undefined length with unknown VR is treated as a sequence
        checkSQVR(v, explicitPath);
        // Specific Character Set
        if (0x08 == v.group && 0x05 == v.element) {
            specificCharset = new String(data, off, v.len).trim();
            if (this.noI18N || 0 == specificCharset.length()) {
                specificCharset = null;
            }
            dicomCharsets = DicomCharSet.getDicomCharSets(specificCharset);
        }
        // Transfer Syntax UID
        if (0x02 == v.group && 0x10 == v.element) {
            final String ts = (new String(data, off, v.len)).trim();
            if ("1.2.840.113619.5.2".equals(ts)) {
                if (explicitPath) {
                    Tap.log.log(Level.INFO, "odd transfer");
                    forceBigEndianImage = false;
                    explicitVR = false;
                } else {
                    forceBigEndianImage = true;
                }
            }
            if ("1.2.840.10008.1.2".equals(ts)) { // little endian implicit
                explicitVR = false;
            } else if ("1.2.840.10008.1.2.2".equals(ts)) { // big endian explicit
                explicitVR = true;
                littleEndian = false;
            }
        }
    }

    private void readValue(tagValue t) {
        try {
            if (t.vrep == vr.sq) {
                // wrapPos = offset of file where current sequence should stop
                int wrapPos = t.len != -1 ? fileOff + t.len : Integer.MAX_VALUE;
                final ArrayList seqVector = new ArrayList(10);
                // outer while loop iterates through the sequence
                while (fileOff < wrapPos) {
                    // since we are still within a sequence no vr is encoded
                    final int group, element, len;
                    {
                        group = read16();
                        element = read16();
                        len = read32();
                        // SQ end
                        if (group == 0xFFFE && element == 0xE0DD) {
                            break;
                        }
                    }

                    int innerWrapPos = len != -1 ? fileOff + len : Integer.MAX_VALUE;
                    final ArrayList innerVector = new ArrayList(10);
                    // inner while loop iterates through one set of sequential tags

                    while (fileOff < innerWrapPos) {
                        refill(8);	// long enough for a 32 bit tag/VR dummy?
                        final tagValue temp = new tagValue();
                        // read each contained tag
                        /******** We have to catch the item or sequence delimiter item at this level * ********/
                        readtag(temp);
                        if (temp.group == 0xFFFE && temp.element == 0xE00D) { // item delimiter item
                            read32();	//field of length should be there but FFFFFFFF instead; read it
                            break;
                        }
                        refill(temp.len);
                        readVR(temp);
                        refill(temp.len);
                        readValue(temp);
                        innerVector.add(temp);
                        // offsets are compared against themselves, so no adjustment takes place
                        {
                            int oldfileoff = fileOff;
                            if (fileOff != oldfileoff) {
                                innerWrapPos -= ( oldfileoff - fileOff );
                                wrapPos -= ( oldfileoff - fileOff );
                            }
                        }
                    }
                    // end inner while loop
                    seqVector.add(innerVector.toArray());
                }
                // end outer while loop
                t.value = seqVector.toArray();
                if (parsingUnknownSequenceAsImplicit) {
                    explicitVR = true;
                    parsingUnknownSequenceAsImplicit = false;
                }
                return;
            } else if (t.len < (buffSize - off)) {
                // pixel data may be forced to big endian
                if (t.group == 0x7FE0 && t.element == 0x0010 && forceBigEndianImage) {
                    t.setData(data, off, false, dicomCharsets);
                } else {
                    t.setData(data, off, littleEndian, dicomCharsets);
                }
            } else {
                Tap.log.log(Level.WARNING, "len big {0} {1}", new Object[]{t, getFileName()});
            }
            off += t.len;
            fileOff += t.len;
            if (t.vrep == vr.ob && t.len == -1) {
                exitNow = true; // if length undefined, we won't benefit from parsing again
                Tap.log.log(Level.WARNING, "{0}: vr is ob and t.len == -1; no more data will be parsed", tagValue.atToString(t.group, t.element));
            }
        } catch (Exception e) {
            final String msg = "Error during readValue(" + t + "): " + getFileName();
            clearFile();
            throw new RuntimeException(msg, e);
        }
    }

    // same as readvalue but don't read any byte, just fill reference
    private void readPtrValue(tagValue t) {
        if (t.vrep == vr.sq) {
            clearFile();
            throw new IllegalArgumentException("Reference For Sequences Not Supported > " + tagValue.atToString(t.group, t.element));
        } else {
            // pixel data may be forced to big endian
            if (t.group == 0x7FE0 && t.element == 0x0010 && forceBigEndianImage) {
                t.setLittleEndian(false);
            } else {
                t.setLittleEndian(littleEndian);
            }
        }
        skip(t.len);
        fileOff += t.len;
    }

    private void skipValue(tagValue t) {
        if (t.vrep == vr.sq) {
            int wrapPos = t.len != -1 ? fileOff + t.len : Integer.MAX_VALUE;
            tagValue temp = new tagValue();
            while ((fileOff < wrapPos) && hasMoreTags()) {
                // since we are still within a sequence no vr is encoded
                // Read the starting (FFFE,E000) tag and the length
                refill(8);
                int group = read16();
                int element = read16();
                int len = read32();
                if (group == 0xFFFE && element == 0xE0DD) // SQ end
                {
                    break;
                }

                int innerWrapPos = len != -1 ? fileOff + len : Integer.MAX_VALUE;

                // inner while loop iterates through one set of sequential tags
                while ((fileOff < innerWrapPos) && hasMoreTags()) {
                    readtag(temp);
                    if (temp.group == 0xFFFE && temp.element == 0xE00D) // item delimiter
                    {
                        read32();
                        break;
                    }
                    readVR(temp);
                    refill(temp.len);
                    readValue(temp);
                    int oldfileoff = fileOff;
                    if (fileOff != oldfileoff) {
                        innerWrapPos -= ( oldfileoff - fileOff );
                        wrapPos -= ( oldfileoff - fileOff );
                    }
                }
                // end inner while loop
            }
            // end outer while loop
            return;
        } else {
            refill(t.len);
            off += t.len;
            fileOff += t.len;
        }
    }

    /// Reads the 2 VR bytes from data and updates cursors
    private final int readVR() {
        final int b1 = data[off++] & 0xff;
        final int b2 = data[off++] & 0xff;
        fileOff += 2;
        return (b1 << 8) | b2;
    }

    /// Does the main workhorse function to read 2 bytes from data and update cursors
    private final int read16() {
        final int b1, b2;

        fileOff += 2;
        if (littleEndian) {
            b1 = (data[off++] & 0xff);
            b2 = (data[off++] & 0xff) << 8;
            return b1 | b2;
        } else {
            b1 = (data[off++] & 0xff) << 8;
            b2 = data[off++] & 0xff;
            return b1 | b2;
        }
    }

    /// Does the main workhorse function to read 4 bytes from data and update cursors
    private final int read32() {

        final int b1 = data[off++] & 0xff;
        final int b2 = data[off++] & 0xff;
        final int b3 = data[off++] & 0xff;
        final int b4 = data[off++] & 0xff;
        fileOff += 4;
        final long i;
        if (littleEndian) {
            i = (b1) | (b2 << 8) | (b3 << 16) | (b4 << 24);
        } else {
            i = (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
        }

        return (int)(i & 0xffffffffL);
    }

    /**
     * Lets a client know if there are more tags to be read
     @return True if there are more tag to be read; false otherwise
     */
    public boolean hasMoreTags() {
        if (exitNow) {
            return false;
        }
        final int unparsedBytes = bytesInData - off;
        if (noMoreData && unparsedBytes <= 0) {
            Tap.log.log(Level.FINE, "No More Data = " + noMoreData + ", Bytes Unparsed = " + unparsedBytes + ", " + getFileName());
            return false;
        }
        return true;
    }

    /**
     * Extracts all the tags from a file, and returns them in an array of tagValues
     @return All of the tags in the file as an array
     */
    public tagValue[] getTags() {
        int size = 200;
        int count = -1;

        tagValue[] theArray = new tagValue[size];
        while (hasMoreTags()) {
            count++;
            if (count == size) {
                size += 100;
                final tagValue[] tempArray = new tagValue[size];
                System.arraycopy(theArray, 0, tempArray, 0, count);
                theArray = tempArray;
            }
            theArray[count] = skipNext();
        }
        final tagValue[] copy = new tagValue[count + 1];
        System.arraycopy(theArray, 0, copy, 0, count + 1);

        return copy;
    }

    /**
     * Method that given an array of tag keys (fake values) it obtains the
     * real values. The tagValue array must be ordered by group,element.
     *
     @param tvs the tagValue array
     */
    public void fill(final tagValue[] tvs) {
        tagValue temp = new tagValue();
        int j = 0; // j on outer loop to continue place in tvs when continuing from inner loop

        for (int i = 0; i < tvs.length; i++) {
            // clean up the tag storage of prior parsing
            tvs[i].prepareToFill( );
		}

        while (j < tvs.length && hasMoreTags()) {
            if (syntaxLock) {
                readtag(temp);
            } else {
                guessReadTag(temp);
            }
            readVR(temp);
            if (temp.len > BIG_LEN) {
                Tap.log.log(Level.INFO, "big > {0} {1}", new Object[]{temp, getFileName()});
            }

            boolean match = false;

            while (j < tvs.length && tvs[j].group < temp.group) {
                j++;
			}
            if (j == tvs.length) {
                break;
			}

            if (tvs[j].group == temp.group) {

                while (j < tvs.length && tvs[j].group == temp.group && tvs[j].element < temp.element) {
                    j++;
				}
                // j points to (temp.gr, temp.el) now (or at an element greater than the one we just read)
                if (j == tvs.length) {
					return;
				}

                if (tvs[j].element == temp.element) {
                    match = true;
                    tvs[j].vrep = temp.vrep;
                    tvs[j].len = temp.len;
                }
            }

            if (match) {
                tvs[j].fileOffset = temp.fileOffset;
                if (tvs[j].fillValue) {
                    refill(tvs[j].len);
                    readValue(tvs[j]);
                } else {
                    readPtrValue(tvs[j]);
                }
                j++;
            } else {
                skipValue(temp);
            }
        }
    }

    /**
     * Method to keep the buffer with enough information to continue reading; should be
     * called before the actual read.
     @param valueSize the number of bytes about to be read
     */
    private void refill(int valueSize) {
        final long need2Read = (long) valueSize + 12;
        try {
            // get the length of data left in the buffer, if it is negative trim to 0
            int bytesLeft = bytesInData - off;
            if (bytesLeft < 0) {
                bytesLeft = 0;
            }

            // more data needed ?
            if ((bytesLeft < minLeft) || bytesLeft <= need2Read) {
                // bigger than a certain size, log it
                if (need2Read > 20000000) {
                    Tap.log.log(Level.FINEST, "Plan to use {0} bytes: {1}", new Object[]{Long.toString(need2Read), getFileName()});
                }

                if (off > 0) {
                    System.arraycopy(data, off, data, 0, bytesLeft);
                }
                off = 0;
                bytesInData = bytesLeft;

                long readLen = readBlock;
                if (need2Read - bytesLeft > readBlock) {
                    readLen = readBlock + need2Read - bytesLeft;
                }
                final long target = Math.min(bytesLeft + readLen, MAX_BUFFER_SIZE);
                final long bufferTarget = Math.min(Math.max(need2Read + readBlock, target), MAX_BUFFER_SIZE);
                do {
                    if (buffSize < bufferTarget) {
                        // grow the buffer as data arrives, but only as much as requested
                        final int newSize = (int) Math.min(bufferTarget,
                                Math.max(2L * buffSize, (long) bytesInData + readBlock));
                        final byte[] data2 = new byte[newSize];
                        System.arraycopy(data, 0, data2, 0, bytesInData);
                        data = data2;
                        buffSize = newSize;
                    }
                    readData(bytesInData, (int) (Math.min(target, buffSize) - bytesInData));
                } while (bytesInData < target && !noMoreData);
            }
        } catch (IOException ex) {
            final String msg = "Error while reading DICOM file/stream: " + getFileName();
            clearFile();
            throw new RuntimeException(msg, ex);
        } catch (Exception exx) {
            final String msg = "Error during refill: " + getFileName();
            clearFile();
            throw new RuntimeException(msg, exx);
        }
    }

    /**
     * Method used for skipping the necessary data in the stream.
     @param ns the bytes to skip
     */
    private void skip(int ns) {
        try {
            // get the length of data left in the buffer, if it is negative trim to 0
            int bytesLeft = bytesInData - off;
            if (bytesLeft < 0) {
                bytesLeft = 0;
            }

            if (bytesLeft >= ns) {
                // easy case
                System.arraycopy(data, off + ns, data, 0, bytesLeft - ns);
                off = 0;
                bytesInData = bytesLeft - ns;
            } else {
                // we need the stream skip method
                off = 0;
                bytesInData = 0;
                int totalSkipped = 0;
                do {
                    final int rc = (int)istream.skip(ns - bytesLeft - totalSkipped);
                    if (rc > 0) {
                        totalSkipped += rc;
                    } else if (istream.read() < 0) {
                        noMoreData = true;
                    } else {
                        totalSkipped++;
                    }
                } while (totalSkipped < ns - bytesLeft && !noMoreData);
            }
        } catch (IOException ex) {
            Tap.log.log(Level.WARNING, "Error while reading DICOM file/stream: ", ex);
        }
        refill(0);
    }

    @Deprecated
	public static Object extractFromSequence(Object sequence, String keystr) {
		tagValue out = new tagValue();
		out.value = sequence;
        return getFromSequence(out, keystr, 10);
	}

    /**
     * Extract a tag value , nested in sequences, and return the correct java object
     * form it. The way to address these object is by stating the levels to get through
     * and then using the value of it.
     *
     @param sequence the tagValue object to look into
     @param keystr the key for nested sequence
     @return Object found by the key
     */
    public static Object getFromSequence(final tagValue sequence, final String keystr) {
        Object node = sequence.value;
        final String[] keys = keystr.substring(1).split("[\\[\\]\\(\\)]+");
        for (int d = 0; d < keys.length && node != null; d++) {
            if ((d & 1) != 0) { // odd positions
                final Object[] tv = (Object[])node;
                node = null;
                for (int i = 0; i < tv.length; i++) {
                    final tagValue item = (tagValue)tv[i];
                    final String[] gestr = keys[d].split(",");
                    if (item.is(Integer.decode(gestr[0].trim()),
                                 Integer.decode(gestr[1].trim()))) {
                        node = item.value;
                        break;
                    }
                }
            } else {
                node = ((Object[])(Object[])node)[Integer.parseInt(keys[d])];
            }
        }
        return node;

    }

	public static Object getFromSequence(tagValue sequence, String keystr, int radix) {
		Object node = sequence.value;
		String[] keys = keystr.substring(1).split( "[\\[\\]\\(\\)]+" );
		for (int d = 0; d < keys.length && node != null; d++) {
			if ((d & 1) != 0) { // odd positions
				Object[] tv = (Object[])node;
				node = null;
				for (int i = 0; i < tv.length; i++) {
					tagValue item = (tagValue)tv[i];
					String[] gestr = keys[d].split( "," );
					if (item.is(Integer.parseInt(gestr[0].trim(), radix),
								Integer.parseInt(gestr[1].trim(), radix))) {
						node = item.value;
						break;
					}
				}
			} else {
				node = ((Object[])(Object[])node)[Integer.parseInt( keys[d] )];
			}
		}
		return node;

	}
    @Deprecated
    public static String formatPNtoScreen(final String name) {
        return formatPNtoScreen(name, false);
    }

	@Deprecated
    public static String formatPNtoScreen(final String name, final boolean ideoReverse) {
        if (name == null) {
            return null;
        }
        final String[] t = name.split("\\^");
        if (ideoReverse) {
            switch (t.length - 1) {
                case 0:
                    return name;
                case 1:
                    return t[0] + " " + t[1];
                case 2:
                    return t[1] + " " + t[2] + " " + t[0];
                case 3:
                    return t[3] + " " + t[1] + " " + t[2] + " " + t[0];
                case 4:
                    return t[3] + " " + t[1] + " " + t[2] + " " + t[0]
                            + " " + t[4];
            }
        } else {
            switch (t.length - 1) {
                case 0:
                    return name;
                case 1:
                    return t[1] + " " + t[0];
                case 2:
                    return t[1] + " " + t[2] + " " + t[0];
                case 3:
                    return t[3] + " " + t[1] + " " + t[2] + " " + t[0];
                case 4:
                    return t[3] + " " + t[1] + " " + t[2] + " " + t[0]
                            + " " + t[4];
            }
        }
        return name;
    }

    /**
     * Tap enhanced dictionary.
     @return jdbDicomDict object with this dictionary
     */
    public static jdbDicomDict getDictionary() {
        return dict;
    }

    /**
     * Method which allows addition of tags to this private dictionary.
     @param group the group
     @param element the element
     @param ts the tag string
     @param VR the value representation
     @param comment a comment
     */
    public static void addTag(final int group, final int element, final String ts,
                              final int VR, final String comment) {
        dict.addTag(group, element, ts, VR, comment);
        try {
            if (Integer.MAX_VALUE == DDictBase.lookupDDict(group, element)) {
                final String sunvr = JdtExtension.tapToJdtVr(VR);
                DDictBase.addEntry(new DDictEntry(group, element, sunvr, ts, comment));
            }
        } catch (Exception e) {
            Tap.log.log(Level.WARNING, "Unable to update JDT dictionary", e);
        }
    }

	//
	// package internal utils
	//

	/**
	 * Looks up the value representation of a tag in the dictionary.
	 */
	private static int getVR(final int group, final int elem) {
        return dict.getVR(group, elem);
	}

	/**
	 *	Marks a tag of undefined length and unknown value representation (other than group 0x7FE0)
	 *	as a sequence and logs a warning.
	 */
	private static void checkSQVR(tagValue probe, boolean explicitVR) {
		if (probe.len == -1 && probe.group != 0x7FE0 && probe.vrep == 0) {
			// okay, pretty safe to assume this is not text (undefined length and 0 vr)
			Tap.log.log(Level.WARNING, "{0}: ({1}) sequence of undefined length", new Object[]{tagValue.atToString(probe.group, probe.element), explicitVR ? "explicit VR" : "implicit VR"});
			probe.vrep = vr.sq;
		}
	}

	// for debug purposes only
	private void printStack(final String str) {
		try {
			if (out == null) {
				out = new PrintWriter(new FileOutputStream( SimpleUtilities.getTempDir( ) + File.separator + "parserlog" ));
			}
			out.println( str + " ... In thread " + Thread.currentThread().getName() );
			// the java zero element is this method callstack
			StackTraceElement[] trace = (new Exception()).getStackTrace();
			for (int i = 1; i < 3; i++) {
				out.println( "\ttrace[" + i + "]= " + trace[i] );
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    private static final void dbg( String str ) {
        System.out.println( str );
    }

    public static void printSequence(final String ident, tagValue t) {
        final Object[] o = (Object[])(Object[])t.value;
        for (int i = 0; i < o.length; i++) {
            final Object[] tvArray = (Object[])(Object[])o[i];
            System.out.println(ident + "------beg seq------");
            for (int j = 0; j < tvArray.length; j++) {
                final tagValue tv = (tagValue)tvArray[j];
                System.out.println(ident + i + ">" + tv);
                if (tv.vrep == vr.sq) {
                    printSequence(ident + i + ".", tv);
                }
            }
        }
        System.out.println(ident + "------end seq------");

    }

    public static void main(String[] args) {
        if (args.length == 0) {
            return;
        }
        String[] parsefile = args;
        System.out.println("FILE(S) TO PARSE:");
        for (int i = 0; i < parsefile.length; i++) {
            System.out.println("     " + parsefile[i]);
        }
        try {
            long startTime, endTime;
            dicomParser parse = new dicomParser();
            tagValue te[] = new tagValue[55000];

            for (int f = 0; f < parsefile.length; f++) {
                System.out.println("Parsing File: " + parsefile[f]);
                startTime = System.currentTimeMillis();
                parse.setFile(parsefile[f]);
                int tcount = 0;
                while (parse.hasMoreTags()) {
                    te[tcount] = parse.readNext();
                    tcount++;
                }
                endTime = System.currentTimeMillis();
                System.out.println("time to read = " + ( endTime - startTime ) / 1000.0 + "sec");
                System.out.println("-----------------");
                for (int j = 0; j < tcount; j++) {
                    if (te[j].vrep != vr.sq) {
                        System.out.println(te[j]);
                    } else {
                        if (te[j] != null) {
                            System.out.println(te[j]);
                            printSequence("", te[j]);
                        }
                    }
                }
                System.out.println("-----------------");
                parse.clearFile();
            }

            int[][] dgroup = {
                {0x8, 0x5},
                {0x8, 0x22},
                {0x10, 0x10},
                {0x10, 0x20},
                {0x10, 0x30}
            ,
                {0x20, 0x0d}
            };
            tagValue[] tsa = new tagValue[dgroup.length];
            for (int i = 0; i < dgroup.length; i++) {
                tsa[i] = new tagValue(dgroup[i][0], dgroup[i][1]);
            }
            for (int f = 0; f < parsefile.length; f++) {
                System.out.println("Partially Parsing File: " + parsefile[f]);
                startTime = System.currentTimeMillis();
                parse.setFile(parsefile[f]);
                parse.fill(tsa);
                parse.clearFile();
                endTime = System.currentTimeMillis();
                System.out.println("part read time = " + ( endTime - startTime ) / 1000.0);
                System.out.println("-----------------");
                for (int i = 0; i < tsa.length; i++) {
                    System.out.println(tsa[i]);
                }
                System.out.println("-----------------");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

}
