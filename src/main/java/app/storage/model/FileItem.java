/*
 * Base class for the storage models. It reads a file's absolute path, name, size, existence,
 * modification time and MD5 once, in the constructor. Identity is the absolute path alone, so two
 * items of the same subclass that point at one path are equal and hash alike.
 */
package app.storage.model;

import android.text.TextUtils;

import app.storage.util.FileUtils;

import java.io.File;

public abstract class FileItem {

    protected final File file;
    protected final String path;
    protected String  name;
    protected long size;
    protected String md5;
    protected final long lastModified;
    protected final boolean exists;

    public FileItem(String path) {
        this(new File(path));
    }

    public FileItem(File file) {
        this.file = file;
        this.path = file.getAbsolutePath();
        this.lastModified = file.lastModified();
        this.exists = file.exists();
        this.name = file.getName();
        this.size = file.length();
        md5 = FileUtils.getFileMd5(file);
    }

    public boolean isExists() {
        return exists;
    }

    public String getMd5() {
        return md5;
    }

    public void setName(String name) {
        // A null or empty name is ignored, which keeps the current name; by default that is the
        // file name.
        if (!TextUtils.isEmpty(name)) {
            this.name = name;
        }
    }

    public File getFile() {
        return file;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getPath() {
        return path;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // The runtime class must match exactly, so a VideoItem and a PhotoItem for the same path
        // are never equal.
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        FileItem that = (FileItem)o;
        // Equal when both paths are null or when both are equal strings.
        return (path != null ? !path.equals(that.path) : that.path != null) ? false : true;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "FileItem <" + path + ">";
    }
    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
