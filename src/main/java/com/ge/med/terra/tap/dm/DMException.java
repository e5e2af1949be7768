/*
 * Unchecked data-model exception that can carry an integer error code; getErrorCode returns null
 * when the constructor took none. The cause-only constructor prints the cause's stack trace at
 * once, and the coded one logs the cause message at FINE when tracing is on.
 */
package com.ge.med.terra.tap.dm;

import com.ge.med.terra.tap.Tap;

public class DMException extends RuntimeException
{
	private Integer errCode;

	public DMException ()
	{
		super ();
	}

	public DMException (Throwable root)
	{
		super (root);
		if (root != null)
		{
			root.printStackTrace ();
		} // if
	}

	public DMException (Throwable root, int errCode)
	{
		super (root);
		this.errCode = new Integer (errCode);
		if (DMSession.TAP_TRACE_FLAG)
			Tap.log.fine (root.getMessage ());
	} // DMException


	public DMException (String message)
	{
		super (message);
	} // DMException


	public DMException (String message, int errCode)
	{
		super (message);
		this.errCode = new Integer (errCode);
	} // DMException


	public DMException (String message, Throwable root)
	{
		super (message, root);
	} // DMException


	public Integer getErrorCode ()
	{
		return (errCode);
	} // getErrorCode
} // DMException
