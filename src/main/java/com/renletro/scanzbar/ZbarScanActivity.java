package com.renletro.scanzbar;

public class ZbarScanActivity extends com.renletro.scan.ScanActivity {
}
