/*
 * Reads a decrypted license message in a fixed order: a two-byte version header, an expiration
 * field, then a length-prefixed enablement string. After those it requires valid padding, a valid
 * checksum and no bytes left over. A mismatch, a short read or a rejected field yields null
 * instead of an exception.
 */
package com.ibm.contest.shared.applicationLimitation.impl;

import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.applicationLimitation.impl.security.ChecksumHelper;
import com.ibm.contest.shared.applicationLimitation.impl.security.PaddingHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Converts a binary file into {@link LicenseFileContents}, if the binary file is aligned with the required protocol.
 * Note: exceptions here indicate the given arguments are wrong, which in turn means that file is not meaningful.
 */
class MessageParser{
	
	/**
	 * @return null iff file was broken (i.e. decryption or further interpretation failed)
	 */
	public LicenseFileContents parseMessage(byte[] decryptedMessage) {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decryptedMessage);
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
		@SuppressWarnings("unused")
		int version;
		Date expiration;
		String functionalityEnablement;
		try {
			version = readVersionPart(dataInputStream);
			expiration = readExpirationPart(dataInputStream);
			functionalityEnablement = readFunctionalityEnablement(dataInputStream);
			if(!PaddingHelper.validatePadding(dataInputStream)){
				return null;
			}
			if(!ChecksumHelper.validateChecksum(dataInputStream, decryptedMessage)){
				return null;
			}
			// Bytes left after the checksum make the whole message invalid, so the layout must
			// match exactly.
			if(dataInputStream.available() > 0){
				return null;
			}
			return new LicenseFileContents(expiration, functionalityEnablement);
		} catch (LimitationException e) {
			return null;
		}
		catch (IOException e){
			// Running out of bytes mid-field raises EOFException, an IOException, so a truncated
			// message also gives null.
			return null;
		}
	}
	
	private int readVersionPart(DataInputStream dataInputStream)
			throws LimitationException, IOException {
		
		byte firstByte = dataInputStream.readByte();
		// Only the header bytes 1 then 0 are accepted.
		if(firstByte != 1){
			throw new LimitationException();
		}
		byte second = dataInputStream.readByte();
		if(second != 0){
			throw new LimitationException();
		}
		return second;
	}
	
	private Date readExpirationPart(DataInputStream dataInputStream)
			throws LimitationException, IOException {
		
		byte control = dataInputStream.readByte();

		// Control 0 means no expiration and uses one byte; control 8 is followed by a long of
		// milliseconds since the epoch, nine bytes in total; any other value rejects the message.
		if(control == 0){
			return null;
		}
		if(control == 8){
			return new Date(dataInputStream.readLong());
		}
		throw new LimitationException();
	}
	
	private String readFunctionalityEnablement(DataInputStream dataInputStream)
			throws IOException, LimitationException {
		
		// The count is in chars, each read as two big-endian bytes, so n chars take 4 + 2n bytes;
		// for example, a count of 3 uses 10 bytes, and a negative count rejects the message.
		int numOfChars = dataInputStream.readInt();
		if(numOfChars == 0){
			return null;
		}
		if(numOfChars > 0){
			StringBuffer stringBuffer = new StringBuffer();
			for(int i =0; i < numOfChars; ++i){
				stringBuffer.append(dataInputStream.readChar());
			}
			return stringBuffer.toString();
		}
		throw new LimitationException();
	}
}
