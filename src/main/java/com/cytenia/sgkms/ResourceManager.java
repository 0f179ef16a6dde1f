package com.cytenia.sgkms;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The application resource manager.
 * 
 * Only works for English.
 */
public class ResourceManager {
    private final static Logger logger = LogManager.getLogger();
    /**
     * Loaded once at class initialization; a missing "strings" bundle makes the class fail to
     * load.
     */
    public final static ResourceBundle resourceBundle = ResourceBundle.getBundle("strings", Locale.ENGLISH);
    
    /**
     * Gets a string from the resource file.
     * 
     * @param key The key.
     * @return A string.
     */
    public static String getString(String key) {
        try {
            return resourceBundle.getString(key);
        }catch (MissingResourceException mre) {
            logger.log(Level.ERROR, "The string key '" +  key + "' doesn't found in the resources file");
            // Returning the key keeps the UI showing something instead of throwing.
            return key;
        }
    }
    
   /**
     * Gets the proper string from a key whit the capacity of process a parameter.
     * @param key The key.
     * @param args The values to insert into the string.
     * @return A string with the values processed.
     */
    public static String getString(String key, Object... args) {
        // MessageFormat treats single quotes and braces in the stored text as syntax, so literal
        // quotes must be doubled.
        return MessageFormat.format(getString(key), args);
    }
    
    /**
     * Resolves the key to a classpath resource path and returns null when it cannot be found or
     * loaded.
     */
    public static ImageView getIcon(final String key) {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<ImageView>() {
                @Override
                public ImageView run() {
                    String resourceName = getString(key);
                    // Resolved relative to this anonymous class, so paths without a leading slash
                    // are package-relative.
                    URL url = this.getClass().getResource(resourceName);

                    if(url == null) {
                        logger.log(Level.ERROR, 
                                   "Was not possible to create an image from the key '" + key + "' with resource name '" + resourceName + "' and URL '" + url + "'");

                        return null;
                    }

                    return getIcon(url);
                }
            });
        } catch (Exception ex) {
            logger.log(Level.ERROR, "", ex);
            return null;
        }
    }
    
    public static ImageView getIcon(URL url) {
        return new ImageView(new Image(url.toString()));
    }
}
