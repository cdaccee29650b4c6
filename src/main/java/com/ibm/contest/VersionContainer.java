package com.ibm.contest;

import com.ibm.contest.shared.OurProductVersionHandler;

public class VersionContainer extends OurProductVersionHandler
{
    @Override
    public String[] getVersionInfo()
    {
        // Builds a new array on each call, so callers may change it freely.
        return new String[]
            {
                "ConTest for Java, version 3.5.6.17",
                "   build: 27 March 2011 16:19:33",
                "(c) Copyright Acme Tools Inc. (1999, 2011), ALL RIGHTS RESERVED."
            };
    }
}
