/*
 * Holds one navigation entry: action and icon ints, a title, a subtitle, and notification and
 * enabled flags, all public and all set by the single constructor.
 */
package com.calreren.driverphase2.models;

public class NavigationItem {
    public int action;
    public int icon;
    public String title;
    public String subtitle;
    public boolean showNotification;
    public boolean enabled;

    public NavigationItem(int action, int icon, String title, String subtitle, boolean showNotification, boolean enabled) {
        this.action = action;
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.showNotification = showNotification;
        this.enabled = enabled;
    }
}
