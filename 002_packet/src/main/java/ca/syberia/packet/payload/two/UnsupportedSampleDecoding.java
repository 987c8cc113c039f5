/*
 * Unchecked exception that carries a message and, optionally, the cause that triggered it.
 */
package ca.syberia.packet.payload.two;

public class UnsupportedSampleDecoding extends  RuntimeException
{
	public UnsupportedSampleDecoding( String message )
	{
		super( message );
	}

	public UnsupportedSampleDecoding( String message, Throwable cause )
	{
		super( message, cause );
	}
}
