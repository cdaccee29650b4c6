package com.ibm.contest.shared;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Special properties: Properties can be overloaded by jvm system properties <code>qualifier.xyz</code>.
 */
public class EnhancedProperties 
implements PropertiesReader, PropertiesWriter
{
	private static final long serialVersionUID = 1L;

	private final File propsFile;
    // prefix to look for in jvm arguments
    private final String jvmArgPrefixWithDot;
    private final Properties props = new Properties();

    /**
     * May throw if file does not exist or is not readable.
     *
     * @param aLoadIfExists
     * @throws IOException          file could not be read
     */
    public EnhancedProperties(File propsFile, boolean aLoadIfExists)
    throws IOException
    {
        this(propsFile, aLoadIfExists, null);
    }
    
    public EnhancedProperties(File propsFile, boolean aLoadIfExists, String jvmArgPrefix)
    throws IOException
    {
        this.propsFile = propsFile;
        // Example: prefix "contest" makes key "mode" look up the system property "contest.mode". A
        // null prefix turns overrides off.
        jvmArgPrefixWithDot = (jvmArgPrefix==null)? null: jvmArgPrefix + '.';

        // Without loading, or without a file, the object starts empty. Otherwise a missing or
        // unreadable file throws instead of leaving it empty.
        if (!aLoadIfExists || propsFile==null) {
            return;
        }
        
        // is load
        FileInputStream is =  new FileInputStream(propsFile);
        try {
            props.load(is);
        } finally {
            is.close();
        }
    }

    /**
     * Creates object without storage
     */
    public EnhancedProperties() {
        jvmArgPrefixWithDot = null;
        propsFile = null;
    }

    /**
     * Return property or <code>null</code> if property is either not defined or
     * blank.
     *
     * Throws if property name is empty.
     *
     * @param key
     * @return
     * @throws IllegalArgumentException     if property name is empty
     */
    public String getProperty(String key)
    throws IllegalArgumentException
    {
        // A null key fails here with NullPointerException.
        if (key.length()==0) {
            throw new IllegalArgumentException();
        }

        String result = null;

        //try to get value for key from system property
        String systemKey = jvmArgPrefixWithDot  + key;
        // A system property wins over the file. A blank override is not skipped: it trims to empty
        // and the method returns null even if the file holds a value.
        if (jvmArgPrefixWithDot != null) {
	        result = System.getProperty(systemKey);
        }
        
        if (result==null) {
            result = props.getProperty(key);
        }
        if (result==null) {
            return null;
        }
        result = result.trim();
        if (result.equals("")) {
            return null;
        }
        return result;
    }

    /**
     * Convenience method, throws on illegal format.
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public int getIntProperty(String key, int defaultValue) {
        final String value = getProperty(key);
        // The default covers only missing or blank values; a malformed number still throws
        // NumberFormatException.
        return (value==null)? defaultValue: Integer.parseInt(value);
    }

    /**
     * Convenience method, throws on missing or illegal format.
     *
     * @param key
     * @return  value
     * @throws PropertiesReader.MissingPropertyException
     */
    public int getIntProperty(String key)
    throws MissingPropertyException
    {
        return Integer.parseInt(getStringProperty(key));
    }

    /**
     * Convenience method, throws on missing or illegal format.
     *
     * @param key
     * @return  value
     * @throws PropertiesReader.MissingPropertyException
     */
    public float getFloatProperty(String key)
    throws MissingPropertyException
    {
        return Float.parseFloat(getStringProperty(key));
    }

    /**
     * Convenience method, throws on missing or illegal format.
     *
     * @param key
     * @return  value
     * @throws PropertiesReader.MissingPropertyException
     */
    public long getLongProperty(String key)
    throws MissingPropertyException
    {
        return Long.parseLong(getStringProperty(key));
    }

    /**
     * Convenience method for numeric properties.
     * Throws on illegal format.
     *
     * @param key
     * @param defaultValue      only used on empty/missing property
     * @return  read value if set, else default value
     */
    public long getLongProperty(String key, long defaultValue) {
        // Only a missing value falls back to the default; a malformed number propagates.
        try {
            return getLongProperty(key);
        } catch(MissingPropertyException e) {
            return defaultValue;
        }
    }


    /**
     * Convenience method.
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public String getStringProperty(String key, String defaultValue) {
        final String value = getProperty(key);
        return (value==null)? defaultValue: value;
    }

    /**
     * Convenience method, throws if missing.
     *
     * @param key
     * @return
     * @throws PropertiesReader.MissingPropertyException
     */
    public String getStringProperty(String key)
    throws MissingPropertyException
    {
        final String value = getProperty(key);
        if (value==null) {
            throw new MissingPropertyException(key);
        }
        return value;
    }

    /**
     * Convenience method, throws on illegal format.
     *
     * @param key
     * @param defaultValue
     * @return
     * @throws PropertiesReader.BooleanFormatException
     */
    public boolean getBooleanProperty(String key, boolean defaultValue)
    throws BooleanFormatException
    {
        final String value = getProperty(key);
        if (value==null) {
            return defaultValue;
        }
        // Matching is exact after trimming. Only "true" and "false" are accepted, so "TRUE" or
        // "yes" throw.
        if (value.equals(Boolean.TRUE.toString())) {
            return true;
        }
        if (value.equals(Boolean.FALSE.toString())) {
            return false;
        }
        throw new BooleanFormatException(value);
    }

    /**
     * Convenience method, throws on illegal format or missing.
     *
     * @param key
     * @return
     * @throws PropertiesReader.MissingPropertyException
     * @throws PropertiesReader.BooleanFormatException
     */
    public boolean getBooleanProperty(String key)
    throws BooleanFormatException, MissingPropertyException
    {
        final String value = getProperty(key);
        if (value==null) {
            throw new MissingPropertyException(key);
        }
        if (value.equals(Boolean.TRUE.toString())) {
            return true;
        }
        if (value.equals(Boolean.FALSE.toString())) {
            return false;
        }
        throw new BooleanFormatException(value);
    }

    public <T extends Enum<T>> T getEnumProperty(String key, Class<T> enumClass)
    throws MissingPropertyException, IllegalEnumValueException
    {
        final String value = getProperty(key);
        if (value==null) {
            throw new MissingPropertyException(key);
        }
        try {
            // The value must equal a constant name exactly, including case.
            return Enum.valueOf(enumClass, value);
        } catch(IllegalArgumentException e) {
            throw new IllegalEnumValueException(e);
        }
    }

    /**
     * Store properties.
     * Throws a standard exception on storage failure.
     *
     * @throws IOException
     */
    public void save()
    throws IOException
    {
        // Writes only file-loaded and set values, never system-property overrides. With the
        // no-storage constructor propsFile is null and this fails.
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(propsFile));
        try {
            props.store(os, null);
        } finally {
            os.close();
        }
    }

    public void setProperty(String key, boolean value) {
        // Stored as text so the typed getters can parse it back; a matching system property still
        // takes precedence on read.
        props.setProperty(key, String.valueOf(value));
    }

    public void setProperty(String key, int value) {
        props.setProperty(key, String.valueOf(value));
    }

    public void setProperty(String key, long value) {
        props.setProperty(key, String.valueOf(value));
    }

    /**
     *
     * @return  if file was deleted
     * @throws IOException
     * @throws SecurityException if security manager denies operation
     */
    public boolean delete()
    throws IOException
    {
        // Removes only the file; values held in memory remain.
        return propsFile.delete();
    }

    /**
     * Remove property. Does nothing if property did not exist.
     *
     * @param key
     */
    public void removeProperty(String key) {
        props.remove(key);
    }

    /**
     * Store a string value. Existing value is always overwritten.
     *
     * @param key
     * @param value
     */
    public void setStringProperty(String key, String value) {
        // A null key or value makes Properties throw NullPointerException.
        props.setProperty(key, value);
    }

    /**
     * Empty object
     */
    public void clear() {
        props.clear();
    }

    /**
     * Return a copy of the internal properties object.
     * The copy is decoupled from this object; however, it
     * refers to the same strings.
     *
     * @return
     */
    public Properties getPropsCopy() {
        // Shallow copy: later changes to either object do not reach the other.
        return (Properties) props.clone();
    }
}
