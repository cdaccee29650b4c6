/*
 * Reverses the license encoding by first undoing the byte swaps of the encrypter's scramble pass
 * and then XORing with the key's repeating mask. Keys supplies the keys for the chosen key number,
 * and the static helpers are shared with MessageEncrypter.
 */
package com.ibm.contest.shared.applicationLimitation.impl.security;

public class MessageDecrypter 
{
	private final byte[] masks;
	private final byte[] swapIncrements;

	public MessageDecrypter(int keynum)
	{
		// use the keys to construct this object
		masks = Keys.getMasks(keynum);
		swapIncrements = Keys.getSwapIncrements(keynum);
	}
	
	public byte[] decryptMessage(byte[] encryptedMessage)
	{
		byte[] scrambledResult = unscramble(encryptedMessage);
		return applyMask(scrambledResult, masks);
	}

	public static byte[] applyMask(byte[] msg, byte[] mask)
	{
		byte[] result = new byte[msg.length];
		// The mask repeats: with a 7-byte mask, message byte 7 uses mask[0] again. XOR undoes
		// itself, so the encrypter calls this same method.
		for (int i=0,maskIndex=0;i<msg.length;i++,maskIndex=(maskIndex+1)%mask.length)
		{
			result[i]=(byte)(msg[i]^mask[maskIndex]);
		}
		return result;
	}

	private byte[] unscramble(byte[] scrambleData)
	{
		byte[] msg = cloneArray(scrambleData);
		int swapIterations = calcSwapIterations(scrambleData.length, swapIncrements.length);
		int totalIncrement = 0;
		for(int i = 0 ; i < swapIncrements.length ; i ++)
		{
			totalIncrement += swapIncrements[i];
		}
		
		// This is where the forward pass stopped, because it started at 0 and stepped through
		// every increment on every iteration; for length 10 and increments {1,2} there are
		// 1+10/2=6 iterations, the total is 3, and the offset is 18%10=8. An empty message makes
		// this throw ArithmeticException.
		int offset = (swapIterations * totalIncrement) % scrambleData.length;
		
		for (int i=0;i<swapIterations;i++)
		{
			// The increments and iterations are walked backwards, and each swap comes before its
			// step back, mirroring the forward pass, which steps and then swaps.
			for (int j=swapIncrements.length-1;j>=0;j--)
			{
				swapBytes(msg, offset, (offset+1)%scrambleData.length);
				offset = offset - swapIncrements[j];
				// Java's % keeps the sign of its operand, so a negative offset is brought back by
				// adding the length.
				if(offset < 0){
				  offset = offset + scrambleData.length;
				}
				else{
				  offset = offset % scrambleData.length;
				}
			}
		}
		return msg;
	}

	public static int calcSwapIterations(int length, int base)
	{
		return (1 + (length / base));
	}

	public static byte[] cloneArray(byte[] scrambleData)
	{
		byte[] msg = new byte[scrambleData.length];
		for (int i=0;i<scrambleData.length;i++)
		{
			msg[i]=scrambleData[i];
		}
		return msg;
	}
	
	public static void swapBytes(byte[] msg, int offset, int i)
	{
		byte temp = msg[offset];
		msg[offset]=msg[i];
		msg[i]=temp;
	}
}
