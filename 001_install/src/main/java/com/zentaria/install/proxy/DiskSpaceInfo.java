package com.zentaria.install.proxy;

import com.zentaria.install.FlInstallSet;

import java.nio.file.FileStore;

/**
 * Data for diplaying disk usage information. Extends
 * {@link FlInstallSet.DiskUsage} with two additional properties: The path of
 * the location this refers to and the file store.
 */
public class DiskSpaceInfo extends FlInstallSet.DiskUsage {
    public String path = "";
    public FileStore fileStore = null;

    public DiskSpaceInfo() {
        // Starts with zero usage; callers set path, fileStore and the byte counts afterwards.
        super(0, 0);
    }
}
