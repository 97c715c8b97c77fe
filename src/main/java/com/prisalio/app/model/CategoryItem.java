/*
 * Plain data for one category screen: header text and color, an optional background image and the
 * ordered app list.
 */
package com.prisalio.app.model;

import java.util.List;

/** A category of apps shown by CategoryDetailActivity. */
public class CategoryItem {
    public String title;
    public List<AppItem> apps;
    public int iconRes;
    /** 0 means no background image. */
    public int backgroundImageRes;
    public String infoText1;
    public String infoText2;
    public int gradientStartColor;
}
