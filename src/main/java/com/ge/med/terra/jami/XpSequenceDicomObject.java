/*
 * Holds its own copy of a byte range as a DICOM value whose lookups return -1 or null.
 */
package com.ge.med.terra.jami;

public class XpSequenceDicomObject implements XpDicomObject
{

	public byte[] data;

	public XpSequenceDicomObject(byte[] indata, int start, int length)
	{
		data = new byte[length];
		System.arraycopy(indata, start, data, 0, length);
	}

	public int getValue(XpDicomElement element)
	{
		return -1;
	}

	public int getValues(XpDicomElement[] elements)
	{
		return -1;
	}

	public Object getValue(int group, int element)
	{
		return null;
	}

	public String toString()
	{
		// Contents are shown only up to 64 bytes, decoded with the platform default charset.
		if (data.length <= 64)
		{
			String s = new String(data);
			return "[sequence (" + data.length + " bytes) = \"" + s + "\"]";
		}
		else
			return "[sequence (" + data.length + " bytes)]";
	}

}
