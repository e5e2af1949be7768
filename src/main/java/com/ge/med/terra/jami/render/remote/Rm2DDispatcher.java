/*
 * Turns 2D renderer commands into compact byte messages and back, on both ends of a remote link.
 * On the client, remoteCommand writes a command id at byte 0 and the arguments into a reusable
 * per-command array, hands it to the RemoteCaller, then decodes the reply by the same id. On the
 * server, processCommand reads the same layouts into the shared server_args array, runs the
 * command on the engine built by createEngine, and packs any answer into outbuffer or into the
 * engine's own pixel array. Both sides must agree on each id's offsets, and createEngine must run
 * before processCommand.
 */
package com.ge.med.terra.jami.render.remote;

import com.ge.med.terra.jami.CodecUtils;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpImage;
import com.ge.med.terra.jami.image.XjMedicalImage;
import com.ge.med.terra.jami.remote.RmCommand;
import com.ge.med.terra.jami.remote.RmServerDataManager;
import com.ge.med.terra.jami.render.XpImageRenderAttributes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Dispatches 2D renderer commands between remote clients and the server engine.
 * On the client side commands are encoded into byte streams; on the server side they are
 * decoded, executed and their answers encoded. This class also bookkeeps the image set.
 */

public class Rm2DDispatcher implements Rm2DClientServerIF
{

    /**
     * Transport hook: sends length bytes starting at offset to the server and returns the raw
     * reply bytes, which remoteCommand decodes according to the command id it sent.
     */
    public interface RemoteCaller
    {
        public byte[] call( byte[] buffer, int offset, int length );
    }

    /**
     * Used only by the client path, remoteCommand.
     */
    private Rm2DDispatcher.RemoteCaller caller = null;
    /**
     * Set by createEngine and used by processCommand on the server side, so createEngine must be
     * called before any command is processed.
     */
    private RmServer2DEngine server_engine = null;

    /**
     * A single instance is refilled by every attributes command (id 7), so the engine receives the
     * same object each time with its fields overwritten.
     */
    private XpImageRenderAttributes renderAttributes = new XpImageRenderAttributes();
    
    /**
     * Cache of the image set last loaded for set-image commands; curImgSetID of -1 means nothing
     * has been loaded yet.
     */
    private XpImage[] images = null;
    private int curImgSetID = -1;

    // Commands that will be sent to the server side
    private byte[] rendering_args = new byte[10];
    /**
     * Each array holds the command id in byte 0 followed by its payload: 9 bytes is the id plus
     * two 4-byte ints, rendering_args adds a trailing type byte to reach 10, and the 2-byte arrays
     * carry one boolean byte.
     */
    private byte[] setOutput_args = new byte[9];
    private byte[] clearBuffers_args = new byte[1];
    private byte[] setImage_args = new byte[9];
    private byte[] suppMpass_args = new byte[1];
    private byte[] imgLayer_args = new byte[1];
    private byte[] setFitVp_args = new byte[2];
    private byte[] setClipGraph_args = new byte[2];
    private byte[] setImgLayer_args = new byte[5];
    private byte[] getFitVp_args = new byte[1];
    private byte[] getNumImgLayers_args = new byte[1];
    /**
     * 53 bytes = 1 id byte + six 8-byte doubles + one 4-byte int at offset 25.
     */
    private byte[] attribute_args = new byte[53];

    /**
     * Shared across all server commands; slots a command does not write keep the values left by
     * earlier commands.
     */
    private Object[] server_args = new Object[10];

    /**
     * Scratch area for small server answers; command 9 replaces it with a buffer of 4 bytes per
     * output pixel.
     */
    private byte[] outbuffer = new byte[1024 * 4];


    /**
     * Constructor
     * @param c the caller used to send commands to the server
     */

    public Rm2DDispatcher( RemoteCaller c )
    {
        caller = c;
    }

    /**
     * Create the 2D server engine.
     *
     * @param id the renderer type (class name); empty for the default renderer
     *
     * @return the engine id
     */
    @Override public int createEngine( String id )
    {
        // A null or empty id selects the engine's default constructor.
        server_engine = ( id == null || id.length() == 0 ) ? new RmServer2DEngine(  ) : new RmServer2DEngine( id );

        return server_engine.getServer2DEngineId(  );
    }

    /**
     * Process a renderer command. This callback is executed on the server side.
     *
     * @param cmd the command to execute
     *
     * @return the encoded answer, or null if the command has none
     */
    @Override public ByteBuffer processCommand( byte[] cmd )
    {
        RmCommand c = null;
        // Byte 0 is the command id; the payload offsets below mirror the ones remoteCommand
        // writes.
        byte cmdId = cmd[0];

        // If there is no parameter extraction to process, nothing needs to be extracted from the
        // byte stream.
        switch( cmdId )
        {
            case 11: // clear buffers, none
                break;

            case 1: // render, int, int, byte
                // The two ints at offsets 1 and 5 and the type byte at 9 are passed to the engine
                // in the order the client encoded them.
                server_args[0] = new Integer( CodecUtils.getInt( cmd, 1 ) );
                server_args[1] = new Integer( CodecUtils.getInt( cmd, 1 + 4 ) );
                server_args[2] = new Byte( cmd[9] );

                break;

            case 3: // get fit to viewport, none
                break;

            case 10: // supported multipass algorithms, none
                break;

            case 6: // number of image layers, none
                break;

            case 5: // current image layer, none
                break;

            case 12: // select image layer, int
                server_args[0] = new Integer( CodecUtils.getInt( cmd, 1 ) );

                break;

            case 4: // set image, image set id (int), image id (int)
                // Set id at offset 1 and image id at offset 5, as encoded by remoteCommand's case
                // 4.
                int imgSetID = CodecUtils.getInt( cmd, 1 );
                int imgID = CodecUtils.getInt( cmd, 5 );

                // The set is reloaded only when none is cached or the id changes: requests (7,0)
                // then (7,3) load set 7 once, while a following (8,0) reloads.
                if( ( images == null ) || ( curImgSetID != imgSetID ) )
                {
                    curImgSetID = imgSetID;
                    loadImageSet( curImgSetID );
                }

                // images can still be null if the data manager has nothing for the id; the engine
                // then receives a null image.
                if( images != null )
                {
                    server_args[0] = images[imgID];
                }
                else
                {
                    server_args[0] = null;
                }

                break;

            case 7: // attributes, double, double, double, int, double, double, double
                // Offsets match attribute_args: doubles at 1, 9 and 17, the int at 25, then
                // doubles at 29, 37 and 45.
                double angle = CodecUtils.getDouble( cmd, 1 );
                double x = CodecUtils.getDouble( cmd, 9 );
                double y = CodecUtils.getDouble( cmd, 17 );
                int sizeMode = CodecUtils.getInt( cmd, 25 );
                double windowLevel = CodecUtils.getDouble( cmd, 29 );
                double windowWidth = CodecUtils.getDouble( cmd, 37 );
                double zoom = CodecUtils.getDouble( cmd, 45 );
             
                renderAttributes.setAngle( angle );
                renderAttributes.setPan( x, y );
                renderAttributes.setPresentationSizeMode( sizeMode );
                // setWindowing takes width before level, while the wire carries level first.
                renderAttributes.setWindowing( windowWidth, windowLevel );
                renderAttributes.setZoom( zoom ); 
                server_args[0] = renderAttributes;

                break;

            case 8: // clip graphics, boolean
                server_args[0] = new Boolean( CodecUtils.getBoolean( cmd, 1 ) );

                break;

            case 2: // set fit to viewport, boolean

                server_args[0] = new Boolean( CodecUtils.getBoolean( cmd, 1 ) );

                break;

            case 9: // output buffer, int, int (width & height)

                int width = CodecUtils.getInt( cmd, 1 );
                int height = CodecUtils.getInt( cmd, 5 );

                // Sized at 4 bytes per pixel, so 512x512 gives 1,048,576 bytes; outputBufferSize
                // throws for negative or oversized dimensions before server_args is touched.
                outbuffer = new byte[ outputBufferSize( width, height ) ];

                server_args[0] = new Integer( width );
                server_args[1] = new Integer( height );

                break;
        }

        // Every command, including those with no payload, is executed through the engine with the
        // shared argument array.
        c = new RmCommand( cmdId, server_args );

        Object answer = server_engine.executeCommand( c );
        ByteBuffer ans = null;

        switch( cmdId )
        {
            case 11:
                break;

            case 1:
                // The render answer is an array whose first element, an Integer, gives how many
                // leading bytes of the second element, a byte array, are sent back.
                Object[] resp = ( Object[] ) answer;
                int rem_pass = ( ( Integer ) resp[0] ).intValue(  );
                ans = ByteBuffer.wrap( ( byte[] ) resp[1], 0, rem_pass );

                break;

            case 3:
                boolean ab = ( ( Boolean ) answer ).booleanValue(  );
                CodecUtils.putBoolean( outbuffer, 0, ab );
                ans = ByteBuffer.wrap( outbuffer, 0, 1 );

                break;

            case 10:
                // Class names are joined with '#', which the client splits again, e.g. "a.B" and
                // "c.D" become "a.B#c.D".
                String tempS = "";
                Class[] algos = ( Class[] ) answer;

                if( algos != null )
                {
                    tempS = algos[0].getCanonicalName(  );

                    for( int il = 1; il < algos.length; il++ )
                    {
                        tempS += "#" + algos[il].getCanonicalName(  );
                    }

                    CodecUtils.putString( outbuffer, 0, tempS );

                    // The wrapped length counts 2 bytes plus 2 per character, so a 7-character
                    // string yields 16 bytes; this must match what CodecUtils.putString writes.
                    // When algos is null, ans stays null.
                    ans = ByteBuffer.wrap( outbuffer, 0, 2 + ( 2 * tempS.length(  ) ) );
                }

                break;

            case 6:
                int num = ( ( Integer ) answer ).intValue(  );
                // Integer answers are sent as 4 bytes at offset 0 and read back by the client with
                // CodecUtils.getInt.
                CodecUtils.putInt( outbuffer, 0, num );
                ans = ByteBuffer.wrap( outbuffer, 0, 4 );

                break;

            case 5:
                int layer = ( ( Integer ) answer ).intValue(  );
                CodecUtils.putInt( outbuffer, 0, layer );
                ans = ByteBuffer.wrap( outbuffer, 0, 4 );

                break;

            case 12:
                break;

            case 4:
                break;

            case 7:
                break;

            case 8:
                break;

            case 2:
                break;

            case 9:
                break;
        }

        // Null for commands that have no answer.
        return ans;
    }

    /**
     * Create a command and send it to the remote server.
     *
     * @param cmd a command describing a renderer action
     *
     * @return the result of the command execution.
     *
     */
    @Override
    public Object remoteCommand( RmCommand cmd )
    {
        // Each call overwrites the same preallocated array for its command id and sends it.
        byte cmdId = cmd.getCommandId(  );
        Object[] args = cmd.getArgs(  );
        byte[] buffer = null;

        int offset = 0;
        int length = 0;

        switch( cmdId )
        {
            case 11:
                buffer = clearBuffers_args;
                length = buffer.length;

                break;

            case 1:

                // args[0] goes to offset 1 and args[1] to offset 5, which the server reads back in
                // the same order.
                int oH = ( ( Integer ) args[0] ).intValue(  );
                int oW = ( ( Integer ) args[1] ).intValue(  );
                byte renderType = ( ( Byte ) args[2] ).byteValue(  );

                CodecUtils.putInt( rendering_args, 1, oH );
                CodecUtils.putInt( rendering_args, 5, oW );
                rendering_args[9] = renderType;
                buffer = rendering_args;
                length = buffer.length;

                break;

            case 3:
                buffer = getFitVp_args;
                length = buffer.length;

                break;

            case 10:
                buffer = suppMpass_args;
                length = buffer.length;

                break;

            case 6:
                buffer = getNumImgLayers_args;
                length = buffer.length;

                break;

            case 5:
                buffer = imgLayer_args;
                length = buffer.length;

                break;

            case 12:
                int lay = ( ( Integer ) args[0] ).intValue(  );
                CodecUtils.putInt( setImgLayer_args, 1, lay );
                buffer = setImgLayer_args;
                length = buffer.length;

                break;

            case 4:

                // args[0] must be an XjMedicalImage whose two DICOM elements hold Integer values:
                // the first gives the image id, the second the image set id.
                XjMedicalImage frame = ( XjMedicalImage ) ( XpImage ) args[0];
                XpDicomElement imgId = new XpDicomElement( 39321, 0 );
                frame.getValue( imgId );

                int iId = ( ( Integer ) imgId.value ).intValue(  );

                XpDicomElement imgSetId = new XpDicomElement( 39320, 0 );
                frame.getValue( imgSetId );

                int isId = ( ( Integer ) imgSetId.value ).intValue(  );

                // Set id at offset 1 and image id at offset 5, as server case 4 expects.
                CodecUtils.putInt( setImage_args, 1, isId );

                CodecUtils.putInt( setImage_args, 5, iId );

                buffer = setImage_args;
                length = buffer.length;

                break;

            case 7:

                XpImageRenderAttributes rAttributes = ( XpImageRenderAttributes ) args[0];
                double rAngle = rAttributes.getAngle();
                double rX = rAttributes.getPanX();
                double rY = rAttributes.getPanY();
                int rSizeMode = rAttributes.getPresentationSizeMode();
                double rWindowLevel = rAttributes.getWindowLevel();
                double rWindowWidth = rAttributes.getWindowWidth();
                double rZoom = rAttributes.getZoom();

                CodecUtils.putDouble( attribute_args, 1, rAngle );
                CodecUtils.putDouble( attribute_args, 9, rX );
                CodecUtils.putDouble( attribute_args, 17, rY );
                CodecUtils.putInt( attribute_args, 25, rSizeMode );
                CodecUtils.putDouble( attribute_args, 29, rWindowLevel );
                CodecUtils.putDouble( attribute_args, 37, rWindowWidth );
                CodecUtils.putDouble( attribute_args, 45, rZoom );
                buffer = attribute_args;
                length = buffer.length;

                break;

            case 8:

                boolean ab = ( ( Boolean ) args[0] ).booleanValue(  );
                CodecUtils.putBoolean( setClipGraph_args, 1, ab );
                buffer = setClipGraph_args;
                length = buffer.length;

                break;

            case 2:

                boolean bb = ( ( Boolean ) args[0] ).booleanValue(  );
                CodecUtils.putBoolean( setFitVp_args, 1, bb );
                buffer = setFitVp_args;
                length = buffer.length;

                break;

            case 9:

                int width = ( ( Integer ) args[0] ).intValue(  );
                int height = ( ( Integer ) args[1] ).intValue(  );

                CodecUtils.putInt( setOutput_args, 1, width );
                CodecUtils.putInt( setOutput_args, 5, height );
                buffer = setOutput_args;
                length = buffer.length;

                break;
        }

        // An id not handled above leaves buffer null, so nothing is sent and null is returned.
        if( ( length == 0 ) || ( buffer == null ) )
        {
            return null;
        }
        else
        {
            // The id byte is written last, just before sending, for every known command.
            buffer[0] = cmdId;
        }

        // From here on, buffer holds the server's reply, not the request.
        buffer = caller.call( buffer, offset, length );

        Object ans = null;

        switch( cmdId )
        {
            case 11:
                break;

            case 1:
                // The render reply is returned as raw bytes for the caller to decode.
                ans = buffer;

                break;

            case 3:
                boolean ll = CodecUtils.getBoolean( buffer, 0 );
                ans = new Boolean( ll );
                break;

            case 10:
                String s = CodecUtils.getString( buffer, 0 );
                // Splits the server's '#'-joined list; an empty string gives a zero-length array.
                StringTokenizer st = new StringTokenizer( s, "#" );
                ArrayList<String> list = new ArrayList<String>(  );
                
                while( st.hasMoreTokens(  ) )
                {
                    list.add( st.nextToken(  ) );
                }

                Class[] result = new Class[list.size(  )];

                for( int i = 0; i < result.length; i++ )
                {
                    String className = list.get( i );
                    
                    try
                    {
                        result[i] = Class.forName( className );        
                    }
                    catch( ClassNotFoundException ex )
                    {
                        // An unknown class leaves a null entry at its position, so the array keeps
                        // one slot per name.
                        System.err.println("Rm2DDispatcher ERROR: Non-existent class="+className);
                    }                    
                }

                ans = result;

                break;

            case 6:
                int num = CodecUtils.getInt( buffer, 0 );
                ans = new Integer( num );
                break;

            case 5:
                int imgLayer = CodecUtils.getInt( buffer, 0 );
                ans = new Integer( imgLayer );
                break;

            case 12:
                break;

            case 4:
                break;

            case 7:
                break;

            case 8:
                break;

            case 2:
                break;

            case 9:
                break;
        }

        return ans;
    }

    /**
     * Compute the size in bytes of an output buffer of the given dimensions.
     *
     * @param width the buffer width
     * @param height the buffer height
     *
     * @return the buffer size in bytes
     */
    private static int outputBufferSize( int width, int height )
    {
        // Multiplying in long keeps width*height*4 from wrapping before the check, e.g.
        // 40000x40000 gives 6.4e9 bytes, which exceeds Integer.MAX_VALUE and throws.
        long size = ( long ) width * ( long ) height * 4L;

        if( ( width < 0 ) || ( height < 0 ) || ( size > Integer.MAX_VALUE ) )
        {
            throw new IllegalArgumentException( "Invalid output buffer size: " + width + "x" + height );
        }

        return ( int ) size;
    }

    /**
     * Load the images of the given image set from the server data manager.
     *
     * @param isid the image set id
     */
    private void loadImageSet( int isid )
    {
        // Replaces the cached image array with whatever the data manager holds under isid.
        images = ( XpImage[] ) RmServerDataManager.instance(  ).getDataObject( isid );
    }

}
