// Stand-in for the outside bytecode library: a small replacement written from its callers.
package com.ibm.toad.cfparse;

import java.util.List;

/** The interfaces a class declares, by dotted name. */
public class InterfaceList {
    private final List<String> names;

    InterfaceList(List<String> internalNames) {
        this.names = internalNames;
    }

    public int length() {
        return names.size();
    }

    public String getInterfaceName(int index) {
        return names.get(index).replace('/', '.');
    }
}
