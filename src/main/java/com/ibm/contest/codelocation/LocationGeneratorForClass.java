package com.ibm.contest.codelocation;

public class LocationGeneratorForClass
{
    private final String unspacedSrcFile;
    private final String unspacedDir;

    public LocationGeneratorForClass(final String srcFile, final String dir)
    {
        // Location strings are space-separated, so spaces become '*' to keep the field count
        // fixed.
        unspacedSrcFile = srcFile.replace(' ', '*');
        unspacedDir = dir.replace(' ', '*');
    }

    public LocationGeneratorForMethod getGeneratorForMethod(final String method)
    {
        return new LocationGeneratorForMethod(unspacedSrcFile, unspacedDir, method);
    }        
}
