package com.valbeza.ui;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * The texts of the default locale's language, from the classpath resource named by the language
 * and the extension, e.g. "fr.res"; "en.res" when there is none for the language.
 */
public class LocaleTranslator {

  Properties strings = new Properties();

  public LocaleTranslator(final String extension) {
    InputStream in = LocaleTranslator.class.getResourceAsStream("/"+Locale.getDefault().getLanguage()+extension);
    // Falls back to English when the default language has no resource.
    if (in == null) {
      in = LocaleTranslator.class.getResourceAsStream("/en"+extension);
    }
    try {
      // If neither resource exists, in is null and load throws; the texts stay empty and getString
      // returns null for every key.
      strings.load(in);
      in.close();
    } catch (Exception e) {
      System.out.println("No texts for "+extension+": "+e);
    }
  }

  /**
   * The text of the key; null when there is none.
   */
  public String getString(final String key) {
    return strings.getProperty(key);
  }

}
