package com.wellenor.office.docs.entity;

import java.io.File;

/**
 * Posted after a scanned document is saved; the home list puts {@code file} at its top.
 */
public class RefreshScanDocEvent {
    public final File file;

    public RefreshScanDocEvent(File file) {
        this.file = file;
    }
}
