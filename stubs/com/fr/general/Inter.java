package com.fr.general;

import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the hosting platform's localisation: English texts from locale.properties beside
 * this class; an unknown key comes back as itself.
 */
public class Inter {

    private static final Properties TEXTS = new Properties();

    static {
        try (InputStream in = Inter.class.getResourceAsStream("locale.properties")) {
            if (in != null) {
                TEXTS.load(in);
            }
        } catch (Exception e) {
            FRLogger.getLogger().error(e.getMessage(), e);
        }
    }

    public static String getLocText(String key) {
        return TEXTS.getProperty(key, key);
    }
}
