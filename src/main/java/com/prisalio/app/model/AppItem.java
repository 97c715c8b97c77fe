/*
 * Plain data for one catalogue app: display text, icon resource, premium flag and how the app is
 * opened.
 */
package com.prisalio.app.model;

/** One app shown in a category screen. */
public class AppItem {
    public String name;
    public String description;
    public int iconRes;
    public boolean requiresPremium;
    public boolean openInBrowser;
    public String webUrl;
    public String packageName;
}
