package com.ge.med.terra.jami;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

/**
 * Each call leaves its results in fields, so calls on one instance share that state.
 */
public final class XpPNMReaderWriter {

	private Vector tokens       = null;
	private String fileFormat   = null;
	private int    width        = 0;
	private int    height       = 0;
	/**
	 * getRenderImage_P6 and getRenderImage_P3 both return this field. A P6 read that fails
	 * clears it and so returns null.
	 */
	private RenderedImage renderImage = null;

	private RenderedImage[] renderImages =null;
	
	/*
	 * Constructor for the XpPNMReaderWriter object
	 */
	public XpPNMReaderWriter() {

	}

	public  RenderedImage testImage  = null;
	
	
	public RenderedImage[] getRenderImages(String[] fileList)
	{
	
		if(fileList!=null)
		{
			int length = fileList.length;
			// Results are index-aligned with fileList, with a null entry wherever a file could not
			// be read.
			renderImages = new RenderedImage[length];
		
			for(int i=0;i<length;i++)
			{
				renderImages[i]= getRenderImage(fileList[i]);
			}
		
		return renderImages;
		}
		else
		{	return null;
		}	
	}	
	
	
	
	
	
	public void displayPNMfiles(String[] fileList) {

		if (fileList != null) {
			for (String file : fileList) {
					displayPNMfile(file);
			}
		}
		else
		{System.out.println("fileList is Null");}	
		
	}

	
	
	/*
	 * This method receives the name of a PNM file (or a directory holding one)
	 * and displays it. It reads the P6 and P3 PNM file formats
	 * 
	 * 
	 * @param fileName
	 */
	public void displayPNMfile(String fileName) {
		String PNMFile = null;
		// A directory is replaced by the first entry whose name has "pnm" after its first dot.
		if (checkDirectory(fileName)) {
			PNMFile = getFileFromDirectoy(fileName);

		} else {
			PNMFile = fileName;
		}

		// Any header read or parse error ends the process with status 1, so the branches below
		// only run after a header was parsed.
		extractFileformat(PNMFile);

		try {

			if (fileFormat.equals("P6")) {
				displayPNM_6(PNMFile);
			} else if (fileFormat
					.equals("P3")) {
				displayPNM_P3(PNMFile);
			} else {
				System.out.println("UNKNOWN FILE FORMAT: " + PNMFile);
			}

		} catch (Exception e) {
			System.out.println("readPNMfiles Exception:" + e.getMessage());
		}

	}

	
	
	private void displayPNM_6(String fileName) {
		XpImageUtils.displayImage(getRenderImage_P6(fileName));

	}

	private void displayPNM_P3(String fileName) {

		XpImageUtils.displayImage(getRenderImage_P3(fileName), "PNM READER");
	}

	/***
	 * This method will the extract the file format and the 
	 * Height and Width of the image from the PNM Format.
	 * The Fileformat can be P6 or P3 at the moment.
	 * 
	 * @param fileName
	 */
	private void extractFileformat(String fileName) {
		String fileformat = "";
		FileInputStream fis = null;;
		InputStreamReader is = null;
		LineNumberReader lineReader = null;

		try {
			fis = new FileInputStream(fileName);
			is = new InputStreamReader(fis);
			lineReader = new LineNumberReader(is);

			// Expects the magic number alone on line one and "width height" at the start of line
			// two.
			String[] tokens = lineReader.readLine().split("\\s+");
			System.out.println("File Format:" + tokens[0]);
			fileFormat = tokens[0];
			tokens = lineReader.readLine().split("\\s+");

			System.out.println("WIDTH  :" + tokens[0]);
			System.out.println("HEIGHT :" + tokens[1]);

			width = Integer.parseInt(tokens[0]);
			height = Integer.parseInt(tokens[1]);
		} catch (Exception e) {

			System.out.println("extractFileformat:Exception " + e.getMessage());
			System.out.println("Exiting");
			System.exit(1);

		} finally {

			if (lineReader != null) {
				try {
					lineReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
	/**
	 * 
	 * This method returns a rendered image from the given PNM filename
	 * It is capable of reading the P6 and P3 PNM images
	 * 
	 * 
	 * @param fileName
	 * @return RenderedImage
	 */

	public RenderedImage getRenderImage(String fileName) {
		String PNMFile = null;
		if (checkDirectory(fileName)) {
			PNMFile = getFileFromDirectoy(fileName);

		} else {
			PNMFile = fileName;
		}

		extractFileformat(PNMFile);
		try {
			if (fileFormat.equals("P6")) {

				return getRenderImage_P6(PNMFile);

			} else if (fileFormat
					.equals("P3")) {
			
				return getRenderImage_P3(PNMFile);
			} else {
				System.out.println("UNKNOWN FILE FORMAT: " + PNMFile);
			}

		} catch (Exception e) {
			System.out.println("readPNMfiles Exception:" + e.getMessage());
		}

		return null;

	}
	
	
	/**
	 * 
	 * This method returns a Rendered image for file with format P6 i.e Binary 
	 * @param fileName
	 * @return
	 */
	public RenderedImage getRenderImage_P6(String fileName) {

		FileInputStream fis = null;

		try {
			FileInputStream inPNM = null;

			DirectColorModel colorModel = null;
			DataBufferInt dbuffer = null;
			int[] data = null;
			int[] bitMasks = null;
			BufferedImage bufferedImage = null;
			String PNMFile = null;
			if (checkDirectory(fileName)) {
				PNMFile = getFileFromDirectoy(fileName);

			} else {
				PNMFile = fileName;
			}

			File inPnmPackedfile = new File(PNMFile);

			fis = new FileInputStream(inPnmPackedfile);

			// available() is taken as the byte count of the whole file, and the bytes after the
			// header are read as samples.
			byte[] packedPixelData = new byte[fis.available()];
			data = new int[fis.available()];
			int inInfoLength = fis.available();

			fis.read(packedPixelData, 0, inInfoLength);

			// The raster takes its width and height from the header, so at least width * height
			// ints are needed. Since data has one slot per file byte, a shorter file makes
			// createPackedRaster throw.
			int[] header = parseBinaryHeader(packedPixelData, inInfoLength);
			int myWidth = header[0];
			int myHeight = header[1];

			int j = 0;
			for (int i = header[2]; i + 2 < inInfoLength; i += 3) {

				int rValue = (packedPixelData[i] & 0xFF);
				int gValue = (packedPixelData[i + 1] & 0xFF);
				int bValue = (packedPixelData[i + 2] & 0xFF);

				// Packs three bytes as 0xRRGGBB. For example, r = 255, g = 128, b = 0 gives
				// 0xFF8000.
				int rgb = (rValue << 16) | (gValue << 8) | bValue;

				data[j++] = rgb;

			}

			// Create a direct color model which handles integer (32-bit)
			int mask0 = 0xFF0000; // Put int32 RGB into sRGB color model
			int mask1 = 0x00FF00;
			int mask2 = 0x0000FF;
			// The 24-bit model has no alpha mask, so the top byte of each int is ignored.
			colorModel = new DirectColorModel(24, mask0, mask1, mask2);

			// Copy this data array into a Buffer
			dbuffer = new DataBufferInt(data, data.length);

			// Create a packed raster:

			bitMasks = new int[3];
			bitMasks[0] = colorModel.getRedMask();
			bitMasks[1] = colorModel.getGreenMask();
			bitMasks[2] = colorModel.getBlueMask();

			// Create a Raster with a Packed Sample Model using bitMasks[]

			// Bit-wise raster:
			WritableRaster wr = Raster.createPackedRaster(dbuffer, myWidth,
					myHeight, myWidth, bitMasks, null);
			// Create a Buffered image:

			bufferedImage = new BufferedImage(colorModel, wr, false, null);
			renderImage = bufferedImage;

		} catch (Exception e) {
			System.out.println("Exception");
			e.printStackTrace();
			renderImage = null;
		} finally {

			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		return renderImage;

	}

	/***
	 * 
	 * This method returns the Renderedimage for the file format PNM with format P3
	 * i.e. ASCII.
	 * @param fileName
	 * @return
	 */
	private RenderedImage getRenderImage_P3(String fileName) {

		DirectColorModel colorModel = null;
		DataBufferInt dbuffer = null;
		int[] data = null;
		int[] bitMasks = null;
		int w = 0, h = 0, maxValue = 255;

		String PNMFile = null;
		if (checkDirectory(fileName)) {
			PNMFile = getFileFromDirectoy(fileName);
		} else {
			PNMFile = fileName;
		}

		try {
			readData(PNMFile);
		}

		catch (Exception e) {
			System.out.println("Exception displayPNM_P3 :" + e.getMessage());
		}

		int tokenLength = tokens.size();
		// Samples are stored as bytes and read back with & 0xFF, so values 0 to 255 survive
		// unchanged.
		byte[] intArray = new byte[tokenLength];
		// the first four tokens are the header (format, width, height, max value)
		for (int i = 4; i < tokens.size(); i++) {

			intArray[i - 4] = (byte) Integer.parseInt((String) tokens.get(i));
		}

		w = Integer.parseInt((String) tokens.get(1));
		h = Integer.parseInt((String) tokens.get(2));

		data = new int[tokens.size()];

		int j = 0;
		for (int i = 0; i < tokens.size() - 3; i += 3) {

			int rValue = (intArray[i] & 0xFF);
			int gValue = (intArray[i + 1] & 0xFF);
			int bValue = (intArray[i + 2] & 0xFF);

			int rgb = 0xFF000000 | (rValue << 16) | (gValue << 8) | bValue;

			data[j++] = rgb;

		}

		// Create a direct color model which handles integer (32-bit)
		int mask0 = 0xFF0000; // Put int32 RGB into sRGB color model
		int mask1 = 0x00FF00;
		int mask2 = 0x0000FF;
		colorModel = new DirectColorModel(24, mask0, mask1, mask2);

		// Copy this data array into a Buffer
		dbuffer = new DataBufferInt(data, data.length);

		// Create a packed raster:

		bitMasks = new int[3];
		bitMasks[0] = colorModel.getRedMask();
		bitMasks[1] = colorModel.getGreenMask();
		bitMasks[2] = colorModel.getBlueMask();

		// Create a Raster with a Packed Sample Model using bitMasks[]

		// Bit-wise raster:
		WritableRaster wr = Raster.createPackedRaster(dbuffer, w, h, w,
				bitMasks, null);
		// Create a Buffered image:
		renderImage = new BufferedImage(colorModel, wr, false, null);

		return renderImage;
	}

	/**
	 * Splits every line on whitespace and keeps all tokens in file order, header included, in the
	 * tokens field.
	 */
	private Vector readData(String fileName) throws IOException {

		String temp = "";

		int lineCount = 0;
		Vector v = new Vector();
		FileInputStream fis = new FileInputStream(fileName);
		InputStreamReader is = new InputStreamReader(fis);
		LineNumberReader lineReader = new LineNumberReader(is);

		int fileSize = fis.available();

		while ((temp = lineReader.readLine()) != null) {

			String[] tokens = temp.split("\\s+");
			for (int j = 0; j < tokens.length; j++) {
				v.addElement(tokens[j]);
			}

			lineCount++;
		}

		this.tokens = v;

		lineReader.close();
		is.close();
		fis.close();

		return v;

	}

	/**
	 * This method actually saves the renderedimage in a PNM Binary Format to a
	 * given Filename
	 * 
	 * @param fileName
	 * @param rImage
	 */
	public void writePNM(String fileName, BufferedImage rImage) {

		FileOutputStream outPPM = null;
		int w = rImage.getWidth();
		int h = rImage.getHeight();

		DataBuffer dbBuffer = rImage.getRaster().getDataBuffer();

		int[] iBuffer = new int[dbBuffer.getSize()];
		// The image must be backed by a DataBufferInt, as TYPE_INT_RGB or TYPE_INT_ARGB are. Any
		// other type throws here, before the file is opened.
		iBuffer = ((DataBufferInt) dbBuffer).getData();

		String maxValue = new String("255");

		int j = 0;

		try {
			outPPM = new FileOutputStream(fileName);

			// The header is "P6", "w h" and "255", each ending in a newline, followed by 3 bytes
			// per pixel. For example, 256x256 gives 196608 data bytes.
			outPPM.write(new String("P6")
					.getBytes());
			outPPM.write("\n".getBytes());

			String dim = w + "";

			outPPM.write(dim.getBytes());
			outPPM.write(" ".getBytes());
			dim = h + "";
			dim = dim + "\n";

			outPPM.write(dim.getBytes());

			dim = maxValue + "\n";
			outPPM.write(dim.getBytes());

			while (j < dbBuffer.getSize()) {

				int rgb = (iBuffer[j]);

				int red = (int) ((rgb >> 16) & 0xff);
				int green = (int) ((rgb >> 8) & 0xff);
				int blue = (int) (rgb & 0xff);

				// write(int) keeps only the low 8 bits, which the masks above already ensure.
				outPPM.write(red);
				outPPM.write(green);
				outPPM.write(blue);

				j++;
			}

			outPPM.write("\n".getBytes());

		} catch (Exception e) {

			System.out.println("Exception in Writing");
			e.printStackTrace();

		}

		finally {

			if (outPPM != null) {
				try {
					outPPM.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	/**
	 * This method actually saves the renderedimage in the PNM ASCII (P3) format to a
	 * given Filename by processing the pixels one at a time
	 * 
	 * @param fileName
	 * @param rImage
	 */
	public void writePNM_P3(String fileName, BufferedImage rImage) {

		FileOutputStream outPPM = null;
		BufferedWriter br = null;
		int w = rImage.getWidth();
		int h = rImage.getHeight();

		DataBuffer dbBuffer = rImage.getRaster().getDataBuffer();

		int[] iBuffer = new int[dbBuffer.getSize()];
		iBuffer = ((DataBufferInt) dbBuffer).getData();

		String maxValue = new String("255");

		int j = 0;

		try {
			outPPM = new FileOutputStream(fileName);
			br = new BufferedWriter(new OutputStreamWriter(outPPM));

			// The header declares the image width and height with maxval 255, and all samples
			// follow space-separated on a single line.
			br.write("P3");
			br.newLine();

			br.write(String.valueOf(w));
			br.write(" ");
			br.write(String.valueOf(h));
			br.write(" ");
			br.newLine();
			br.write("255");
			br.newLine();

			while (j < dbBuffer.getSize()) {

				int rgb = (iBuffer[j]);

				int red = (int) ((rgb >> 16) & 0xff);
				int green = (int) ((rgb >> 8) & 0xff);
				int blue = (int) (rgb & 0xff);

				br.write(String.valueOf(red));
				br.write(" ");
				br.write(String.valueOf(green));
				br.write(" ");
				br.write(String.valueOf(blue));
				br.write(" ");
				j++;
			}

			br.newLine();

		} catch (Exception e) {

			System.out.println("Exception in Writing");
			e.printStackTrace();

		}

		finally {

			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (outPPM != null) {
				try {
					outPPM.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	
	/**
	 * This method takes three buffered images as arguments and returns the difference
	 * between img1 and img2
	 * 
	 * 
	 * @param img1
	 * @param img2
	 * @param outPut
	 * @return
	 */
	static public XpImageUtils.PixelDiff diff( BufferedImage img1, BufferedImage img2, BufferedImage outPut ) {

		int[] buff1 = null, buff2 = null, ouput=null;
		int rgb1, r1, g1, b1;
		int rgb2, r2, g2, b2;
		int rd, gd, bd;
		int rd2, gd2, bd2;
		int ard, agd, abd;
		
		int  type1_to_image_type, type2_to_image_type, type3_to_image_type;

		type1_to_image_type = img1.getType();
		type2_to_image_type = img2.getType();
		type3_to_image_type = outPut.getType();
		
		
		
		
		DataBuffer db1 = img1.getRaster().getDataBuffer();
		DataBuffer db2 = img2.getRaster().getDataBuffer();
		DataBuffer db3 = outPut.getRaster().getDataBuffer();

		// Indexes 0, 1 and 2 below hold the red, green and blue totals.
		XpImageUtils.PixelDiff cd = new XpImageUtils.PixelDiff( 3 );

		if (( type1_to_image_type == BufferedImage.TYPE_INT_RGB ) & ( type2_to_image_type == BufferedImage.TYPE_INT_RGB ))
		{
			buff1 = null;
			buff2 = null;
			ouput   = ((DataBufferInt)db3).getData();
			
		}

		// Only INT_RGB and INT_ARGB inputs are compared. For any other type the buffer stays null
		// and the zeroed result is returned.
		if( ( type1_to_image_type == BufferedImage.TYPE_INT_RGB ) | ( type1_to_image_type == BufferedImage.TYPE_INT_ARGB ))
				buff1 = ( (DataBufferInt) db1).getData();

		if( ( type2_to_image_type == BufferedImage.TYPE_INT_RGB ) | ( type2_to_image_type == BufferedImage.TYPE_INT_ARGB ))
				buff2 = ( (DataBufferInt) db2).getData();
		
		System.out.println("BUFF1 LENGTH " + ((buff1 != null) ? buff1.length : "null"));
		System.out.println("BUFF2 LENGTH " + ((buff2 != null)? buff2.length : "null"));

		if( ( buff1 != null ) && ( buff2 != null ) ) {
			// Loops over buff1, so buff2 must be at least as long or an
			// ArrayIndexOutOfBoundsException is thrown.
			for( int i=0; i < buff1.length; i++ ) {
				
				rgb1 = buff1[i];
				r1 = ( rgb1 >> 16 ) & 0xFF;
				g1 = ( rgb1 >>  8 ) & 0xFF;
				b1 = ( rgb1       ) & 0xFF;


				rgb2 = buff2[i];
				r2 = ( rgb2 >> 16 ) & 0xFF;
				g2 = ( rgb2 >>  8 ) & 0xFF;
				b2 = ( rgb2       ) & 0xFF;
				
				rd = r2 - r1;
				gd = g2 - g1;
				bd = b2 - b1;
				rd2 = rd * rd;
				gd2 = gd * gd;
				bd2 = bd * bd;
				ard = rd < 0  ?  -rd : rd;
				agd = gd < 0  ?  -gd : gd;
				abd = bd < 0  ?  -bd : bd;
				// diff keeps the sum of absolute differences, while rms keeps squared differences
				// until the square root below.
				cd.diff[ 0 ] += ard;
				cd.diff[ 1 ] += agd;
				cd.diff[ 2 ] += abd;
				cd.rms[ 0 ] += rd2;
				cd.rms[ 1 ] += gd2;
				cd.rms[ 2 ] += bd2;
			}

			// Example: red differences of 3 and 4 over two pixels give diff 7 and rms sqrt(25 /
			// 2), about 3.54.
			cd.rms[ 0 ] = Math.sqrt( cd.rms[ 0 ] / buff2.length );
			cd.rms[ 1 ] = Math.sqrt( cd.rms[ 1 ] / buff2.length );
			cd.rms[ 2 ] = Math.sqrt( cd.rms[ 2 ] / buff2.length );
		}

		return cd;
	}

	/**
	 * Reads the four header fields of a binary PNM held in bytes and returns the width, the
	 * height and the offset of the first sample.
	 */
	private static int[] parseBinaryHeader(byte[] bytes, int length) {
		int[] header = new int[3];
		int pos = 0;
		for (int field = 0; field < 4; field++) {
			while (pos < length && Character.isWhitespace((char) (bytes[pos] & 0xFF))) {
				pos++;
			}
			int start = pos;
			while (pos < length && !Character.isWhitespace((char) (bytes[pos] & 0xFF))) {
				pos++;
			}
			if (field == 1 || field == 2) {
				header[field - 1] = Integer.parseInt(new String(bytes, start, pos - start));
			}
		}
		header[2] = pos + 1;
		return header;
	}

	/**
	 * This util method check whether a given file is a directory
	 * @param fileName
	 * @return true if directory
	 */
	public boolean checkDirectory(String fileName) {
		File f = new File(fileName);

		// A missing path also returns false.
		if (f.isDirectory()) {
			return true;
		}

		return false;
	}
	
	/**
	 *This method returns a pnm from a given  directory 
	 * @param fileName
	 * @return
	 */
	private String getFileFromDirectoy(String fileName) {

	
		File dir = new File(fileName);
		int len = 0;
		String temp = null;
		String filter = "pnm";

		if (dir.isDirectory()) {
			len = (int) dir.length();
			String[] listData = dir.list();

			for (int i = 0; i < listData.length; i++) {
				String[] nameParts = listData[i].split("\\.");
				// Only the part after the first dot is compared, so "a.pnm" and "a.pnm.bak" match
				// but "a.b.pnm" does not. File.list order is unspecified, so which match wins is
				// not fixed.
				if (nameParts.length > 1 && nameParts[1].compareTo(filter) == 0) {
					System.out.println("Gvtk pattern File Name " + fileName
							+ "/" + listData[i]);
					return (fileName + "/" + listData[i]);
				}
			}

			return null;
		}

		return null;
	}

}
