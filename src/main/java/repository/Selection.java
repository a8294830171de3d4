package repository;

/**
 * The item a screen was opened for (TroubleCodesActivity stores the id it was started with), kept
 * by the session for the screens that follow.
 */
public class Selection {
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
