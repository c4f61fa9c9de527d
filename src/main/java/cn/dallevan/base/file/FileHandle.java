package cn.dallevan.base.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file by its path, opened as a stream on demand.
 */
public class FileHandle {
    private final File file;

    public FileHandle(String path) {
        this.file = new File(path);
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean delete() {
        return file.delete();
    }

    /**
     * @return a stream on the file, or null when it can't be read
     */
    public InputStream toInputStream() {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Creates the parent directories first; the file is replaced.
     *
     * @return a stream on the file, or null when it can't be written
     */
    public OutputStream toOutputStream() {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
