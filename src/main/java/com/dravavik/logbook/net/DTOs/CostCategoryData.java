/*
 * Maps cost categories between list items and a DTO. The colour travels as a hex string and the
 * icon is copied as it is.
 */
package com.dravavik.logbook.net.DTOs;

import com.dravavik.logbook.entities.Category;

import app.data2.ListItem;

public class CostCategoryData extends DtoBase {
    public String Title;
    public String Description;
    public String Color;
    public Integer Icon;

    public static CostCategoryData convert(ListItem data) {
        CostCategoryData category = new CostCategoryData();
        category.Title = data.getTitle();
        category.Description = data.getDescription();
        category.Color = data.getColor() == null ? "" : "#" + Integer.toHexString(data.getColor());
        // The item must be a Category, otherwise the cast throws ClassCastException.
        category.Icon = ((Category)data)._icon;

        category.Version = data.getVersion();
        category.IsDeleted = data.getIsDeleted();

        return category;
    }

    public static Category convert(CostCategoryData data){
        Category category = new Category();
        category.setTitle(data.Title);
        category.setDescription(data.Description);
        category._icon = data.Icon;

        // A bad or empty colour string is logged and skipped; unlike the car and driver
        // converters, no muted or contrasting shades are derived.
        try {
            category.setColor(android.graphics.Color.parseColor(data.Color));
        } catch (Exception e) {
            e.printStackTrace();
        }

        category.setVersion(data.Version);
        category.setIsDeleted(data.IsDeleted);

        return category;
    }

}
