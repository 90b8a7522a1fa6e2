/*
 * Estimates how many bytes a value takes when written: fixed sizes for boxed primitives, measured
 * once at class load, and a trial serialization for other objects, with -1 when neither applies.
 */
package melvavik.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SizeOf {
	public static int BYTE;
	public static int INT;
	public static int LONG;
	public static int CHAR;
	static {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte((byte) 1);
			BYTE = bos.toByteArray().length;

			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			dos.writeInt(1);
			INT = bos.toByteArray().length;

			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			dos.writeLong(1);
			LONG = bos.toByteArray().length;

			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			dos.writeChar('c');
			CHAR = bos.toByteArray().length;
		}
		catch (IOException e) {
		}
	}

	public static int of(Object v) {
		if (v instanceof Long)
			return LONG;

		if ((v instanceof Byte) || (v instanceof Boolean))
			return BYTE;

		if (v instanceof Integer)
			return INT;

		if (v instanceof Character)
			return CHAR;

		// Must come before the Serializable test, since every Externalizable is also Serializable
		// and would otherwise be measured by writeObject.
		if (v instanceof Externalizable) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream dos = new ObjectOutputStream(bos);
				((Externalizable) v).writeExternal(dos);
				return bos.toByteArray().length;
			}
			catch (IOException e) {
				return -1;
			}
		}

		// Boxed types not matched above, such as Short or Double, are measured here.
		if (v instanceof Serializable) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream dos = new ObjectOutputStream(bos);
				dos.writeObject(v);
				return bos.toByteArray().length;
			}
			catch (IOException e) {
				return -1;
			}
		}

		// Null and non-serializable values end up here.
		return -1;
	}
}
