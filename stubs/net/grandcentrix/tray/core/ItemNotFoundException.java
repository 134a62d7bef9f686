/*
 * Stand-in for Tray's ItemNotFoundException (the Tray library is not served). Part of the small working
 * replacement of net.grandcentrix.tray.AppPreferences in stubs/.
 */
package net.grandcentrix.tray.core;

public class ItemNotFoundException extends Exception {
    public ItemNotFoundException(String message) {
        super(message);
    }
}
