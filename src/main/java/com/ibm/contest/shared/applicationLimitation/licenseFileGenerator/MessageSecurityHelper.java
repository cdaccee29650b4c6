/*
 * Appends a message's integrity parts: a padding block of random length, then a checksum over
 * every byte written before it.
 */
package com.ibm.contest.shared.applicationLimitation.licenseFileGenerator;

import com.ibm.contest.shared.applicationLimitation.impl.security.ChecksumHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class MessageSecurityHelper
{
	private static final Random random = new Random();
	
	public static void addPadding(DataOutputStream dos) throws IOException
	{
		// The padding is 50 to 99 bytes long, each byte holding its own index, as PaddingHelper
		// checks.
		int addedLength = 50+random.nextInt(50);
		
		dos.writeInt(addedLength);
		for (int i=0;i<addedLength;i++)
		{
			dos.writeByte((byte)i);
		}
	}
	
	public static void addChecksum(DataOutputStream dos, byte[] checksumData) throws IOException
	{
		// The caller must flush the stream first, so that checksumData holds every byte written so
		// far.
		int calculatedChecksum = ChecksumHelper.calcChecksum(checksumData, checksumData.length);
		dos.writeInt(calculatedChecksum);
	}
}
