/*
 * Pairs a File with a name string in two package-private fields that callers set directly.
 */
package com.zenrelix.callrecorder;

import java.io.File;

public class FileEntry {
    File file;
    String name;
}
