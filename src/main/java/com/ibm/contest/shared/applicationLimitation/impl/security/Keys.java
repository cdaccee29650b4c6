package com.ibm.contest.shared.applicationLimitation.impl.security;

import java.security.InvalidParameterException;
import java.util.Random;

public class Keys 
{
	public static final int CcrtKey=0;
	public static final int ContestKey=1;
	public static final int FocusKey=2;
  /**
   * Keep the set of masks as 2-dim array where each row is a byte[] (defining mask arrays).
   */
  private static final byte[][] masks = {{1,2,3,4,5,6,7,},
		  								 {1,2,3,4,5,6,7,8,},
		  								 {1,2,3,4,5,6,7,}};

  /**
   * Keep the set of swap increments as 2-dim array where each row is a byte[] (defining swap increments arrays).
   */
  private static final byte[][] swapIncrements = {{1,2,3,4,5,6,7,8},
	  									          {1,2,3,4,5,6,7,8,},
	  									          {1,2,3,4,5}};
	
	public static byte[] getMasks(int keynum)
	{
		checkKeynumValid(keynum, masks);
		return masks[keynum];
	}

	public static byte[] getSwapIncrements(int keynum)
	{
		checkKeynumValid(keynum, swapIncrements);
		return swapIncrements[keynum];
	}
	
	private static void checkKeynumValid(int keynum, byte[][] table)
	{
		if (keynum>=0 && keynum<table.length)
			return;
		throw new InvalidParameterException();
	}
	
	
  /**
   * A main method to generate random keys.
   */
  private static Random random = new Random();

  public static void main(String [] unused)
  {
    int masksSize = 5+random.nextInt(5);
    byte[] masks = new byte[masksSize];
    random.nextBytes(masks);
    System.out.println("masks={"+arrayString(masks)+"}");

    int swapIncrSize = 5+random.nextInt(5);
    byte[] swapIncr = new byte[swapIncrSize];
    for (int x=0;x<swapIncrSize;x++)
    {
      swapIncr[x]=(byte)(1+random.nextInt(96));
    }
    System.out.println("swapIncrements={"+arrayString(swapIncr)+"}");
  }

  public static String arrayString(byte[] array)
  {
    StringBuffer sb = new StringBuffer();
    for (int x=0;x<array.length-1;x++)
    {
      sb.append(array[x]).append(",");
    }
    if (array.length > 0)
    {
      sb.append(array[array.length-1]);
    }
    return sb.toString();
  }
}
