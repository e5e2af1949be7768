package com.ge.med.terra.jami.j3d;

import java.util.Arrays;

/**
 * Run Length Representation for Bitmap
 * 
 */
public class SegMask 
{
	
	/**
	 * Used in returning multiple values decode().
	 */
	private static class RunToken {
		/** 
		 * Next index.
		 */
		public int idx;
		/** 
		 * Value of the run.
		 */
		public int value;
	}
	
	
	/**
	 * Layout: byte 0 is the bit value of the first run, then run lengths for alternating values.
	 * Lengths below 256 take one byte. Longer ones are a 0 byte followed by four big-endian bytes,
	 * e.g. 300 is 0,0,0,1,44.
	 */
	private byte[] rle = new byte[1024*16];
	private int nbytes = 0;
	private int sizeuncompressed=0;

	/**
	 * Scratch result for decode(); getNumOnes() keeps its position here between calls.
	 */
	private RunToken rt = new RunToken();

	/**
	 * Calculate Run Length representation.
	 * From a short array.
	 * @param coded_source the source Coded representation.
	 * @param min minimum Coded value to be mapped as 1 in the resulting bit map.
	 * @param max maximum Coded value to be mapped as 1 in the resulting bit map.
	 */	
	public SegMask(short[] coded_source, int min, int max)
	{
		long t0 = System.currentTimeMillis();
		int count = 0;

		boolean within_range;
		int counts = 1;
		
		// Size in bytes of the expanded bit map, e.g. 100 shorts give 12.
		sizeuncompressed=coded_source.length>>3;

		// Requires a non-empty array. Element 0 decides the first run's value and is counted again
		// by the loop below, which starts at 0.
		if (coded_source[0]>=min && coded_source[0] <= max ) {
			within_range=true;
			rle[0]=1;
		}
		else {
			within_range=false;
			rle[0]=0;
		}
		nbytes++;

		for( int i=0; i<coded_source.length; i++) {

			if (within_range) {
				// We are inside the range
				if (coded_source[i]>=min && coded_source[i] <= max ) {
					count++;
				}
				else {
					within_range=false;
					// Every run holds at least one element here, so a 0 byte never appears as a
					// length and can mark the long form.
					encode(count);
					count=1;
				}
				
			}
			else {
				// We are outside the range
				if (coded_source[i]>=min && coded_source[i] <= max ) {
					within_range=true;
					encode(count);
					count=1;
				}
				else {
					count++;
				}
			}
		}
		// Flush the last run.
		if(count!=0) {
			encode(count);
		}
		long t1 = System.currentTimeMillis();
	}

	/**
	 * Calculate Run Length representation.
	 * From a existing bit array (represented as bytes).
	 * Creates a RLE from a bit map contained in a byte array. 
	 * @param bytes the bit maps bytes, LSB first.
	 */
	public SegMask(byte[] bytes)
	{
		int count=0;
		boolean ones=false;
		// Here the size is bytes.length itself, and the mask covers bytes.length*8 bits.
		sizeuncompressed=bytes.length;

		// If first bit is set:
		if ((bytes[0] & 1) != 0) {
			ones=true;
			rle[0]=1;
		}
		else {
			ones=false;
			rle[0]=0;
		}
		nbytes++;

		// iterate over all bits
		for (int j=0; j< bytes.length; j++) {
			for (int i=0; i<8; i++) {
				
				// shift and check if current bit is equal to last last bit pushed in RLE
				int bit=(bytes[j]&(1<<i))>>i; 
				if( bit == (ones?1:0)) {
					// last bit is same as current. increase
					// count and continue
					count++;
				}
				else {
					// last bit was different from current, push
					// count and continue
					encode(count);
					count=1;  //reset counter
					ones=ones?false:true; // toggle lastbit
				}
			}
		}
		
		// if there are some bits in the buffer write them
		if(count!=0) {
			encode(count);
		}
	}
	
	/**
	 * Create a SegmentMask Run Length Representation object
	 * as copy of the specified SegMask object.
	 * @param rlet the RLE to be copied.
	 */
	public SegMask(SegMask rlet)
	{
		rle = new byte[rlet.rle.length];
		nbytes = rlet.nbytes;
		sizeuncompressed = rlet.sizeuncompressed;		
		// Only the used bytes are copied; capacity matches the source.
		System.arraycopy(rlet.rle, 0, rle, 0, nbytes);
	}

	
	public Object clone()
	{
		return(new SegMask(this));
	}

	/**
	 * @return number of compressed bytes used.
	 */
	public final int getNumBytes()
	{
		return(nbytes);
	}
	
	/**
	 * Append a run value to the end of RLE.
	 * @param value the Run Length value to be appended.
	 */
	private void encode(int value) 
	{		
		if(value < 256) {	
			if (nbytes >= rle.length) {
				resize();
			}			
			rle[nbytes++]=(byte)value;
		}
		else {
			// A long length needs 5 bytes, so this keeps nbytes+5 within the array. One doubling
			// is always enough because the array holds at least 16 KB.
			if (nbytes >= (rle.length-4) ) {
				resize();
			}
			rle[nbytes++]=0;
			rle[nbytes++]=(byte)((value>>24) & 0xff);
			rle[nbytes++]=(byte)((value>>16) & 0xff);
			rle[nbytes++]=(byte)((value>>8) & 0xff);
			rle[nbytes++]=(byte)(value  & 0xff);
		}
	}

	/**
	 * Doubles the size of the RLE.
	 */
	private void resize() {
		byte[] a = new byte[rle.length*2];
		System.arraycopy(rle,0,a,0,nbytes);
		rle=a;
	}

	/**
	 * Invert the RLE.
	 */
	public void invert()
	{
		// Runs alternate, so flipping the first run's value inverts every bit without touching the
		// lengths.
		byte outlier = rle[0];

		rle[0]=(byte)(outlier ==0?1:0);
	}
	
	/**
	 * Decode byte sequence into an integer number.
	 * Numbers less than 256 are encoded with one byte. Numbers
	 * above 256 are prepended by 0 and then a 32bit integer
	 * (4 bytes) follows.
	 * @param idx the idx into RLE to start decoding.
	 * @param rt the RunToken where result will be placed.
	 */
	private final int decode(int idx, RunToken rt)
	{		
		int value;
		// A 0 key marks a four-byte length; rt.idx ends just past the bytes consumed.
		int key = rle[idx++] & 0xff;

		if (key == 0) {
			value=
				((rle[idx++] & 0xff)<<24)
				| ((rle[idx++] & 0xff)<<16)
				| ((rle[idx++] & 0xff)<<8)
				| (rle[idx++] & 0xff);
			rt.value=value;
			rt.idx=idx;
		}
		else {
			rt.value=key;
			rt.idx=idx;
		}
		return(rt.value);
	}

	/**
	 * @return total number of 1's in the RLE.
	 */
	public final int getNumOnes()
	{
		int sum = 0;
		int len=0;

		// If the first run is ones, count it. Each loop pass then skips a zero run and adds the
		// ones run after it.
		boolean ones = rle[0]!=0?true:false;
		rt.idx=1;
	    if (ones) {
	    	len=decode(rt.idx, rt);
	    	sum+=len;
	    }

	    for( ; rt.idx < nbytes; ) {
	    	len=decode(rt.idx, rt);
	    	if (rt.idx >= nbytes) {
	    		break;
		    }
	    	len=decode(rt.idx, rt);
	    	sum+=len;
	    }
	    return(sum);
	}

	/** 
	 * Expands the RLE into a bit map.
	 * @param boolbuf the bit map to be filled
	 */
	public void getBitMap(byte[] boolbuf)
	{
		long t0 = System.currentTimeMillis();
		int bit = 0;
		int len;
		int i=1;
		
		byte outlier;
		byte inlier;
		
		// boolbuf must hold every bit of the mask. It is cleared first so only one-runs need
		// writing, in increasing bit order as rledecode expects.
		outlier = rle[0];		
		inlier= (outlier==1?(byte)0:(byte)1);

		Arrays.fill(boolbuf, (byte)0);

		while( i< nbytes) {
			len=0;
			int v=rle[i++]&0xff;
			if(v>0) {
				len=v;
			}
			else {
				len=
					((rle[i++] & 0xff)<<24)
					| ((rle[i++] & 0xff)<<16)
					| ((rle[i++] & 0xff)<<8)
					| (rle[i++] & 0xff);
			}
			// outlier holds the value of the run just decoded and toggles after each run.
			if (outlier==1) {
				rledecode(boolbuf, len, bit);
			}
			bit+=len;
			outlier=(outlier==0?(byte)1:(byte)0);			
		}
		long t1 = System.currentTimeMillis();
		return;
	}
	

	/** 
	 * Set boolean buffer.
	 * @param boolbuf pointer to boolean buffer
	 * @param length number of elements to set	 
	 * @param elem index of the first element to set
	 */	
	private void rledecode(byte[] boolbuf, int length, int elem)
	{
		// Sets bits elem..elem+length-1. The partial first byte is ORed, but whole and last bytes
		// are assigned, which clears the rest of the last byte. So runs must be written in
		// increasing order onto a zeroed buffer. E.g. elem 13, length 10: byte 1 |= 0xE0, byte 2 =
		// 0x7F.
		int idx = elem>>3;
		int mask;
		int shift=elem%8;
		
		if( shift != 0) {
			int p = Math.min(8-shift, length);
			mask = (int)((1<<p)-1) << shift;
			length -= p;
			boolbuf[idx] = (byte)(boolbuf[idx] | mask);
			idx++;
		}
		
		for( ; length > 7; length-=8) {
			boolbuf[idx++] = (byte)0xff;
		}
		
		mask = (int)((1<<length)-1);
		
		if(length > 0) {
			boolbuf[idx++] = (byte)mask;
		}
	}

	/** 
	 * Clear boolean buffer.
	 * @param boolbuf pointer to boolean buffer
	 * @param length number of elements to clear	 
	 * @param elem index of the first element to clear
	 */	
	private void rlezero(byte[] boolbuf, int length, int elem)
	{
		// Clears bits starting at elem.
		int idx = elem>>3;
		int mask;
		int shift=elem%8;
		
		if( shift != 0) {
			int p = Math.min(8-shift, length);
			mask = ~(((1<<p)-1) << shift);
			length -= p;
			boolbuf[idx] = (byte)(boolbuf[idx] & mask);
			idx++;
		}
		
		for( ; length > 7; length-=8) {
			boolbuf[idx++] = (byte)0x0;
		}
		
		if(length > 0) {
			// Keeps the bits at and above length in the last byte, e.g. length 3 keeps 0xF8.
			mask = 0xff<<length;
			boolbuf[idx] = (byte)(boolbuf[idx] & mask);
			idx++;
		}
	}

	/**
	 * Calulates a slice from the compressed data. ( This is a row of a coronal slice in a 
	 * 3D segmentation mask. ) 
	 * 
	 * @param slice_offset The offset in bits of the desired slice
	 * @param boolbuf pointer to boolean arrays
	 */
	public void getSlice(int slice_offset, byte[] boolbuf)
	{
		long t0 = System.currentTimeMillis();

		int len;
		int ones;
		int inlier, outlier;
		boolean inrange=true;
		boolean began=false;
		int bit;
		int iter = 0;
		int elements = 0;
		int eol = 0;
		int rest=0;

		// Number of bits to fill. The slice starts at bit slice_offset of the mask.
		elements=boolbuf.length<<3;

		if (rle[0]==0) {
			ones=0;
			outlier=0;
			inlier=1;
		}
		else {
			ones=1;
			outlier=1;
			inlier=0;
		}

		bit=0;
		int i=1;

		Arrays.fill(boolbuf, (byte)0);

		while( i< nbytes) {
			len=0;
			int v=rle[i++]&0xff;
			if(v>0) {
				len=v;
			}
			else {
				len=
					((rle[i++] & 0xff)<<24)
					| ((rle[i++] & 0xff)<<16)
					| ((rle[i++] & 0xff)<<8)
					| (rle[i++] & 0xff);
			}
			iter+=len;

			if (inrange) {
				// The run crossing slice_offset contributes only its tail. E.g. offset 100 with
				// runs of 60 zeros and 70 ones gives iter 130, and bits 0..29 are set.
				if(iter>=slice_offset) {
					inrange=false;
					rest=Math.min(iter-slice_offset, elements);
					bit+=rest;
				
					// check if we are already past the line
					if (outlier==1 && iter>slice_offset ) {
						rledecode(boolbuf, rest,0);
					}
					if (bit>= elements) {
						break;
					}
				}
			}
			else {
				// Later runs are clipped so no more than elements bits are written.
				rest=Math.min(len, elements-bit);
				if (outlier==1) {
					rledecode(boolbuf, rest, bit);
				}
				bit+=rest;
				if (bit>= elements) {
					break;
				}
			}
			outlier=outlier==0?(byte)1:(byte)0;
		}
		
		long t1 = System.currentTimeMillis();
	}	

	/**
	 * Intersect this BitMap with the one from the argument.
	 * @param boolbuf the BitMap to intersect with.
	 */
	public void intersect( byte[] boolbuf)
	{
		long t0 = System.currentTimeMillis();
		int bit = 0;
		int len;
		int i=1;
		int elements=boolbuf.length*8;
		int rest=0;

		boolean inrange=true;
		byte outlier;
		byte inlier;
		
		outlier = rle[0];	
		inlier= (outlier==1?(byte)0:(byte)1);

		while( i< nbytes) {
			len=0;
			int v=rle[i++]&0xff;
			if(v>0) {
				len=v;
			}
			else {
				len=
					((rle[i++] & 0xff)<<24)
					| ((rle[i++] & 0xff)<<16)
					| ((rle[i++] & 0xff)<<8)
					| (rle[i++] & 0xff);
			}

			// Where this mask is 0 the buffer's bits are cleared, and elsewhere they are kept,
			// giving a bitwise AND. Runs are not clipped, so boolbuf must cover the whole mask.
			if (outlier == 0) {
				rlezero( boolbuf,len, bit );
			}

			bit+=len;
			outlier=outlier==0?(byte)1:(byte)0;			
		}

		long t1 = System.currentTimeMillis();
		return;
	}
}
