package documents;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

/**
 * A source for importing a document.
 */
public abstract class ImportSource {

    /**
     * Enclosing source, null for sources made by create.
     */
    private final ImportSource parent;

    ImportSource(ImportSource parent) {
        this.parent = parent;
    }

    abstract public String getDisplayName();

    abstract public Uri getUri();

    /**
     * Create new import source for the given URI. Kitkat+ specific
     * @param ctx
     * @param uri
     * @return
     */
    static public ImportSource create(Context ctx, Uri uri) {
        // Returns null below KitKat, so callers must handle a null source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return new DocumentImportSource(null, ctx, uri);

        return null;
    }
}
