/*
 * Holds the app's language setting, defaulting to Spanish (0), and announces each change through
 * the inherited firePropertyChange under the "language" name.
 */
package com.gardelia.claygiant;

import com.gardelia.claygiant.util.Bean;

/**
 * Clase con la configuración de la aplicación.
 */
public class ApplicationConfig extends Bean {
    public final static int LANGUAGE_SPANISH = 0, LANGUAGE_ENGLISH = 1;
    public final static String LANGUAGE_PROPERTY = "language";

    private int language = LANGUAGE_SPANISH;

    
    public int getLanguage() { return language; }
    public void setLanguage(int language) {
        // The old value is saved before assigning, so switching to English reports 0 then 1.
        int oldValue = this.language;
        this.language = language;
        firePropertyChange(LANGUAGE_PROPERTY, oldValue, this.language);
    }
}
