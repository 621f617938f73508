package com.renletro.callback;

import com.renletro.scan.ScanCallback;

/** The page's listener for a scan: the code read, or the end of a scan that read none. */
public interface ResultListener extends ScanCallback {
}
