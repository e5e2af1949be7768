package com.ge.med.terra.tap.dm.archive;

import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tag;
import com.ge.med.terra.tap.util.dicom.tagValue;
import com.ge.med.terra.tap.util.dicom.vr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Vector;
import java.util.logging.Level;

/*
 * Maintains the dicom composite archive
 *
 */
public class DicomCompositeArchive {
    
    private static final char MULTI_DELIM_CHAR = '\\';
    private static final String[] LEVELS = {"PATIENT", "STUDY", "SERIES", "IMAGE"};
    private static final String TOP_LEVEL_DIR = "DICOM";
    private static dicomParser parser = new dicomParser();
    /**
     * Static, so all instances share these, and each new file's values overwrite the previous ones
     * through copyTags.
     */
    private static tagValue[] imageTags = {new tagValue(0x0004, 0x1510),
        new tagValue(0x0004, 0x1511),
        new tagValue(0x0004, 0x1512)};
    private final tagValue[][] ieTags = new tagValue[LEVELS.length][];
    /**
     * Identification tags per level, in LEVELS order; a stored record matches only if every one of
     * these that it holds is equal.
     */
    private final tagValue[] patientIDTags = {new tagValue(0x0010, 0x0020),
        new tagValue(0x0010, 0x0030)};
    private final tagValue[] studyIDTags = {new tagValue(0x0020, 0x000D)};
    private final tagValue[] seriesIDTags = {new tagValue(0x0020, 0x000E)};
    private final tagValue[] imageIDTags = {new tagValue(0x0004, 0x1511)};
    private final tagValue[][] idTags = {patientIDTags,
        studyIDTags, seriesIDTags, imageIDTags};
    /**
     * Per level, the 1-based position among its siblings of the record found or added; this number
     * feeds the image path.
     */
    private int[] ieNumbers = new int[LEVELS.length]; // initialized to all 0s
    private File dicomFile;
    private ArchiveSession thisSess;
    private String imagePath = TOP_LEVEL_DIR;
    // To track the references to the last added IE.
    // Those values will be updated once a new write
    // session is initiated (typically a new DICOM object)
    private int offsetToChild = 0;
    private int offsetToNextSibling = 0;
    private int childOffset = 0;
    private int siblingOffset = 0;
    private boolean newWrite = true;
    // Note that each of the following points to the last record in the level
    // thus they're used to reference the newly added IE when appended
    private long patientOffset = 0;
    private long studyOffset = 0;
    private long seriesOffset = 0;
    private long imageOffset = 0;
    /**
     * Stream end at session start; appended records and patched sibling offsets are based on it.
     */
    private int streamEnd;
    
    // NOTE: out NOW MUST BE INITIALIZED TO BRING STREAM POSITION TO THE END
    public DicomCompositeArchive(ArchiveSession sess, File dFile, tag[][] ieTgs, MappedByteBuffer out, int offset) {
        //initialize the members
        //we should be positioned at the end of the filestream by now....
        this.thisSess = sess;
        dicomFile = dFile;
        //initialize our structs
        fillInKeyTags(ieTgs);
        // When offset equals this position, there is no record to compare, so insertIE appends at
        // once; otherwise it starts comparing at offset.
        streamEnd = out.position();
        // recursively add the top-level IEs (hopefully there's only one,
        // but that may not be the case) to the top-level oid
        insertIE(out, out.position(), offset, 0);
    }
    
    //initialize the values of the tags we'll be grabbing to make our dicomdir entries
    private void fillInKeyTags(tag[][] ieTags) {
        // note ieTags must be ordered in the same order as LEVELS (e.g.
        // PATIENT, STUDY, etc.)
        // The order shouldn't really matter otherwise...
        for (int idx = 0; idx < LEVELS.length; idx++) {
            // The caller's ieTags must have one row for each of the four levels.
            this.ieTags[idx] = new tagValue[ieTags[idx].length];
            for (int jdx = 0; jdx < ieTags[idx].length; jdx++) {
                this.ieTags[idx][jdx] = new tagValue(ieTags[idx][jdx].group,
                        ieTags[idx][jdx].element);
                this.ieTags[idx][jdx].vrep = dicomParser.getDictionary().getVR(
                        ieTags[idx][jdx].group,
                        ieTags[idx][jdx].element);
            }
            getValues(this.ieTags[idx]);
            getValues(idTags[idx]);
        }
        // Also get the image file tags
        tagValue[] imgFileTags = {new tagValue(0x0002, 0x0002),
            new tagValue(0x0002, 0x0003),
            new tagValue(0x0002, 0x0010)};
        // The file meta tags feed the referenced file tags of the image record in the same order,
        // and the SOP instance UID also becomes the image identification tag.
        getValues(imgFileTags);
        // Copy those that are within the file into imageTags
        copyTags(imgFileTags, imageTags);
        copyTags(new tagValue[]{imgFileTags[1]}, imageIDTags);
    }
    
    /**
     * to must be at least as long as from; the VR comes from the dictionary entry of the source
     * tag.
     */
    private static void copyTags(tagValue[] from, tagValue[] to) {
        for (int idx = 0; idx < from.length; idx++) {
            to[idx].len = from[idx].len;
            to[idx].value = from[idx].value;
            to[idx].vrep = dicomParser.getDictionary().getVR(from[idx].group,
                    from[idx].element);
        }
    }
    // Read in the directory record item at the current stream position.
    // Upon exit, the stream is positioned after the item
    //
    private Vector<ArchiveTagValue> readItem(MappedByteBuffer out) {
        // read in items
        Vector<ArchiveTagValue> vect = new Vector<ArchiveTagValue>();
        int group = out.getShort() & 0xffff;
        int element = out.getShort() & 0xffff;
        if (group != 0xfffe || element != 0xe000) {
            throw new IllegalStateException("DICOMDIR stream is not at the end of a sequence");
        }
        // The item length is read only to move past it; the record is walked tag by tag.
        int seqLen = out.getInt() & 0xffffffff;
        //skip the goodies, go to the tag...
        group = out.getShort() & 0xffff;
        element = out.getShort() & 0xffff;
        while ((group != 0xfffe && element != 0xe00d) ||
                (group != 0xfffe && element != 0xe000)) {
            ArchiveTagValue atv = new ArchiveTagValue(group, element, out);
            vect.add(atv);
            if (group == 0x0004 && element == 0x1400) {
                // Points at the 4-byte value of the offset tag so it can be patched in place
                // later.
                offsetToNextSibling = out.position() - 4;
            }
            if (group == 0x0004 && element == 0x1420) {
                offsetToChild = out.position() - 4;
            }
            if (!out.hasRemaining()) {
                break;
            }
            group = out.getShort() & 0xffff;
            element = out.getShort() & 0xffff;
        }
        //only read it if there's stuff left;
        if (out.hasRemaining()) {
            // Group and element of the closing tag were already read; this consumes its 4-byte
            // length.
            out.getInt(); // need to get the end-of-sequence
        }
        if (vect.size() == 0) {
            throw new IllegalStateException("Unable to find any directory record items");
        }
        return (vect);
    }

    /*
     Adds the records of the current dicom file to the existing stream.
     Existing records of a level are compared by their identification tags;
     a matching record is descended into, otherwise its siblings are checked.
     When no match is left, new records are appended for this and all lower
     levels and the sibling and child references are updated.
     */
    private void insertIE(MappedByteBuffer out, long childOff, long off,
            int levIdx) {
        // figure out if our parent has us already
        if (levIdx > 3) {
            // Levels run 0 to 3 (PATIENT to IMAGE); nothing is added below IMAGE.
            return;
        }
        try {
            // Equal offsets mean there is no stored record at off to compare, so the new record is
            // appended instead.
            if (childOff != off) {
                out.position((int) off);
                // get us a vector of the parent's kids
                Vector<ArchiveTagValue> kids = readItem(out);
                boolean match = true;
                // check all identification tags at the same level
                for (int idx = 0; idx < idTags[levIdx].length; idx++) {
                    tagValue idTag = idTags[levIdx][idx];
                    for (int jdx = 0; jdx < kids.size(); jdx++) {
                        ArchiveTagValue dicomTv = kids.elementAt(jdx);
                        if (idTag.group == dicomTv.group &&
                                idTag.element == dicomTv.element) {
                            // compareValue calls equals on idTag.value, so identification values
                            // must be filled.
                            if (!compareValue(idTag, dicomTv)) {
                                match = false;
                            }
                            break;
                        }
                    }
                    if (match == false) {
                        break;
                    }
                }
                for (int idx = 0; idx < kids.size(); idx++) {
                    ArchiveTagValue dicomTv = kids.elementAt(idx);
                    if (dicomTv.group == 0x0004 &&
                            dicomTv.element == 0x1400) {
                        siblingOffset = ((Long) dicomTv.value).intValue();
                    } else if (dicomTv.group == 0x0004 &&
                            dicomTv.element == 0x1420) {
                        childOffset = ((Long) dicomTv.value).intValue();
                    }
                }
                // update IE number
                ieNumbers[levIdx]++;
                //this kid is the same thing, continue looking
                if (match == true) {
                    //          update the last added references
                    fillInLevelOffset(levIdx, off);
                    //need to go down another level...
                    
                    out.position(checkedPosition(out, childOffset));
                    insertIE(out, streamEnd, out.position(), levIdx + 1);
                    return;
                }
                //this is a different guy then, continue looking
                if (siblingOffset == 0) {
                    // no more sibling, add ourselves
                    out.position((int) offsetToNextSibling);
                    // Example: the stream ends at 1000 with an 8-byte sequence delimiter at 992;
                    // the new record is written from 992, so the last sibling's next offset is set
                    // to 992.
                    ArchiveTagValue.writeUnsignedInt(streamEnd - 8, out);
                    // With the position and childOff both at streamEnd, the recursive call below
                    // sees equal offsets and appends.
                    out.position(streamEnd);
                    //continue processing incoming file
                } else {
                    //move on to the next sibling
                    out.position(checkedPosition(out, siblingOffset));
                }
                insertIE(out, streamEnd, out.position(), levIdx);
                return;
            }
            // On the first append of a session only: if the stream ends with a sequence delimiter
            // (4-byte tag plus 4-byte length), the position goes back to its start so the new
            // records overwrite it; otherwise it returns to where it was.
            if (newWrite) {
                // just in case we might need to write over the final end-of-seq
                out.position(out.position() - 8);
                int group = out.getShort() & 0xffff;
                int element = out.getShort() & 0xffff;
                // flip around to write rather than read...
                if (group == 0xfffe && element == 0xe0dd) {
                    // need to delete the first 4 bytes (final end of seq)
                    out.position(out.position() - 4);
                } else {
                    // just let the input catch up
                    out.position(out.position() + 4);
                }
                newWrite = false;
            }
            //add the structure first
            //at a new level, add the required meaningless items
            // write item start marker
            ArchiveTagValue.itemStart.write(out);
            // offset of the next sibling record, patched when one is added
            new ArchiveTagValue(0x0004, 0x1400, "UL", (long) siblingOffset).write(out);
            offsetToNextSibling = out.position() - 4;
            // record in-use flag
            new ArchiveTagValue(0x0004, 0x1410, "US", 0xffff).write(out);
            // save the location where we will add the byte offset to
            // the next level
            new ArchiveTagValue(0x0004, 0x1420, "UL", (long) childOffset).write(out);
            offsetToChild = out.position() - 4;
            //add the directory record type
            new ArchiveTagValue(0x0004, 0x1430, "CS", LEVELS[levIdx]).write(out);
            // update IE number
            ieNumbers[levIdx]++;
            // Example: ieNumbers {1,2,1,3} gives DICOM/PA1/ST2/SE1/IM3, written as
            // DICOM\PA1\ST2\SE1\IM3 because DICOM file IDs separate components with a backslash.
            if (levIdx == 3) {
                // image level needs extra processing:
                // calculate the path to the image in the archive
                imagePath = TOP_LEVEL_DIR;
                for (int idx = 0; idx <= levIdx; idx++) {
                    imagePath += File.separator + LEVELS[idx].substring(0, 2) +
                            Integer.toString(ieNumbers[idx]);
                }
                String modImgPath = imagePath.replace(File.separatorChar, MULTI_DELIM_CHAR);
                new ArchiveTagValue(0x0004, 0x1500, "CS", modImgPath).write(out);
                //adds the fetched image tag values from the dicom file
                for (int idx = 0; idx < imageTags.length; idx++) {
                    writeTag(imageTags[idx], out);
                }
            } //adds record tags based on the parent found in the original dicom object
            for (int idx = 0; idx < ieTags[levIdx].length; idx++) {
                writeTag(ieTags[levIdx][idx], out);
            } // Finish up writing the current IE
            ArchiveTagValue.itemEnd.write(out);
            // Finish up the write session after the image level
            if (levIdx == 3)
            {
                // Each session closes with one sequence delimiter after its image record; the next
                // session's first append writes over it.
                ArchiveTagValue.seqEnd.write(out);
            }
            // update offset to child; an image record has no lower level and keeps 0
            int childOffsetRecorded = out.position();
            out.position(offsetToChild);
            out.putInt(levIdx < 3 ? childOffsetRecorded : 0);
            out.position(childOffsetRecorded);
            // Look at the next level.
            insertIE(out, out.position(), out.position(), levIdx + 1);
            return;
        } catch (IOException ioEx) {
        } catch (ReadOnlyBufferException rbe) {
            Tap.log.warning("Incomplete or corrupt data set.  Attempted to update a read-only archive.");
        }
    }
    
    private static int checkedPosition(MappedByteBuffer out, long pos) {
        // Accepts 0 through limit inclusive.
        if (pos < 0 || pos > out.limit()) {
            throw new IllegalStateException("DICOMDIR record offset is outside the stream");
        }
        return (int) pos;
    }
    
    private boolean compareValue(tagValue tag, tagValue dicomTv) {
        // compare value
        if (tag.vrep != dicomTv.vrep) {
            return false;
        }
        if (tag.value.equals(dicomTv.value)) {
            return true;
        } else {
            return false;
        }
    }
    
    private void writeTag(tagValue tagToWrite, MappedByteBuffer out) {
        try {
            if (tagToWrite.value instanceof String) {
                // A vrep of 0 is replaced by the dictionary VR before writing; values other than
                // String are not written.
                if (tagToWrite.vrep == 0) {
                    tagToWrite.vrep = dicomParser.getDictionary().getVR(tagToWrite.group,
                            tagToWrite.element);
                }
                new ArchiveTagValue(tagToWrite.group, tagToWrite.element,
                        vr.toString(tagToWrite.vrep),
                        (String) tagToWrite.value).write(out);
            }
        } catch (IOException except) {
        }
    }
    
    private void getValues(tagValue[] ieTags) {
        try {
            // parser is static and shared; each call sets the file, fills the tags and clears the
            // file again.
            if (dicomFile.getName() != null) {
                parser.setFile(dicomFile.getAbsolutePath());
            }
            parser.fill(ieTags);
            parser.clearFile();
        } catch (FileNotFoundException except) {
            Tap.log.log(Level.WARNING, "Error loading values for tags: ", except);
        }
    }
    
    /**
     * Only the match path in insertIE calls this, so levels whose records were newly appended keep
     * 0.
     */
    private void fillInLevelOffset(int levelIdx, long value) {
        if (levelIdx == 0) {
            patientOffset = value;
        } else if (levelIdx == 1) {
            studyOffset = value;
        } else if (levelIdx == 2) {
            seriesOffset = value;
        } else if (levelIdx == 3) {
            imageOffset = value;
        }
    }
    
    public String getImagePath() {
        return imagePath;
    }
    
    public long getPatientOffset() {
        return patientOffset;
    }
    
    public long getStudyOffset() {
        return studyOffset;
    }
    
    public long getSeriesOffset() {
        return seriesOffset;
    }
    
    public long getImageOffset() {
        return imageOffset;
    }
}
