package com.ibm.contest.shared.applicationLimitation.licenseFileGenerator;

import com.ibm.contest.shared.applicationLimitation.impl.LicenseFileContents;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class MessageGenerator
{
   
  public byte[] generateMessage(LicenseFileContents licenseFileContent) throws IOException
  {
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(message);
    
    addVersionPart(dos);
    addExpirationPart(dos, licenseFileContent.getExpiration());
    addFunctionalityEnablement(dos, licenseFileContent.getFunctionalityEnablement());
    
    MessageSecurityHelper.addPadding(dos);
    
    dos.flush(); //make sure everything written so far is in the byte array before computing the checksum
    MessageSecurityHelper.addChecksum(dos, message.toByteArray());
    
    dos.flush(); //should be redundant
    
    return message.toByteArray();
  }

  private void addVersionPart(DataOutputStream dos) throws IOException
  {
    dos.writeByte(1); //length of version part
    dos.writeByte(0); //version 0
  }

  private void addExpirationPart(DataOutputStream dos, Date expiration) throws IOException
  {
    if (expiration==null)
      dos.writeByte(0); //length of expiration part
    else
    {
      dos.writeByte(8); //length of expiration part
      dos.writeLong(expiration.getTime()); //the expiration time
    }      
  }

  private void addFunctionalityEnablement(DataOutputStream dos, String functionalityEnablement) throws IOException
  {
    
    if (functionalityEnablement == null)
    { // no enablement: write a zero length
      dos.writeInt(0);
    } else
    {
      dos.writeInt(functionalityEnablement.length());
      dos.writeChars(functionalityEnablement);
    }
  }
}
