/*
 * Adds up a message's bytes into an int checksum, and checks a checksum read from a stream against
 * the sum of the content that comes before it.
 */
package com.ibm.contest.shared.applicationLimitation.impl.security;

import java.io.DataInputStream;
import java.io.IOException;

public class ChecksumHelper
{
	
	public static int calcChecksum(byte[] msg, int lengthToCheck)
	{
		if (msg.length < lengthToCheck)
			throw new IllegalArgumentException();
		
		int checksum=0;
		for (int i=0;i<lengthToCheck;i++)
		{
			// Bytes are signed, so values from 0x80 upward are added as negatives, and an int
			// overflow wraps around without any error.
			checksum += msg[i];
		}
		return checksum;
	}
	
	public static boolean validateChecksum(DataInputStream dataInputStream, byte[] readFileContent)
	{
		try
		{
			int actualChecksumInsideFile = dataInputStream.readInt();
			// The content ends with the stored checksum, which is Integer.SIZE/8 = 4 bytes long
			// and is left out of the sum; for 110 bytes, only the first 106 are added.
			int expectedChecksumInsideFile = calcChecksum(readFileContent, readFileContent.length-Integer.SIZE/8);
			return (expectedChecksumInsideFile==actualChecksumInsideFile);
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
