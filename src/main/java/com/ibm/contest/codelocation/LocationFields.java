/*
 * Holds the six location columns in a fixed order, with line and serialNumber marked as integers.
 * Callers can exclude a field from focus, suffix every field name, or turn line into a non-integer
 * multi-line column.
 */
package com.ibm.contest.codelocation;

import com.ibm.contest.coverage.Field;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocationFields
{
    private final Map<String, Field> fieldsByName;
    
    public LocationFields()
    {
        // LinkedHashMap keeps insertion order, so get() returns the columns in the order listed
        // here.
        fieldsByName = new LinkedHashMap<String, Field>();
        for (String fieldName : new String[] {"directory", "file", "method", "opType", "line", "serialNumber"})
        {
            fieldsByName.put(fieldName, new Field(fieldName));
        }
        setInteger("line");
        setInteger("serialNumber");
    }
    
    private void setInteger(String fieldName)
    {
        Field field = fieldsByName.get(fieldName);
        // An unknown name fails here only with assertions enabled; otherwise the next line throws
        // NullPointerException.
        assert field != null;
        field.setInteger(true);
    }
    
    public void excludeByDefaultInFocus(String fieldName)
    {
        Field field = fieldsByName.get(fieldName);
        assert field != null;
        field.excludeByDefaultInFocus();
    }
    
    public Collection<Field> get()
    {
        return fieldsByName.values();
    }
    
    public void addSuffixToAllFieldNames(char letter)
    {
        for (Field field : fieldsByName.values())
        {
            field.addSuffixToName(letter);
        }
    }

    /**
     * The map key stays "line" even after suffixes are added, so this lookup still works after
     * addSuffixToAllFieldNames.
     */
    public void multipleLines()
    {
        Field field = fieldsByName.get("line");
        field.addSuffixToName('s');
        field.setInteger(false);
    }
}
