package com.solrilin.barcodemanager;

/**
 * Weights of double-byte character pairs for the charset detection of scan payloads: frequencies
 * by GB2312 row and column (0xA1-based), extraFrequencies by Shift_JIS lead (0x81-based) and
 * trail byte. The weights themselves cannot be had here, so every entry is 0 and the detection
 * falls back to its GB-range scoring.
 */
public class CharFrequencyTable {
	public final int[][] frequencies = new int[87][94];
	public final int[][] extraFrequencies = new int[126][127];
}
