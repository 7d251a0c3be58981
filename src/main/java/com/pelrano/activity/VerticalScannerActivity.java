package com.pelrano.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR capture screen; its orientation follows the device (see the manifest).
 */
public class VerticalScannerActivity extends CaptureActivity {
}
