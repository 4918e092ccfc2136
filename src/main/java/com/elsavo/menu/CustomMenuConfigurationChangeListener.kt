/*
 * A listener with a single hook, called with no arguments when a configuration change is reported.
 */
package com.elsavo.menu

public interface CustomMenuConfigurationChangeListener {
    public fun onConfigurationChanged();
}
