package app.storage.model;

import android.util.Log;

import app.storage.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups documents under one key, which is compared case-insensitively against each item's
 * file extension.
 */
public class DocumentFolder {
    private String extension;
    private List<DocumentItem> documents;
    private int count;

    public DocumentFolder(String extension) {
        this.extension = extension;
        this.documents = new ArrayList<>();
    }

    public void addDocument(DocumentItem documentItem) {
        // Items whose extension differs from the key are logged and dropped, and count is not
        // changed.
        if (!FileUtils.getExtension(documentItem.getFile()).equalsIgnoreCase(extension)) {
            Log.w("belnenex", "the insert document extention is error");
        } else {
            documents.add(documentItem);
            count += 1;
        }
    }

    public List<DocumentItem> getDocuments() {
        return documents;
    }

    public String getExtension() {
        return extension;
    }
    public int getCount() {
        return count;
    }

}
