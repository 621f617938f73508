package com.renletro.scan;

public class ScanActivity extends android.app.Activity {
}
