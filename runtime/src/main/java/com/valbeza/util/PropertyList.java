package com.valbeza.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties with boolean values, and property lists held as the text of one property.
 * Example: the value "longName=Omaha\nshortName=omaha" of a property holds a list of two.
 */
public class PropertyList extends Properties {

  /**
   * False when the property isn't set.
   */
  public boolean getBooleanProperty(final String name) {
    return getBooleanProperty(name, false);
  }

  public boolean getBooleanProperty(final String name, final boolean defaultValue) {
    String value = getProperty(name);
    // A value of only blanks counts as unset.
    if (value == null || value.trim().length() == 0) {
      return defaultValue;
    }
    // Only "true", in any case, is true; "yes" or "1" give false, not the default.
    return value.trim().equalsIgnoreCase("true");
  }

  public void setBooleanProperty(final String name, final boolean value) {
    setProperty(name, String.valueOf(value));
  }

  /**
   * Adds the properties of the file; false when it can't be read.
   */
  public boolean load(final String filename) {
    // Properties read before a failure stay.
    boolean loaded;
    try {
      InputStream in = new FileInputStream(filename);
      load(in);
      in.close();
      loaded = true;
    } catch (Exception e) {
      loaded = false;
    }
    return loaded;
  }

  /**
   * Adds the properties held in the text, one key=value line each.
   */
  public void fromString(final String text) {
    try {
      // load reads bytes as ISO 8859-1, so characters up to 255 come back unchanged; others become
      // '?'.
      load(new ByteArrayInputStream(text.getBytes("ISO8859_1")));
    } catch (Exception ignore) {
      // A string in memory can always be read.
    }
  }

  /**
   * The property list held as text in the named property; empty when it isn't set.
   */
  public PropertyList getPropertyListProperty(final String name) {
    PropertyList propertyList = new PropertyList();
    // Built anew each call; changing it doesn't change the property.
    propertyList.fromString(getProperty(name, ""));
    return propertyList;
  }

}
