package com.ibm.contest.utils;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Parses and gives access to a string representing an operation's location in
 * the code.
 * <p>
 * The string is built of the following fields, separated by single spaces:
 * <ol>
 *   <li>The directory's name</li>
 *   <li>The file's name</li>
 *   <li>The method's signature</li>
 *   <li>A field that is not kept</li>
 *   <li>The line number/s in the source code</li>
 *   <li>The operation's <i>serial number</i></li>
 *   <li>[Optional] The type of construct that's involved</li>
 *   <li>[Optional] The type of event</li>
 * </ol>
 */
public class ProgramLocationParser
{
    /**
     * A space is replaced by this character in file and directory names.
     *
     * @see #getFileName()
     */
    public static final char FILE_NAME_SPACE_REPLACEMENT = '*';

    private final String directoryNameAsIs;

    private String directoryNameRestored = null;

    private final String methodSignature;
    private final String lineNumbers;
    private final int serialNumber;
    
    private final String fileNameAsIs;
    private String fileNameRestored = null;
    
    /*
     * Set only when the location has the two optional fields.
     */
    private final String constructType;
    private final String eventType;

    public ProgramLocationParser(String location)
    {
        // StringTokenizer treats a run of spaces as one separator and skips leading and trailing
        // spaces. Empty fields are therefore impossible, and spaces inside names must already be
        // replaced by FILE_NAME_SPACE_REPLACEMENT.
        StringTokenizer tokens = new StringTokenizer(location, " ");
        try
        {
            this.directoryNameAsIs = tokens.nextToken();
            this.fileNameAsIs = tokens.nextToken();
            this.methodSignature = tokens.nextToken();
            tokens.nextToken();  // field not kept
            this.lineNumbers = tokens.nextToken();
            // The serial number must parse as an int. Otherwise a NumberFormatException is turned
            // into IllegalArgumentException below.
            this.serialNumber = Integer.parseInt(tokens.nextToken());
            
            // Only 6 or 8 fields are accepted. With 7 fields, the call for the event type throws
            // NoSuchElementException, reported as a wrong number of fields.
            if (tokens.hasMoreTokens())
            {
                this.constructType = tokens.nextToken();
                this.eventType = tokens.nextToken();
                if (tokens.hasMoreTokens())
                    throw new IllegalArgumentException("Too many fields in program location: " + location);
            }
            else
            {
                this.constructType = null;
                this.eventType = null;
            }
        }
        catch (NoSuchElementException e)
        {
            throw new IllegalArgumentException("Wrong number of fields in program location: " + location);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Bad format of numeric field in program location: " + location);
        }
    }

    public String getMethodSignature() { return this.methodSignature; }

    public String getFileNameNoSpaces() { return this.fileNameAsIs; }

    public String getFileName()
    {
        // The restored name is computed on first use and cached.
        if (fileNameRestored == null)
            fileNameRestored = fileNameAsIs.replace(FILE_NAME_SPACE_REPLACEMENT, ' ');
        
        return fileNameRestored;
    }
    
    public String getDirName()
    {
        if (directoryNameRestored == null)
            directoryNameRestored = directoryNameAsIs.replace(FILE_NAME_SPACE_REPLACEMENT, ' ');

        return directoryNameRestored;
    }
    
    public String getSourceLineNumbers() { return this.lineNumbers; }

    /**
     * Returns the short source location, <b>without</b> the directory's name
     * (but with the line number/s).
     */
    public String getShortLocation()
    {
        return getFileName() + ' ' + lineNumbers;
    }

    /**
     * Returns the full location (with directory, file name and line number/s).
     */
    public String getSourceLocation()
    {
        // For example, directory "src*main", file "Foo.java" and lines "12-14" give "src
        // main/Foo.java 12-14" where the separator is '/'.
        return new StringBuilder(this.getDirName())
                    .append(File.separator)
                    .append(getFileName())
                    .append(' ')
                    .append(lineNumbers)
                    .toString();
    }

    public String getConstructType() { return constructType; }

    public String getEventType() { return eventType; }

    public int getSerialNumber() { return serialNumber; }
    
    static String getDummyLocation() { return "DummyDir DummyFile.java DummyMethod dummy 1-1 1"; }
}
