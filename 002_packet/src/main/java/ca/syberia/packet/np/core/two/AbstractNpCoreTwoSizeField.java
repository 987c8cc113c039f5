/*
 * Encodes and decodes the 16-bit size word of a core-two header: the low 13 bits hold the size and
 * bits 0x8000, 0x4000 and 0x2000 mark an extension header block, an extended size and a full band
 * name. Sizes above 0x1FFF are split, with the low 13 bits in the word and the higher bits
 * returned as an extra 16-bit value that the header writes later. A decoded size is cached in
 * m_size until setSizeField resets it.
 */
package ca.syberia.packet.np.core.two;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.NpExceptionFactory;
import ca.syberia.util.ByteArray;

import java.io.DataOutput;
import java.io.IOException;

public abstract class AbstractNpCoreTwoSizeField
{
	

	/**
	 * Thirteen bits allow sizes up to 8191.
	 */
	public static final int MAX_UNEXTENDED_SIZE	= 0x1FFF; // 3 bits of size fields are used for flags

	private static final short		MASK_UNEXTENDED_SIZE 		= 0x1FFF;
	// Set when the packet has an extension header block
	private static final short		MASK_HAS_EXTHDRBLOCK 		= (short) 0x8000;
	// Set when the extended size (2 extra bytes) is used for this packet size
	private static final short		MASK_SIZEEXTENDED 			= 0x4000;

	private static final short		MASK_FULL_BRDF_NAME			= 0x2000;
	
	/**
	 * Sentinel meaning the size has not been decoded yet.
	 */
	private static final int		NULL_SIZE		= -1;


	/**
	 * Raw size word including its flag bits.
	 */
	private volatile int		m_sizeField;
	/**
	 * High part of an extended size; 0 when the size fits in 13 bits.
	 */
	private volatile short		m_sizeExtendedBytes;
	private volatile int		m_size			= NULL_SIZE;


	protected AbstractNpCoreTwoSizeField(final int sizeField)
	{
		m_sizeField = sizeField;
	}
	


	public int getSizeField()
	{
		return m_sizeField;
	}


	protected AbstractNpCoreTwoSizeField(final int size, final boolean hasExtensionHeaderBlock,
			final boolean fullBrdfName)
	{
		setSizeField(size, hasExtensionHeaderBlock, fullBrdfName);
	}


	protected abstract int getExtendedSizeBytes(ByteArray guts, int offset);

	
	/**
	 * Returns the high size part so the caller knows whether two more bytes must follow later in
	 * the header; 0 means none.
	 */
	public final short write(final DataOutput stream, final int size, final boolean hasExtensionHeaders, final boolean isFullBrdfName) 
		throws IOException
	{
		setSizeField(size, hasExtensionHeaders, isFullBrdfName);
		return write(stream);
	}
	
	public final short write(final DataOutput stream) throws IOException
	{
		stream.writeShort(m_sizeField);
		return m_sizeExtendedBytes;
	}
	
	
	/**
	 * Example: size 10000 (0x2710) exceeds 0x1FFF, so the word becomes 0x0710 | 0x4000 = 0x4710
	 * and the extra value becomes 10000 >> 13 = 1.
	 */
	private short setSizeField(final int size, final boolean hasExtensionHeaders, final boolean isFullBrdfName)
	{
		short sizeExtendedBytes = 0;
		m_size = NULL_SIZE;
		// A size that fits is stored as is, which leaves the three flag bits clear until they are
		// OR'd in below.
		m_sizeField = size;
		final boolean isExtendedSize = doesNeedSizeExtended(size);


		if (isExtendedSize)
		{
			m_sizeField = ((size & MAX_UNEXTENDED_SIZE) | MASK_SIZEEXTENDED);
			sizeExtendedBytes = (short) (size >> 13);
		}

		
		if (hasExtensionHeaders)
			m_sizeField |= MASK_HAS_EXTHDRBLOCK;
		if (isFullBrdfName)
			m_sizeField |= MASK_FULL_BRDF_NAME;

		m_sizeExtendedBytes = sizeExtendedBytes;
		
		return sizeExtendedBytes;
	}
	
	
	// assume that bytes for anything other than size has already been skipped
	public int getSize(final ByteArray guts, final int offset) throws NPException
	{
		// The result is cached; an extended size needs the extra bytes, which the subclass reads
		// from the array at the given offset, and an out-of-bounds read becomes an NPException.
		if (m_size == NULL_SIZE)
		{
			try
			{
				if (isSizeExtended())
				{
					final int extendedSizeBytes = getExtendedSizeBytes(guts, offset);
					m_size = getSize(m_sizeField, extendedSizeBytes);
				}
				else
					m_size = m_sizeField & MASK_UNEXTENDED_SIZE;
			}
			catch (final ArrayIndexOutOfBoundsException e)
			{
				throw NpExceptionFactory.instance().create("Could not read packet size @" + offset, e);
			}
		}
		return m_size;
	}


	public static int getSize(final int sizeField, final int extendedSizeBytes)
	{
		// Inverse of the split: word 0x4710 with extra value 1 gives 0x0710 | 0x2000 = 0x2710,
		// which is 10000.
		return (sizeField & MASK_UNEXTENDED_SIZE) | (extendedSizeBytes << 13);
	}

	
	public boolean isFullBrdfName()
	{
		return isFullBrdf(m_sizeField);
	}


	public boolean hasExtensionHeaders()
	{
		return hasExtensionHeaders(m_sizeField);
	}


	public boolean isSizeExtended()
	{
		return isSizeExtended(m_sizeField);
	}


	public static boolean isSizeExtended(final int sizeField)
	{
		return (((short) sizeField) & MASK_SIZEEXTENDED) == MASK_SIZEEXTENDED;
	}


	public static boolean doesNeedSizeExtended(final int size)
	{
		return size > MAX_UNEXTENDED_SIZE;
		
	}
	
	
	public static int getUnextendedSize(final int sizeField)
	{
		// Strips the three flag bits, leaving only the low 13 size bits.
		return (short) sizeField & MASK_UNEXTENDED_SIZE;
	}


	static boolean hasExtensionHeaders(final int sizeField)
	{
		// The cast matters: after int promotion the short mask is 0xFFFF8000, so a raw word such
		// as 0x8123 from readUnsignedShort matches only once it has also been sign-extended.
		return (((short) sizeField) & MASK_HAS_EXTHDRBLOCK) == MASK_HAS_EXTHDRBLOCK;
	}

	
	
	public static boolean isFullBrdf(final int sizeField)
	{
		return (((short) sizeField) & MASK_FULL_BRDF_NAME) == MASK_FULL_BRDF_NAME;
	}
	
	public static boolean isFullBrdf(final NmxField name)
	{
		// Null is never full; a non-lookup name or a lookup number above 0xFF (for example 300)
		// cannot fit the one-byte slot.
		return name != null && (!name.isLookup() || name.getNumber() > 0xFF);
	}
	
}
