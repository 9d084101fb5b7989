/*
 * Immutable pair set once in the constructor. It holds a strong reference to the context it is
 * given.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

/**
 * A document in a tree the user granted (androidx.documentfile's TreeDocumentFile, as
 * ViewUtils.findDocumentFile uses it): the context to resolve it with and its document URI.
 */
public final class DocumentHandle {
    public final Context context;
    public final Uri uri;

    public DocumentHandle(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }
}
