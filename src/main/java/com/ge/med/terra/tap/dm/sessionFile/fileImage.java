package com.ge.med.terra.tap.dm.sessionFile;

import com.archimed.dicom.codec.Compression;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMSequence;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMUtils;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiSequence;
import com.ge.med.terra.tap.util.dicom.PersonName;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;

/**
 * fileImage provides the common implementation of 
 * DMiImage for all the fileCompositeReaders.
 */
public class fileImage implements DMiImage {

    /**
     * Source composite; supplies the file path and the tag values for this image.
     */
    DMiComposite fc;
    int width;
    int height;
    /**
     * Zero-based frame index within a multi-frame pixel-data element; it selects either the byte
     * offset of the frame or its offset-table entry.
     */
    int frame;
    String PName;
    String imgType;
    /**
     * True when 16-bit uncompressed samples are stored low byte first; getImages copies it from
     * the pixel element's endianness, the same source as littleEndian.
     */
    boolean invert;
    /**
     * Selects the pixel-data header length skipped by the uncompressed reads: 12 bytes for
     * explicit VR, 8 for implicit.
     */
    boolean explicitVr;
    boolean compressed;
    /**
     * 8, 16 or 24 as set by getBitsPerPix; 0 for an unknown photometric type, which makes the
     * build methods throw.
     */
    int bitsPerPix;
    /**
     * Decoded pixels, or null while not loaded; set by the build methods and cleared by
     * unloadImage and refresh.
     */
    BufferedImage image;
    /**
     * Monitor that waitForImage waits on and that loadImage notifies after each attempt, whether
     * it succeeded or failed.
     */
    Object imageBlock = new Object();
    /**
     * Header values keyed by decimal "group,element" strings; each image gets its own clone, and
     * the build methods hand a further clone to dicomImageGen.
     */
    Hashtable prop;
    /**
     * Byte offset of the pixel-data element's tag in the file, taken from the last element
     * returned by getImageTags.
     */
    public long fileOffset;
    String transferSyntax;
    boolean littleEndian;
    /**
     * Failure left by loadImage for a waiting getPixelData; waitForImage clears it before
     * rethrowing it.
     */
    public Exception imageException;
    int state;
    int access;

    public BufferedImage getPixelData() {
        BufferedImage val;
        // Read once into a local so the null check and the returned value refer to the same
        // reference even if image is cleared meanwhile.
        val = image;
        //@pre-condition There is a shared image object and
        //               it might possible be unloaded.
        if ( val == null ) {
            waitForImage();
            val = image;
        }
        // Reports the use to fileImageManager on each call, whether or not a load was needed.
        fileImageManager.getInstance().access( this );
        return ( val );
    }

    public Object getProperty( Object name ) {
        // Keys are decimal "group,element" strings, for example "16,16" for the patient name;
        // "0,1" holds the one-based frame number.
        return ( prop.get( name ) );
    }

    public void paintIcon( Component c, Graphics g, int x, int y ) {
    }

    public void setState( int state ) {
        this.state = state;
    }

    public int getState() {
        return ( state );
    }

    public void setAccess( int access ) {
        this.access = access;
    }

    public int getAccess() {
        return ( access );
    }

    public int getIconWidth() {
        return ( width );
    }

    public int getIconHeight() {
        return ( height );
    }

    public void preLoad() {
        fileImageManager.getInstance().setPreLoad( this );
    }

    public void preUnload() {
        fileImageManager.getInstance().setPreUnload( this );
    }

    public Object getValue( DMTag tag ) {
        return ( fc.getValue( tag ) );
    }

    /**
     * Builds the pixels and wakes every thread in waitForImage; on failure the exception is stored
     * first so waiters leave their loop instead of waiting again.
     */
    public void loadImage() {

        try {
            buildImage();
            synchronized( imageBlock ) {
                imageBlock.notifyAll();
            }
        }
        catch( Exception ex ) {
            // Set before notifyAll so the woken loop sees a non-null exception and stops waiting.
            imageException = ex;
            synchronized( imageBlock ) {
                imageBlock.notifyAll();
            }
        }
    }

    public void unloadImage() {
        // Only drops the reference; the next getPixelData rebuilds the image through waitForImage.
        image = null;
    }

    public void refresh() {
        image = null;
        // Rebuilds on the calling thread, since loadImage calls buildImage directly.
        loadImage();
    }

    /**
     * Asks the manager to load this image, then blocks until loadImage has published either pixels
     * or an exception.
     */
    private void waitForImage() {

        if ( image != null )
            return;

        try {

            State.setMustLoad( this );
            fileImageManager.getInstance().startLoading();

            synchronized( imageBlock ) {
                // Looping on the condition rather than waiting once guards against spurious
                // wakeups.
                while ( image == null && imageException == null ) {
                    imageBlock.wait();
                }
            }

        }
        catch( Exception ex ) {
            // An interrupt or other error here is only logged; the method then falls through to
            // the exception check, and getPixelData may return null.
            Tap.log.log(Level.WARNING,"Caught exception in waitForImage(): ", ex );
        }

        // if returned from the indefinite block
        // check for errors during the call to loadImage()
        if ( imageException != null ) {
            // Cleared before throwing so a later call starts a fresh load instead of failing at
            // once.
            Exception ex = imageException;
            imageException = null;
            Tap.log.log(Level.WARNING,"Returning from waitForImage exception case", ex );
            throw new RuntimeException( ex );
        }
    }

    /**
     * Size in bytes of the loaded pixels, 0 when unloaded; for a 512x512 short raster the buffer
     * holds 262144 elements of 16 bits, giving 262144*16/8 = 524288.
     */
    public int memorySize() {
        int val = 0;

        if ( image == null )
            return ( val );

        DataBuffer dataBuf = image.getRaster().getDataBuffer();

        // get back the pixels and return
        val = dataBuf.getSize(); //number of elements n the bands.
        val = DataBuffer.getDataTypeSize( dataBuf.getDataType() ) * val
              / 8;

        return ( val );
    }
    /**
     * Reads four bytes and joins them in the file's byte order; bytes 0x10 0x00 0x00 0x00 give 16
     * when little-endian and 0x10000000 otherwise. Any IOException, end of stream included, yields
     * 0.
     */
    private int read32( DataInputStream in ) {
        int ret;
        long b1, b2, b3, b4;
        try {
            b1 = in.readByte() & 0xFF;
            b2 = in.readByte() & 0xFF;
            b3 = in.readByte() & 0xFF;
            b4 = in.readByte() & 0xFF;

            if ( littleEndian ) {
                ret = (int)(b1 | ( b2 << 8 ) | ( b3 << 16 ) | ( b4 << 24 ));
            }
            else {
                ret = (int)(( b1 << 24 ) | ( b2 << 16 ) | ( b3 << 8 ) | b4);
            }
            return ( ret );
        }
        catch( IOException ex ) {
            return ( 0 );
        }
    }
    /**
     * Streams one compressed frame from a URL: it skips to the first item after the pixel-data
     * header, reads the basic offset table length, and either walks fragment items or uses the
     * table to reach the frame, then decodes it as buildImageCompressed does.
     */
    private void buildImageCompressedHtml( String sURL ) {

        DataInputStream in = null;
        String ts = transferSyntax;

        try {

            boolean lossless = false;
            boolean baseLine = false;

            // Transfer syntaxes other than JPEG lossless and baseline, RLE included, are rejected
            // before any bytes are read.
            if ( ts.indexOf( DMUtils.TS_JPEGLossless ) != -1 )
                lossless = true;
            else
            if ( ts.indexOf( DMUtils.TS_JPEGBaseline ) != -1 )
                baseLine = true;
            else {
                System.out.println("Unsupported compressedImage " + ts);
                throw new RuntimeException( "Unsupported compressedImage " + ts );
            }

            // Skips the 12-byte pixel-data header to land on the first item, which holds the basic
            // offset table.
            long offsetSeqItems = fileOffset + 12;
            int offset;
            byte[] b = null;


            // USE URL
            
            URL url = new URL( sURL );
            InputStream is = url.openStream();
            DataInputStream dis = new DataInputStream( is );

            in = dis;
            // The extra 4 bytes pass the item tag, so read32 returns the table length in bytes.
            skip( in, offsetSeqItems + 4 );
            offset = read32( in );
            // An empty table means frames are found by walking items: each pass skips a tag, reads
            // a length and skips that many bytes, so frame 2 skips two whole items.
            if ( offset == 0 ) {
                // no offset table
                int f;
                for ( f = 0; f != frame; f++ ) {
                    skip( in, 4 );
                    offset = read32( in );
                    skip( in, offset );
                }
                skip( in, 4 );
                int len = read32( in );
                b = readBytes( in, len );
            }
            else {
                // the offset table length is given in bytes
                byte[] ti = readBytes( in, ( offset / 4 ) * 4 );
                // Reading (offset/4)*4 bytes consumes the whole table; entry frame*4 is the
                // frame's distance from the first fragment item, which is where the stream now
                // stands.
                ByteBuffer bb = ByteBuffer.wrap( ti );
                if ( littleEndian ) {
                    bb.order( ByteOrder.LITTLE_ENDIAN );
                }
                else {
                    bb.order( ByteOrder.BIG_ENDIAN );
                }
                skip( in, bb.getInt( frame * 4 ) );
                skip( in, 4 );
                int len = read32( in );
                b = readBytes( in, len );
            }
            // decompress

            byte[] raw = null;
            if ( lossless ) {
                raw = Compression.decompressFrame( 8197,
                                                   b, width, height );
            }
            else
            if ( baseLine ) {
                raw = Compression.decompressFrame( 8196,
                                                   b, width, height );
            }
            else
                raw = Compression.decompressFrame( 8198,
                                                   b, width, height );

            // Only 16-bit output needs the byte order applied to the decoded buffer; 8 and 24-bit
            // data are passed on as bytes.
            switch( bitsPerPix ) {
                case 8:
                    image = dicomImageGen.build8bitImage( width, height, raw, 0, (Hashtable)prop.clone() );
                    break;
                case 24:
                    image = dicomImageGen.buildRGBImage( width, height, raw, 0, (Hashtable)prop.clone() );
                    break;
                case 16:
                    ByteBuffer bb = ByteBuffer.wrap( raw );
                    if ( littleEndian ) {
                        bb.order( ByteOrder.LITTLE_ENDIAN );
                    }
                    // Sized to one frame; asShortBuffer().get throws if the decoded data holds
                    // fewer than width*height samples.
                    short[] buf = new short[width * height];
                    bb.asShortBuffer().get( buf );
                    image = dicomImageGen.build16bitImage( width, height, buf, 0, 0, (Hashtable)prop.clone() );
                    break;
                default:
                    System.out.println("Unsupported image " + bitsPerPix + " type-\"" + imgType + "\"");
                    throw new RuntimeException( "Unsupported image " + bitsPerPix + " type-\"" + imgType + "\"" );
            }
        }
        catch( Exception ex ) {
            // Every failure, the unsupported cases included, reaches the caller as a
            // RuntimeException, which loadImage stores.
            throw new RuntimeException( ex );
        }
        finally {
            if ( null != in ) {
                try {
                    in.close();
                }
                catch ( IOException ioe ) {
                }
            }
        }
    }
    private void buildImageCompressed() {

        FileInputStream fin = null;
        String ts = transferSyntax;
        try {

            String filePath = getFilePath();
            if ( filePath.startsWith( "http://" ) ) {
                buildImageCompressedHtml( filePath );
                return;
            }

            boolean lossless = false;
            boolean baseLine = false;

            if ( ts.indexOf( DMUtils.TS_JPEGLossless ) != -1 )
                lossless = true;
            else
            if ( ts.indexOf( DMUtils.TS_JPEGBaseline ) != -1 )
                baseLine = true;
            else {
                System.out.println("Unsupported compressedImage " + ts);
                throw new RuntimeException( "Unsupported compressedImage " + ts );
            }

            long offsetSeqItems = fileOffset + 12;

            fin = new FileInputStream( new File( filePath ) );
            FileChannel channel2 = fin.getChannel();
            // The whole file is mapped, so positions below are absolute file offsets; the buffer
            // order makes getShort and getInt follow the file's endianness.
            ByteBuffer bb2 = channel2.map( FileChannel.MapMode.READ_ONLY, 0,
                                           channel2.size() );
            if ( littleEndian ) {
                bb2.order( ByteOrder.LITTLE_ENDIAN );
            }
            else {
                bb2.order( ByteOrder.BIG_ENDIAN );
            }

            // ByteBuffer positions are int, so the long offset is cast down.
            bb2.position( (int)offsetSeqItems );
            int group = (int)(bb2.getShort() & 0xFFFF);
            int element = (int)(bb2.getShort() & 0xFFFF);
            // (0xFFFE,0xE000) is the item tag; anything else means fileOffset does not point at
            // encapsulated pixel data.
            if ( ! ( group == 0xFFFE && element == 0xe000 ) )
                throw new IOException( "No item tag at " + offsetSeqItems );
            int numOfFragments;
            int offset = bb2.getInt();
            // Rejects negative lengths and tables longer than the bytes left; a length of 8 gives
            // two entries.
            if ( offset < 0 || offset / 4 > bb2.remaining() / 4 )
                throw new IOException( "Invalid offset table length " + offset );
            numOfFragments = offset / 4;
            int[] offsets = new int[numOfFragments];
            for ( int i = 0; i < offsets.length; i++ ) {
                offsets[i] = bb2.getInt();
            }
            // Table entries are relative to the first byte after the table, so an entry of 5000
            // positions the buffer at that byte plus 5000.
            offset = bb2.position();
            if ( offsets.length > 0 ) {
                // With a table present, the requested frame must have an entry.
                if ( frame < 0 || frame >= offsets.length )
                    throw new IOException( "Frame " + frame + " not in offset table" );
                bb2.position( offset + offsets[frame] );
            }
            else {
                int f;
                // Without a table, one item is skipped per earlier frame; a non-matching tag is
                // passed over only by its 4 bytes.
                for ( f = 0; f < frame; f++ ) {
                    int group2 = (int)(bb2.getShort() & 0xFFFF);
                    int element2 = (int)(bb2.getShort() & 0xFFFF);
                    if ( group2 == 0xFFFE && element2 == 0xE000 ) {
                        int frameSize = bb2.getInt();

                        bb2.position( bb2.position() + frameSize ); //skip the frame
                    }
                }
            }
            int group2 = (int)(bb2.getShort() & 0xFFFF);
            int element2 = (int)(bb2.getShort() & 0xFFFF);
            // The frame's own item must follow, and its length must fit in what is left of the
            // file.
            if ( ! ( group2 == 0xFFFE && element2 == 0xE000 ) )
                throw new IOException( "No item tag for frame " + frame );
            int frameSize = bb2.getInt();
            if ( frameSize < 0 || frameSize > bb2.remaining() )
                throw new IOException( "Invalid frame length " + frameSize );

            byte b[] = new byte[frameSize];
            bb2.get( b );

            byte[] raw = null;
            // The numeric codes are passed to Compression unchanged; which one is used follows
            // from the transfer syntax checks above.
            if ( lossless ) {
                raw = Compression.decompressFrame( 8197,
                                                   b, width, height );
            }
            else
            if ( baseLine ) {
                raw = Compression.decompressFrame( 8196,
                                                   b, width, height );
            }
            else
                raw = Compression.decompressFrame( 8198,
                                                   b, width, height );

            switch( bitsPerPix ) {
                case 8:
                    image = dicomImageGen.build8bitImage( width, height, raw, 0,(Hashtable)prop.clone() );
                    break;
                case 24:
                    image = dicomImageGen.buildRGBImage( width, height, raw, 0,(Hashtable)prop.clone() );
                    break;
                case 16:
                    // ByteBuffer.wrap already starts big-endian, so this and the URL variant order
                    // samples the same way.
                    ByteBuffer bb = ByteBuffer.wrap( raw );
                    if ( littleEndian ) {
                        bb.order( ByteOrder.LITTLE_ENDIAN );
                    }
                    else {
                        bb.order( ByteOrder.BIG_ENDIAN );
                    }
                    short[] buf = new short[width * height];
                    bb.asShortBuffer().get( buf );

                    image = dicomImageGen.build16bitImage( width, height, buf, 0, 0,(Hashtable)prop.clone() );
                    break;
                default:
                    System.out.println("2Unsupported image " + bitsPerPix + " type-\"" + imgType + "\"");
                    throw new RuntimeException( "2Unsupported image " + bitsPerPix + " type-\"" + imgType + "\"" );
            }
        }
        catch( Exception ex ) {
            throw new RuntimeException( ex );
        }
        finally {
            if ( null != fin ) {
                try {
                    fin.close();
                }
                catch ( IOException ioe ) {
                }
            }
        }
    }

    /**
     * Entry point for loading: compressed data goes to buildImageCompressed; otherwise the frame's
     * raw bytes are read at a computed offset and the switch on bitsPerPix picks the image
     * builder. Each case has its own stream variables so the finally block can close whichever
     * were opened.
     */
    private void buildImage() {
        int i;
        int val;
        byte[] buf;

        if ( compressed ) {
            buildImageCompressed();
            return;
        }

        InputStream   in = null;
        InputStream   in2 = null;
        InputStream   in3 = null;
        FileInputStream     fis = null;
        FileInputStream     fis2 = null;
        FileInputStream     fis3 = null;

        try {

            switch( bitsPerPix ) {
                case 8:
                    byte[] buf8   = new byte[( width * height )];

                    String filePath = getFilePath();
                    // Frames follow one another after the header, so for 512x512 pixels, frame 2
                    // and explicit VR the read starts at fileOffset + 12 + 524288.
                    int bytes_before_pixel_data = (explicitVr) ? 12 : 8;
                    long offset = fileOffset + bytes_before_pixel_data + ( width * height * frame );

                    // use url
                    if ( filePath.startsWith( "http://" ) ) {
                        // open the url stream, get the HTTPCon
                        URL url = new URL( filePath );
                        // connect

                        in = url.openStream();

                        // URL streams cannot seek, so skip consumes the bytes up to the frame.
                        skip( in, offset );
                        readfull( in, buf8 );

                        image = dicomImageGen.build8bitImage( width, height, buf8, 0, (Hashtable)prop.clone() );
                    }
                    // use MMAP
                    else {
                        // Maps just this frame's bytes; fis stays open until the finally block.
                        fis = new FileInputStream( filePath );
                        FileChannel channel = fis.getChannel();
                        long size = width * height * 1;
                        MappedByteBuffer bb = channel.map(
                                                  FileChannel.MapMode.READ_ONLY, offset, size
                                              );
                        bb.get( buf8 );
                        image = dicomImageGen.build8bitImage( width, height, buf8, 0,(Hashtable)prop.clone() );
                    }
                    break;

                case 16:
                    short buf3[] = new short[( width * height )];

                    filePath = getFilePath();


                    if ( filePath.startsWith( "http://" ) ) {
                        // USE URL
                        URL url = new URL( filePath );

                        buf = new byte[( width * height * 2 )];

                        in2 = url.openStream();
                        bytes_before_pixel_data = (explicitVr) ? 12 : 8;
                        skip( in2, fileOffset + bytes_before_pixel_data + ( width * height * 2 * frame ) );

                        // read may return fewer bytes than asked, so the loop repeats until two
                        // bytes per pixel have arrived.
                        for ( i = 0; i < ( width * height ) * 2; ) {
                            val = in2.read( buf, i, ( width * height ) * 2 - i );
                            if ( val == -1 )
                                throw new EOFException( "read to much on" + getFilePath() );
                            else
                                i += val;
                        }
                        // invert means low byte first: bytes 0x34 0x12 become 0x1234; otherwise
                        // the same bytes become 0x3412.
                        if ( invert ) {
                            for ( i = 0; i < buf.length; i += 2 ) {
                                buf3[( i >> 1 )] =
                                    (short)(( buf[i] & 0xff ) | ( ( buf[(
                                                                    i + 1
                                                                )]
                                                                    & 0xff ) << 8 ));
                            }
                        }
                        else {
                            for ( i = 0; i < buf.length; i += 2 ) {
                                buf3[( i >> 1 )] =
                                    (short)(( ( buf[i] & 0xff ) << 8 ) | ( buf[( i + 1 )] & 0xff ));
                            }
                        }

                        //Attemp to revert 16 bit images byte swapping:
                        try {

                            // With system property TAP_BYTE_SWAP set to "1" the assembled samples
                            // are swapped once more, reversing the choice made by invert.
                            String byte_swap = System.getProperty( "TAP_BYTE_SWAP", "0" );
                            if ( byte_swap.equals( "1" ) )
                                byteSwap( buf3 );
                        } catch ( Exception e ) {
                        }


                        image = dicomImageGen.build16bitImage( width, height, buf3, 0, 0,(Hashtable)prop.clone() );
                    }
                    else {
                        fis2 = new FileInputStream( filePath );
                        FileChannel channel = fis2.getChannel();
                        bytes_before_pixel_data = (explicitVr) ? 12 : 8;
                        offset = fileOffset + bytes_before_pixel_data + ( width * height * 2 * frame );
                        long size = width * height * 2;
                        MappedByteBuffer bb = channel.map(
                                                  FileChannel.MapMode.READ_ONLY, offset, size
                                              );

                        // The mapped path applies the same TAP_BYTE_SWAP override by flipping the
                        // order before reading instead of swapping afterwards.
                        boolean invert2 = invert;
                        try {
                            String byte_swap = System.getProperty( "TAP_BYTE_SWAP", "0" );
                            if ( byte_swap.equals( "1" ) )
                                invert2 = !invert2;
                        }
                        catch ( Exception e ) {
                        }

                        // MappedByteBuffer starts big-endian, so only the little-endian case needs
                        // an order change.
                        if ( invert2 ) {
                            bb.order( ByteOrder.LITTLE_ENDIAN );
                        }
                        bb.asShortBuffer().get( buf3 );

                        image = dicomImageGen.build16bitImage( width, height, buf3, 0, 0,(Hashtable)prop.clone() );
                    }

                    break;

                case 24:
                    buf   = new byte[( width * height * 3 )];

                    bytes_before_pixel_data = (explicitVr) ? 12 : 8;
                    // Three bytes per pixel, so each frame advances the offset by width*height*3.
                    offset = fileOffset + bytes_before_pixel_data + ( width * height * 3 * frame );

                    filePath = getFilePath();
                    if ( filePath.startsWith( "http://" ) ) {
                        // USE URL

                        URL url = new URL( filePath );

                        // open the url stream, get the HTTPCon
                        in3 = url.openStream();

                        skip( in3, offset );
                        readfull( in3, buf );
                        image = dicomImageGen.buildRGBImage( width, height, buf, 0,(Hashtable)prop.clone() );
                    }
                    else {
                        fis3 = new FileInputStream( filePath );
                        FileChannel channel = fis3.getChannel();
                        long size = width * height * 3;
                        MappedByteBuffer bb = channel.map(
                                                  FileChannel.MapMode.READ_ONLY, offset, size
                                              );
                        bb.get( buf );
                        image = dicomImageGen.buildRGBImage( width, height, buf, 0,(Hashtable)prop.clone() );
                    }
                    break;

                default:
                    System.out.println("1Unsupported image " + bitsPerPix + " type-\"" + imgType + "\"");
                    throw new RuntimeException( "1Unsupported image " + bitsPerPix + " type-\"" + imgType + "\"" );
            }
        }
        catch( Exception ex ) {
            throw new RuntimeException( ex );
        }
        finally {
            // closeStream ignores null, so closing all six works whichever case ran.
            closeStream( in );
            closeStream( in2 );
            closeStream( in3 );
            closeStream( fis );
            closeStream( fis2 );
            closeStream( fis3 );
        }
    }

    private static void closeStream( InputStream is ) {
        if ( null != is ) {
            try {
                is.close();
            }
            catch( IOException ioe ) {
                // ignore
            }
        }
    }

    /**
     * InputStream.skip may return 0 before the end of data; one byte is then read to tell a stall
     * from end of stream, which raises EOFException.
     */
    private void skip( InputStream in, long count )
    throws IOException {
        long skipSize = 0;

        while( skipSize < count ) {
            long skipped = in.skip( count - skipSize );
            if ( skipped <= 0 ) {
                if ( in.read() == -1 )
                    throw new EOFException();
                skipped = 1;
            }
            skipSize += skipped;
        }
    }

    /**
     * Collects len bytes in 8 KB chunks; the initial buffer is capped at 64 KB so a large length
     * read from the stream is not allocated up front. Negative lengths and an early end of stream
     * raise IOExceptions.
     */
    private byte[] readBytes( InputStream in, int len )
    throws IOException {
        if ( len < 0 )
            throw new IOException( "Invalid item length " + len );
        ByteArrayOutputStream out = new ByteArrayOutputStream( Math.min( len, 65536 ) );
        byte[] chunk = new byte[8192];
        int remaining = len;
        while( remaining > 0 ) {
            int val = in.read( chunk, 0, Math.min( chunk.length, remaining ) );
            if ( val == -1 )
                throw new EOFException( "read to much on" );
            out.write( chunk, 0, val );
            remaining -= val;
        }
        return out.toByteArray();
    }

    /**
     * Fills buf completely, looping over short reads, or throws EOFException.
     */
    private void readfull( InputStream in, byte[] buf )
    throws IOException {
        int val;
        int i = 0;

        while( i < buf.length ) {
            val = in.read( buf, i, buf.length - i );
            if ( val == -1 )
                throw new EOFException( "read to much on" );
            else
                i += val;
        }
    }

    /**
     * Returns the composite this image was built from.
     */
    public DMiComposite getComposite()
    {
        return fc;
    }

    public String getFilePath()
    {
        return fc.getFilePath();
    }

    /** build an array of DMElement to be used for DMiComposite.getValues(DMElement[]) */
    public static DMElement[] buildNeededTag(DMTag[] tags)
    {
      // The pairs getImages reads include transfer syntax (2,16), patient name, photometric type,
      // frame count, rows, columns and bits allocated; pixel data comes last, which is where
      // getImages looks for the pixel offset.
      int[][]neededTags={{2,16},{0x10,0x10},{0x18,0x50},{0x20,0x32},{0x20,0x37},{0x28,0x2},{0x28,0x4},{0x28,0x8},{0x28,0x10},{0x28,0x11},{0x28,0x12},{0x28,0x30},{0x28,0x100},{0x28,0x101},{0x28,0x102},{0x7fe0,0x10}};
      int num_tags = ( tags!=null)?tags.length:0;
      DMElement[] elems=new DMElement[neededTags.length+num_tags];
      int i;
      for(i=0;i<neededTags.length;i++)
      {
        elems[i]=new DMElement(neededTags[i][0],neededTags[i][1]);
        if(neededTags[i][0]==0x7fe0&&neededTags[i][1]==0x10)
          elems[i].setFillValue(false);
      }
      if(tags != null)
      {
          for(i=0;i<tags.length;i++)
          {
              // Caller tags follow the fixed ones; a tag already in the fixed list appears twice.
              int idx = neededTags.length+i;
              elems[idx]=new DMElement(tags[i].getGroup(),tags[i].getElement());
          }
      
          // Sorting happens only when extra tags are added; without them the array keeps the
          // listed order.
          Arrays.sort(elems);
      }
      return elems;
    }
    /** helper method to retrieve common tags */
    public static DMElement[] getImageTags(DMiComposite fc, DMTag[] tags)
    {
        DMElement[] tmp = buildNeededTag(tags);
        // Fills the elements in place from the composite and returns the same array.
        fc.getValues(tmp);
        return tmp;
    }

    /**
     * Derives sample width from photometric type and bits allocated: MONOCHROME1, MONOCHROME2 and
     * PALETTE COLOR give 16 when bits allocated is 16 and 8 otherwise, RGB gives 24, and any other
     * type logs and gives 0. A missing photometric type throws NullPointerException at trim.
     */
    public static int getBitsPerPix( DMElement[] Elem ) {
        int bitsPerPix = 0;
        String  imgType   = ( ( String ) dicomImageGen.get( Elem, 0x28, 0x04 ) ).trim();
        if ( imgType.equals( "MONOCHROME2" ) || imgType.equals( "MONOCHROME1" ) ) {
            if ( ( ( Integer ) dicomImageGen.get( Elem, 0x28, 0x100 ) ).intValue() == 16 )
                bitsPerPix = 16;
            else
                bitsPerPix = 8;
        }
        else
        if ( imgType.equals( "PALETTE COLOR" ) ) {
            if ( ( ( Integer ) dicomImageGen.get( Elem, 0x28, 0x100 ) ).intValue() == 16 )
                bitsPerPix = 16;
            else
                bitsPerPix = 8;
        }
        else
        if ( imgType.equals( "RGB" ) ) {
            bitsPerPix = 24;
        }
        else {
            Tap.log.log(Level.WARNING,"Unable to parse \"{0}\"", imgType);
        }

        return ( bitsPerPix );
    }
    public static fileImage[] getImages( DMiComposite fc, DMTag[] tags ) {
        return ( getImages( fc, tags, -1 ) );
    }

    /**
     * Builds one image per frame when only_the_frame is -1, otherwise a single image for that
     * zero-based frame; all share the composite and header values but each gets its own property
     * table. Returns null when the photometric type is absent.
     */
    public static fileImage[] getImages( DMiComposite fc, DMTag[] tags,
                                         int only_the_frame ) {
        DMElement[] Elem = getImageTags(fc, tags);
        int num_tags = ( tags!=null)?tags.length:0;

        String patientName = null;
        int rows, columns;
        String imgType;

        // fileOffset,numberOfFrames,littleEndian,explictVr,bitsPerPix,transferSyntax,compressed

        /*
         * @pre-condition Check if the required elements are present.
         */
        if ( dicomImageGen.get( Elem, 0x28, 0x04 ) == null ) {
            return ( null );
        }

        imgType = ( ( String ) dicomImageGen.get( Elem, 0x28, 0x04 ) ).trim();
        rows = ( ( Integer ) dicomImageGen.get( Elem, 0x28, 0x10 ) ).intValue();
        columns = ( ( Integer ) dicomImageGen.get( Elem, 0x28, 0x11 ) ).intValue();
        // Without a frame count the data is treated as one frame; the count is held as a string
        // and parsed.
        int numberOfFrames = 1;
        if ( dicomImageGen.get( Elem, 0x28, 8 ) != null ) {
            numberOfFrames =
                Integer.parseInt( ( String ) ( dicomImageGen.get( Elem, 0x28, 8 ) ) );
        }

        try {
            // A missing or unreadable name is reported on standard output and leaves patientName
            // null.
            patientName =
                PersonName.toFormattedString( ( ( String ) ( dicomImageGen.get( Elem, 0x10, 0x10 ) ) ).trim() );
        }
        catch ( Exception e ) {
            System.out.println( "Patient Name (0x0010,0x0010) not found!" );
        }

        // The last element is taken as pixel data; its offset and byte order describe every frame.
        long offset = Elem[Elem.length - 1].getOffset();

        boolean littleEndian =
            Elem[Elem.length - 1].isLittleEndian();
        boolean invert =
            Elem[Elem.length - 1].isLittleEndian(); // little endian
        boolean explicitVr = true;

        // explicitVr is true only for the explicit big- and little-endian syntaxes; the compressed
        // paths ignore it and always skip 12 bytes.
        String  transferSyntax   = (String)dicomImageGen.get( Elem, 2, 16 );
        if ( transferSyntax.equals( DMUtils.TS_EBE ) ||
                transferSyntax.equals( DMUtils.TS_ELE ) )
            explicitVr = true;
        else
            explicitVr = false;

        boolean compressed = false;
        // JPEG lossless, JPEG baseline and RLE mark the data compressed; the compressed build
        // methods then accept only the two JPEG kinds.
        if ( transferSyntax.indexOf( DMUtils.TS_JPEGLossless ) != -1 ||
                transferSyntax.indexOf( DMUtils.TS_JPEGBaseline ) != -1 ||
                transferSyntax.indexOf( DMUtils.TS_RLELossless ) != -1 )
            compressed = true;

        int bitsPerPix = getBitsPerPix( Elem );

        Hashtable prop=new Hashtable(1+num_tags);

        // "16,16" is (0x10,0x10) written in decimal; an empty string is stored when the name could
        // not be read.
        prop.put("16,16", patientName != null ? patientName : "");
        for(int i=0;i<num_tags;i++)
        {
          Object v=dicomImageGen.get(Elem,tags[i].getGroup(),tags[i].getElement());
          if(v!=null )
          {
            // Gaining full control on DMSequence:
            if (v instanceof DMiSequence) {
                // Sequence values are wrapped in DMSequence before storing; other values are
                // stored as returned.
                DMSequence dmseq = new DMSequence((DMiSequence) v);
                prop.put(tags[i].getGroup()+","+tags[i].getElement(),dmseq);
            } else {
                prop.put(tags[i].getGroup()+","+tags[i].getElement(),v);
            }
          }
        }
        fileImage[] ret = null;
        if ( only_the_frame == -1 ) {
            ret = new fileImage[numberOfFrames];
        }
        else {
            ret = new fileImage[1];
        }

        for ( int i = 0; i < ret.length; i++ ) {
            ret[i] = new fileImage();
            ret[i].fc = fc;
            ret[i].width = columns;
            ret[i].height = rows;
            ret[i].frame = ( only_the_frame == -1 ) ? i : only_the_frame;
            ret[i].PName = patientName;
            ret[i].bitsPerPix = bitsPerPix;
            ret[i].imgType = imgType;
            ret[i].fileOffset = offset;
            // Cloned per image so the frame-number entry put next stays private to that image;
            // frame 0 stores 1.
            ret[i].prop=(Hashtable)prop.clone();
            ret[i].prop.put( "0,1", new Integer( 0x1 + ret[i].frame ) );
            ret[i].invert = invert;
            ret[i].explicitVr = explicitVr;
            ret[i].compressed = compressed;
            ret[i].transferSyntax = transferSyntax;
            ret[i].littleEndian = littleEndian;
            fileImageManager.getInstance().addImage( ret[i] );
        }

        return ( ret );
    }
    /**
     * Swaps the two bytes of every sample in place: 0x1234 becomes 0x3412.
     */
    private static void byteSwap( short[] buf ) {
        int i;
        int len = buf.length;
        short val;

        for ( i = 0; i < len; i++ ) {
            val = buf[i];
            val = (short)((val&0xFF)<<8 | (val & 0xFF00)>>8);

            buf[i] = val;
        }

    }

    public int getFrameNumber() {
        return frame;
    }
}
