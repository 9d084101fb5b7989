package unnamed;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;

/**
 * Utility class for interacting with DocumentsContract API, supporting Tree Document operations.
 * Provides standard implementations for handling document-related operations.
 */
public abstract class TreeDocumentsHelper {

    /**
     * Builds a child documents Uri using the given authority and parent document ID.
     */
    public static Uri buildChildDocumentsUri(String str, String str2) {
        return DocumentsContract.buildChildDocumentsUri(str, str2);
    }

    /**
     * Builds a child documents Uri in the context of a tree.
     */
    public static Uri buildChildDocumentsTreeUri(Uri uri, String str) {
        return DocumentsContract.buildChildDocumentsUriUsingTree(uri, str);
    }

    /**
     * Builds a document Uri in the context of a tree.
     */
    public static Uri buildDocumentTreeUri(Uri uri, String str) {
        return DocumentsContract.buildDocumentUriUsingTree(uri, str);
    }

    /**
     * Builds a tree document Uri.
     */
    public static Uri buildTreeDocumentUri(String str, String str2) {
        return DocumentsContract.buildTreeDocumentUri(str, str2);
    }

    /**
     * Creates a new document in the given parent Uri.
     */
    public static Uri createDocument(ContentResolver contentResolver, Uri uri, String str, String str2) throws FileNotFoundException {
        return DocumentsContract.createDocument(contentResolver, uri, str, str2);
    }

    /**
     * Retrieves the document ID from a tree document Uri.
     */
    public static String getTreeDocumentId(Uri uri) {
        return DocumentsContract.getTreeDocumentId(uri);
    }

    /**
     * Renames a document given its Uri.
     */
    public static Uri renameDocument(ContentResolver contentResolver, Uri uri, String str) throws FileNotFoundException {
        return DocumentsContract.renameDocument(contentResolver, uri, str);
    }

}
