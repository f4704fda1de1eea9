/*
 * Two-value flag for something being visible or invisible.
 */
package app.drararia.listener;

public enum VisibilityState {
        Visible,
        Invisible
}
