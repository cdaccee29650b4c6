/*
 * Encrypts a message in the reverse order of MessageDecrypter: it XORs with the repeating mask and
 * then swaps neighbouring bytes as the swap increments direct. Both sides share the helpers for
 * masking, cloning, counting iterations and swapping, so any change to the scramble here must be
 * mirrored in unscramble.
 */
package com.ibm.contest.shared.applicationLimitation.licenseFileGenerator;

import com.ibm.contest.shared.applicationLimitation.impl.security.MessageDecrypter;

public class MessageEncrypter
{
	private final byte[] masks;
	private final byte[] swapIncrements;

	public MessageEncrypter(byte[] masks, byte[] swapIncrements)
	{
		// The keys are copied, so later changes to the caller's arrays leave this encrypter
		// unchanged.
		this.masks = new byte[masks.length];
		for (int i=0;i<masks.length;i++)
			this.masks[i]=masks[i];
		
		this.swapIncrements = new byte[swapIncrements.length];
		for (int i=0;i<swapIncrements.length;i++)
			this.swapIncrements[i]=swapIncrements[i];
	}
	

	public byte[] encryptMessage(byte[] msg)
	{
		byte[] maskedMessage = MessageDecrypter.applyMask(msg, masks);
		byte[] scrambledMessage = scramble(maskedMessage);
		return scrambledMessage;
	}

	private byte[] scramble(byte[] scrambleData)
	{
		byte[] msg = MessageDecrypter.cloneArray(scrambleData);
		int swapIterations = MessageDecrypter.calcSwapIterations(scrambleData.length, swapIncrements.length);
		int offset = 0;
		for (int i=0;i<swapIterations;i++)
		{
			for (int j=0;j<swapIncrements.length;j++)
			{
				// Each step moves first and then swaps the byte at the offset with the one after
				// it, wrapping to index 0 at the end.
				offset = (offset+swapIncrements[j])%scrambleData.length;
				MessageDecrypter.swapBytes(msg, offset, (offset+1)%scrambleData.length);
			}
		}
		return msg;
	}

	
}
