/*
 * Reads and writes bits through one cursor shared by both directions over a BitSet, handling
 * multi-bit values most-significant bit first.
 */
package melvavik.utils;

import java.util.BitSet;

public class BitStream {
	private BitSet _bitSet;
	private int _bitIndex;

	public BitStream() {
		_bitSet = new BitSet();
	}

	public BitStream(byte[] bytes, int length) {
		_bitSet = BitUtils.fromByteArray(bytes, length);
	}

	/**
	 * Example: bits 1, 0, 1 read with length 3 give 0b101 = 5; past 32 bits only the low 32
	 * survive the shifts.
	 */
	public int read(int length) {
		int i = 0;
		for (int c = 0; c < length; ++c) {
			i <<= 1;
			i |= get();
		}
		return i;
	}

	/**
	 * Parses as (1 << (length - 1 - c)) & i, so write(5, 3) sets 1, 0, 1.
	 */
	public void write(int i, int length) {
		for (int c = 0; c < length; ++c)
			set((1 << length - 1 - c & i) != 0);
	}

	public int get() {
		return _bitSet.get(_bitIndex++) ? 1 : 0;
	}

	public void set(boolean bool) {
		set(bool ? 1 : 0);
	}

	public void set(int i) {
		if (i != 0)
			_bitSet.set(_bitIndex++);
		else
			_bitSet.clear(_bitIndex++);
	}

	public byte[] array() {
		return BitUtils.toByteArray(_bitSet);
	}

	public int size() {
		return _bitSet.size();
	}

	public int position() {
		return _bitIndex;
	}
}
