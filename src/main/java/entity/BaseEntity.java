package entity;

/**
 * A titled, described row with a local key that is deleted by flag.
 */
public interface BaseEntity {
    Long getPrimeKey();

    String getTitle();

    void setTitle(String title);

    String getDescription();

    void setDescription(String description);

    void setIsDeleted(Boolean isDeleted);
}
