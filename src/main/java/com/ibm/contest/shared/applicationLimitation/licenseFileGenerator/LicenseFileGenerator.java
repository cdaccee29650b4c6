/*
 * Builds encrypted license files. A MessageGenerator turns the contents into a plain byte message,
 * and a MessageEncrypter set up with the chosen key number's masks and swap increments encrypts
 * it. writeLicenseFile writes the result to disk. The main method writes license.dat in the
 * working directory, using key number 0, an expiration date and an enablement string.
 */
package com.ibm.contest.shared.applicationLimitation.licenseFileGenerator;

import com.ibm.contest.shared.applicationLimitation.impl.LicenseFileContents;
import com.ibm.contest.shared.applicationLimitation.impl.security.Keys;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LicenseFileGenerator 
{
    /**
     * A null expiration means the license never expires; MessageGenerator then writes a
     * zero-length expiration part.
     */
    private static final Date NO_EXPIRATION = null;
   
	private final MessageGenerator messageGenerator;
	private final MessageEncrypter messageEncrypter;
	
	public LicenseFileGenerator(int keyNum)
	{
		messageGenerator=new MessageGenerator();
		// The key number must be a valid row in Keys, or InvalidParameterException is thrown
		// before anything is built.
		messageEncrypter=new MessageEncrypter(Keys.getMasks(keyNum),Keys.getSwapIncrements(keyNum));
	}
	
	public void writeLicenseFile(File licenseFile, LicenseFileContents licenseFileContent) throws IOException
	{
		FileOutputStream fos = null;
		DataOutputStream bos = null;
		try
		{
			fos = new FileOutputStream(licenseFile);
			bos = new DataOutputStream(fos);
			
			// The content is built after the file is opened, so a failure here leaves an empty or
			// truncated file behind.
			byte[] writeFileContent = generateFileContents(licenseFileContent);
			bos.write(writeFileContent);
			bos.flush();
		}
		finally
		{
			// Closing the DataOutputStream also closes fos, and closing a FileOutputStream a
			// second time has no effect.
			if (bos!=null)
				bos.close();
			if (fos!=null)
				fos.close();
		}
	}
	
	public byte[] generateFileContents(LicenseFileContents licenseFileContent) throws IOException
	{
		// A null argument is rejected before any bytes are produced.
		if (licenseFileContent==null)
			throw new IllegalArgumentException();
		
		byte[] message = messageGenerator.generateMessage(licenseFileContent);
		byte[] encryptedMessage =messageEncrypter.encryptMessage(message);
		return encryptedMessage;
	}
	
	
	public static void main(String[] args)
	{
    try {
      // Calendar months count from zero, so month 0 is the first month of the year.
      writeToFile(0, generateExpiration(1, 0, 2013), "No limitation");
    } catch (IOException e1) {
      e1.printStackTrace();
    } catch (RuntimeException e1) {
      e1.printStackTrace();
    }

		
	}
	
  private static Date generateExpiration(int day, int month, int year) {
		// The date is built at midnight in the JVM's default time zone, so the same arguments can
		// give different instants on different machines.
		Calendar cal = new GregorianCalendar(year, month, day);
		Date result = cal.getTime();
		return result;
	}
	
	/**
	 * For 5, this returns "MaxComments5"; zero or a negative count throws.
	 */
	private static String ccrtMaxCommentsLine(int maxComments)
	{
	  if(maxComments > 0)
	  {
	    return "MaxComments" + maxComments;
	  }
	  throw new IllegalArgumentException();
	}
	
	/**
	 * Prints the encrypted bytes as a comma-separated list instead of writing a file. The padding
	 * length is random, so each run prints different bytes.
	 */
	private static void printFileAsString(int keynum, Date expiration, String enablement) throws IOException
	{
		LicenseFileContents lfc = new LicenseFileContents(expiration, enablement);

		LicenseFileGenerator lfg = new LicenseFileGenerator(keynum);
		byte[] content = lfg.generateFileContents(lfc);
		System.out.println(Keys.arrayString(content));
	}

	private static void writeToFile(int keynum, Date expiration, String enablement) throws IOException
	{
		File file = new File(System.getProperty("user.dir")+File.separator+"license.dat");
		LicenseFileContents lfc = new LicenseFileContents(expiration, enablement);

		LicenseFileGenerator lfg = new LicenseFileGenerator(keynum);
		lfg.writeLicenseFile(file, lfc);
	}
}
