package com.gardelia.claygiant.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base class giving subclasses bound-property support. Events name this object as their source.
 * pcs is transient, so listeners are not serialized.
 */
public class Bean {

    /**
     * Support for bound properties.
     */
    protected final transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Adds a PropertyChangeListener to the list of listeners for any property change.
     *
     * @param listener The PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    /**
     * Removes a PropertyChangeListener from the list of listeners.
     *
     * @param listener The PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Adds a PropertyChangeListener for a given property.
     *
     * @param property The name of the property
     * @param listener The PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        // This listener only receives events whose property name matches. If it is also registered
        // for all properties, it is called once per registration.
        pcs.addPropertyChangeListener(property, listener);
    }

    /**
     * Removes a PropertyChangeListener for a given property.
     *
     * @param property The name of the property
     * @param listener The PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(property, listener);
    }

    /**
     * Fires a property change
     *
     * @param property The name of the property
     * @param oldValue The old value
     * @param newValue The new value
     */
    public void firePropertyChange(String property, Object oldValue, Object newValue) {
        pcs.firePropertyChange(property, oldValue, newValue);
    }

    /**
     * The int and boolean overloads save callers from boxing. As with the Object form, no event
     * fires when the old and new values are equal.
     */
    public void firePropertyChange(String property, int oldValue, int newValue) {
        pcs.firePropertyChange(property, oldValue, newValue);
    }

    public void firePropertyChange(String property, boolean oldValue, boolean newValue) {
        pcs.firePropertyChange(property, oldValue, newValue);
    }

}
