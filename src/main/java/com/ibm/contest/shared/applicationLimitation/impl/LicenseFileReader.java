package com.ibm.contest.shared.applicationLimitation.impl;

import com.ibm.contest.shared.applicationLimitation.impl.security.MessageDecrypter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A utility that receives a license file,
 * and returns the license file content in a meaningful object.
 * Can throw various exceptions, if there's any problem during reading of file (or its interpretation).
 */
public class LicenseFileReader {
	private final MessageParser messageParser = new MessageParser();
	private final MessageDecrypter messageDecrypter;
	
	public LicenseFileReader(int keyLength) {
		messageDecrypter = new MessageDecrypter(keyLength);
	}

	/**
	 * @return null iff file was broken (i.e. decryption or further interpretation failed)
	 * @throws IOException iff file was not readable somehow.
	 */
	public LicenseFileContents readLicenseFile(File file)
			throws IOException {
		FileInputStream fileInputStream = new FileInputStream(file);
		BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
		
		// 300 is only an initial capacity. Files of any length are read.
		List<Byte> byteList = new ArrayList<Byte>(300);
		int nextByte;
		try{
			while((nextByte = bufferedInputStream.read()) != -1){
				byteList.add((byte)nextByte);
			}
		}
		finally{
			// Closing the buffered stream also closes the underlying file stream.
			bufferedInputStream.close();
		}
		
		byte[] fileContents = new byte[byteList.size()];
		int index = 0;
		for(Byte b : byteList){
			fileContents[index++] = b;
		}
		
		return interpretFileContents(fileContents);
	}
	
	/**
	 * Public so bytes can be checked without a file. An empty file reaches here as a zero-length
	 * array.
	 */
	public LicenseFileContents interpretFileContents(byte[] fileContents) throws IOException{
		if(fileContents == null){
			throw new IllegalArgumentException();
		}
		byte[] decryptedMessage = messageDecrypter.decryptMessage(fileContents);
		return messageParser.parseMessage(decryptedMessage);
	}
}
