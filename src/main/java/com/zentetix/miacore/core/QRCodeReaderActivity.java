package com.zentetix.miacore.core;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The scanner screen started by MIACodeReaderComponent through ZXing's IntentIntegrator; it
 * returns the scanned text as the SCAN_RESULT extra.
 */
public class QRCodeReaderActivity extends CaptureActivity {
}
