package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;

/**
 * Utility class for interacting with DocumentsContract API.
 * Provides standard implementations for handling document-related operations.
 */
public abstract class DocumentsHelper {

    /**
     * Builds a document Uri using the given authority and document ID.
     */
    public static Uri buildDocumentUri(String str, String str2) {
        return DocumentsContract.buildDocumentUri(str, str2);
    }

    /**
     * Deletes a document from the provider.
     */
    public static boolean deleteDocument(ContentResolver contentResolver, Uri uri) throws FileNotFoundException {
        return DocumentsContract.deleteDocument(contentResolver, uri);
    }

    /**
     * Retrieves the document ID from a given Uri.
     */
    public static String getDocumentId(Uri uri) {
        return DocumentsContract.getDocumentId(uri);
    }

    /**
     * Checks if the given Uri refers to a document provider.
     */
    public static boolean isDocumentUri(Context context, Uri uri) {
        return DocumentsContract.isDocumentUri(context, uri);
    }

}
