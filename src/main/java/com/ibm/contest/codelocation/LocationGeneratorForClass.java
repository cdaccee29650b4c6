/*
 * Replaces spaces in the source file and directory names once, because location strings use spaces
 * as separators. Each call creates a new per-method generator from those names, so serial-number
 * counters are not shared between calls.
 */
package com.ibm.contest.codelocation;

import com.ibm.contest.utils.ProgramLocationParser;

public class LocationGeneratorForClass
{
    private final String unspacedSrcFile;
    private final String unspacedDir;

    public LocationGeneratorForClass(final String srcFile, final String dir)
    {
        unspacedSrcFile = srcFile.replace(' ', ProgramLocationParser.FILE_NAME_SPACE_REPLACEMENT);
        unspacedDir = dir.replace(' ', ProgramLocationParser.FILE_NAME_SPACE_REPLACEMENT);
    }

    public LocationGeneratorForMethod getGeneratorForMethod(final String method)
    {
        return new LocationGeneratorForMethod(unspacedSrcFile, unspacedDir, method);
    }        
}
