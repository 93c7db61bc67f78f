package com.ixvenor.EOP.module.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.chongbang.EOP.R;
import com.briroza.platform.framework.utils.StringUtils;
import com.ixvenor.EOP.base.BaseActivity;
import com.ixvenor.EOP.module.workbench.activity.CordovaWebViewActivity;

/**
 * QR scan. The camera scanner is a device this project lacks, so the scanned text is typed in;
 * the result opens in the web view titled as a scan result.
 */
public class ScanActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        final EditText etResult = (EditText) findViewById(R.id.et_scan_result);
        findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = etResult.getText().toString().trim();
                if (StringUtils.notEmpty(result)) {
                    startActivity(new Intent(ScanActivity.this, CordovaWebViewActivity.class)
                            .putExtra("URL", result).putExtra("sao-sao", true));
                    finish();
                }
            }
        });
    }
}
