package com.renletro.scanzbar;

import com.renletro.scan.ScanActivity;

/** The scan screen of startScanZbar: the same camera scan, decoded with ZXing. */
public class ZbarScanActivity extends ScanActivity {
}
