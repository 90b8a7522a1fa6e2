/*
 * Computes a bitwise 16-bit CRC over len bytes from offset, taking each byte's highest bit first,
 * with the register starting at all ones.
 */
package melvavik.crypt;

public class CRC
{
    public static short CRC16(byte[] bytes, int offset, int len, short nPoly)
    {
        boolean y;
        boolean x;
        short crc = -1;
		for (int j = 0; j < len; j++) {
			byte b = bytes[offset+j];
			for (int i = 0; i < 8; i++)
			{
				x = ((b >> (7 - i)) & 1) == 1;
				y = ((crc >> 15) & 1) == 1;
				crc <<= 1;
				if (x ^ y) crc ^= nPoly;
			}
		}
        return (short) (0xFFFF & crc);
    }
}
