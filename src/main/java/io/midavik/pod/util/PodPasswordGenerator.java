/*
 * Checks a pod password derivative against a device MAC address. The password is decoded and
 * turned into 4 bytes, and the MAC is XORed with a key built from a calendar month. The check
 * passes if the bytes match for the current month or the previous one. Every step is a byte XOR, a
 * 16-bit subtraction or a fixed slice, so the same inputs always give the same result within one
 * month.
 */
package io.midavik.pod.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import io.midavik.pod.util.codec.ByteCodec;

public class PodPasswordGenerator {

	// 5-byte XOR key (placeholder value)
	private static final byte[] KEY = new byte[] { (byte)0, (byte)0, (byte)0, (byte)0, (byte)0 };

	/**
	 * Because the previous month is accepted too, a derivative made for one month still verifies
	 * during the next month. Both months come from the default-time-zone calendar.
	 */
	public static boolean verify(String podPasswordDerivative, String macAddress) {
		byte[] macBytes = parseMac(macAddress);

		byte[] hashBytes = derivePassword(podPasswordDerivative);

		Date now = new Date();
		byte[] nowMacBytes = xorWithDate(macBytes, now);

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -1);
		byte[] lastMonthMacBytes = xorWithDate(macBytes, cal.getTime());

		return Arrays.equals(hashBytes, nowMacBytes) || Arrays.equals(hashBytes, lastMonthMacBytes);
	}

	/**
	 * Needs exactly 5 decoded bytes, because xor reads the key at every index of its first
	 * argument. Byte 4 is the index, and bytes 0–1 and 2–3 are big-endian 16-bit halves, each
	 * reduced by the index. Example: halves 0x0100 and 0x0200 with index 0x11 give 0x00EF and
	 * 0x01EF, written in that order.
	 */
	private static byte[] derivePassword (String podPassword){
		byte[] podBytes = ByteCodec.decode(podPassword);

		byte[] derivedPass = xor(podBytes, KEY);
		Integer monthIndex = Integer.valueOf(derivedPass[4] & 255);

		byte[] msb = new byte[] { (byte) derivedPass[2], (byte) derivedPass[3] };
		byte[] lsb = new byte[] { (byte) derivedPass[0], (byte) derivedPass[1] };

		// subtract the index byte from both 16-bit halves
		short msbIndex = (short) (ByteBuffer.wrap(msb).getShort() - monthIndex.shortValue());
		short lsbIndex = (short) (ByteBuffer.wrap(lsb).getShort() - monthIndex.shortValue());

		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.putShort(lsbIndex);
		bb.putShort(msbIndex);

		return bb.array();
	}

	private static byte[] monthKey (Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);

		// The month index is (month+1)*17 cut to a byte: March gives 51, December gives 204,
		// stored as -52. The key is laid out as index, year high, year low, year high, year low,
		// index, which is six bytes to match a MAC.
		Byte monthIndex = (byte) ((month + 1) * 17);
		byte msYear = (byte) ((year >> 8) & 255); // most significant year byte
		byte lsYear = (byte) (year & 255); // least significant year byte

		byte[] yearBytes = new byte[]{msYear, lsYear};

		ByteBuffer bb = ByteBuffer.allocate(6);
		bb.put(monthIndex);
		bb.put(yearBytes);
		bb.put(yearBytes);
		bb.put(monthIndex);

		return bb.array();
	}

	private static byte[] xorWithDate (byte[] macBytes, Date date){
		byte[] monthKey = monthKey(date);

		byte[] xor = xor(macBytes, monthKey);

		// Bytes 2 to 5 of the 6-byte XOR result are kept, to compare with the 4 bytes from
		// derivePassword.
		ByteBuffer bb = ByteBuffer.wrap(xor);
		((Buffer) bb).position(2);
		byte[] retVal = new byte[4];
		bb.get(retVal, 0, 4);

		return retVal;
	}

	/**
	 * The result has array1's length, so array2 must be at least that long.
	 */
	private static byte[] xor (byte[]array1, byte[]array2){
		byte[] returnVal = new byte[array1.length];

		for (int i = 0; i < array1.length; i++) {
			returnVal[i] = (byte) (array1[i] ^ array2[i]);
		}

		return returnVal;
	}

	/**
	 * Expects six colon-separated hex parts. A value above 255 keeps only its low byte, a
	 * malformed part throws NumberFormatException, and fewer than six parts throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static byte[] parseMac (String macAddress){
		String[] macSegments = macAddress.split(":");

		byte[] macBytes = new byte[6];
		for(int i = 0; i < 6; ++i) {
			Integer hex = Integer.parseInt(macSegments[i], 16);
			macBytes[i] = hex.byteValue();
		}

		return macBytes;
	}


}
