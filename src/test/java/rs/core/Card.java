package rs.core;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.robolectric.annotation.Implements;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

/**
 * A card in front of the device (test stand-in of the tag service behind android.nfc.Tag): a
 * Mifare Classic 1K (authenticate with key A, read and write a block) or an NfcV tag (read and
 * write a single block) answering from its memory image.
 */
public class Card
{
	public final byte[] id;
	public final byte[][] blocks;
	public final byte[][] keys;
	private final boolean mifare;
	private int authenticated = -1;

	private Card(byte[] id, boolean mifare, int blockCount, int blockSize)
	{
		this.id = id;
		this.mifare = mifare;
		blocks = new byte[blockCount][blockSize];
		keys = new byte[16][];
		for (int i = 0; i < 16; i++)
			keys[i] = new byte[] { -1, -1, -1, -1, -1, -1 };
	}

	public static Card mifare(byte... id)
	{
		return new Card(id, true, 64, 16);
	}

	public static Card nfcV(int blockCount, byte[] id)
	{
		return new Card(id, false, blockCount, 4);
	}

	/** The tag the device's NFC service hands over for this card. */
	public Tag tag()
	{
		Bundle a = new Bundle();
		a.putShort("sak", (short) 0x08);
		a.putByteArray("atqa", new byte[] { 4, 0 });
		Bundle v = new Bundle();
		v.putByte("respflags", (byte) 0);
		v.putByte("dsfid", (byte) 0);
		int[] techs = mifare ? new int[] { 1, 8 } : new int[] { 5 };
		Bundle[] extras = mifare ? new Bundle[] { a, new Bundle() } : new Bundle[] { v };
		return new Tag(id, techs, extras, 1, 0L, service(techs));
	}

	/** A tag of a kind the app does not support (plain NfcA). */
	public Tag unsupportedTag()
	{
		Bundle a = new Bundle();
		a.putShort("sak", (short) 0x20);
		a.putByteArray("atqa", new byte[] { 4, 0 });
		return new Tag(id, new int[] { 1 }, new Bundle[] { a }, 1, 0L, service(new int[] { 1 }));
	}

	private INfcTag service(final int[] techs)
	{
		return (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] { INfcTag.class }, (proxy, m, args) -> {
			switch (m.getName())
			{
			case "transceive":
				return transceive((byte[]) args[1]);
			case "getTechList":
				return techs;
			case "isPresent":
			case "isTagUpToDate":
				return true;
			case "getMaxTransceiveLength":
				return 253;
			case "canMakeReadOnly":
			case "isNdef":
			case "getExtendedLengthApdusSupported":
				return false;
			case "connect":
			case "reconnect":
			case "setTimeout":
			case "getTimeout":
				return 0;
			default:
				return null;
			}
		});
	}

	private TransceiveResult ok(byte[] data)
	{
		return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, data);
	}

	private TransceiveResult transceive(byte[] cmd)
	{
		int c = cmd[0] & 0xFF;
		if (mifare && c == 0x60)
		{
			int sector = (cmd[1] & 0xFF) / 4;
			authenticated = Arrays.equals(Arrays.copyOfRange(cmd, 6, 12), keys[sector]) ? sector : -1;
			return authenticated < 0 ? new TransceiveResult(TransceiveResult.RESULT_FAILURE, null) : ok(new byte[0]);
		}
		if (mifare && (c == 0x30 || c == 0xA0))
		{
			int block = cmd[1] & 0xFF;
			if (block / 4 != authenticated)
				return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
			if (c == 0x30)
				return ok(blocks[block].clone());
			blocks[block] = Arrays.copyOfRange(cmd, 2, 18);
			return ok(new byte[] { 0x0A });
		}
		if (!mifare && (c == 0x20 || c == 0x00) && cmd.length > 10)
		{
			int block = cmd[10] & 0xFF;
			if (block >= blocks.length)
				return ok(new byte[] { 1, 0x10 });
			if (cmd[1] == 0x21)
			{
				blocks[block] = Arrays.copyOfRange(cmd, 11, 15);
				return ok(new byte[] { 0 });
			}
			byte[] r = new byte[5];
			System.arraycopy(blocks[block], 0, r, 1, 4);
			return ok(r);
		}
		return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
	}

	/** Lets the platform's own tag connection run (Robolectric's shadow only keeps a flag). */
	@Implements(className = "android.nfc.tech.BasicTagTechnology")
	public static class RealTagTechnology
	{
	}
}
