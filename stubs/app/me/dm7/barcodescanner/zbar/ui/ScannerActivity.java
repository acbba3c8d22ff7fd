// Stand-in for the barcode scanner screen (not in the served zbar library; the camera is a device). Without a camera it
// finishes cancelled; a scanned code reaches the caller as the activity result (extra SCAN_RESULT) the host delivers.
package me.dm7.barcodescanner.zbar.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class ScannerActivity extends Activity {

    public static Intent newIntent(Context context) {
        return new Intent(context, ScannerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        TextView hint = new TextView(this);
        hint.setText("Scanning…");
        setContentView(hint);
    }
}
