/*
 * Checks the padding block the generator writes, which is an int count followed by the bytes 0, 1,
 * 2 and so on; any mismatch or read failure gives false.
 */
package com.ibm.contest.shared.applicationLimitation.impl.security;

import java.io.DataInputStream;
import java.io.IOException;

public class PaddingHelper
{
	public static boolean validatePadding(DataInputStream dataInputStream)
	{
		try
		{
			int expectedPaddingLength = dataInputStream.readInt();
			for (int i=0;i<expectedPaddingLength;i++)
			{
				byte b = dataInputStream.readByte();
				if (b != i)
				{
					return false;
				}
			}
			
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
