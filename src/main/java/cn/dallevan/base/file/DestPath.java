package cn.dallevan.base.file;

import java.io.File;

/**
 * A destination path built segment by segment; append gives a new path.
 */
public class DestPath {
    private final String path;

    public DestPath(String path) {
        this.path = path;
    }

    public DestPath append(String segment) {
        return new DestPath(path + File.separator + segment);
    }

    @Override
    public String toString() {
        return path;
    }
}
