package melvavik.utils;

import java.util.BitSet;

/**
 * Bits in byte order, most significant bit of each byte first.
 */
public class BitUtils
{
	public static BitSet fromByteArray(byte[] bytes, int length)
	{
		BitSet bits = new BitSet(length * 8);
		for (int i = 0; i < length * 8; i++)
			if ((bytes[i / 8] & (0x80 >> (i % 8))) != 0)
				bits.set(i);
		return bits;
	}

	public static byte[] toByteArray(BitSet bits)
	{
		byte[] bytes = new byte[(bits.length() + 7) / 8];
		for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1))
			bytes[i / 8] |= 0x80 >> (i % 8);
		return bytes;
	}
}
