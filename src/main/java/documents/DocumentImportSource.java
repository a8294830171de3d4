/*
 * Wraps a content URI as an ImportSource. It returns the URI as given and looks up the display
 * name through DocumentUtils on each call.
 */
package documents;

import android.content.Context;
import android.net.Uri;

/**
 * A document import source for kitkat+
 */
class DocumentImportSource extends ImportSource {

    private Context context;
    private Uri uri;

    DocumentImportSource(ImportSource parent, Context ctx, Uri uri) {
        super(parent);
        this.context = ctx;
        this.uri = uri;
    }

    @Override
    public String getDisplayName() {
        return DocumentUtils.getDisplayName(context, uri);
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
