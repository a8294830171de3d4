/*
 * Describes a list entry, such as an expense category, that has a primary key, title, description,
 * color and icon stored as integers, a deletion flag and a version number.
 */
package app.data2;

import entity.BaseEntity;

public interface ListItem extends BaseEntity {
    Long getPrimeKey();
    void setPrimeKey(Long primeKey);

    String getTitle();
    void setTitle(String title);

    String getDescription();
    void setDescription(String description);

    Integer getColor();
    void setColor(Integer color);

    Integer getIcon();
    void setIcon(Integer icon);

    Boolean getIsDeleted();
    void setIsDeleted(Boolean isDeleted);

    Long getVersion();
    void setVersion(Long version);
}
