package com.oracle.jcdebugproxy.tools.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A zip archive read as a tree of files named by their paths in the archive.
 */
public class ZipFileSystem {

    private final ZipFile zip;
    private final File file;

    /**
     * Reads the archive from source; name is the file it stands for in messages.
     */
    public ZipFileSystem(File source, File name) throws IOException {
        // The archive stays open until close.
        this.zip = new ZipFile(source);
        this.file = name;
    }

    /**
     * Only file entries, named as stored in the archive, in archive order.
     */
    public List<String> listAllFiles() {
        ArrayList<String> retVal = new ArrayList<String>();
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            if (!entry.isDirectory()) {
                retVal.add(entry.getName());
            }
        }
        return retVal;
    }

    /**
     * A missing path throws IOException naming the archive, rather than returning null as getEntry
     * does.
     */
    public InputStream openToRead(String path) throws IOException {
        ZipEntry entry = zip.getEntry(path);
        if (entry == null) {
            throw new IOException(path + " is not in " + file);
        }
        return zip.getInputStream(entry);
    }

    public void close() throws IOException {
        zip.close();
    }

    @Override
    public String toString() {
        // The name given to the constructor, not the source.
        return file.getPath();
    }
}
