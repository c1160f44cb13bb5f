// Stand-in for the IM SDK's FileCache (com.torvinor.bauhinia.tools): keeps the cache directory.
package com.torvinor.bauhinia.tools;

import java.io.File;

public class FileCache {
    private static final FileCache instance = new FileCache();

    public static FileCache getInstance() { return instance; }

    File dir;

    public void setDir(File dir) { this.dir = dir; }
}
