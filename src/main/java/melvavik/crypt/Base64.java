package melvavik.crypt;

import java.io.IOException;

/**
 * Base64 text of binary data.
 */
public class Base64
{
	public static String encodeBytes(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) throws IOException
	{
		try
		{
			return java.util.Base64.getMimeDecoder().decode(text);
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}
}
