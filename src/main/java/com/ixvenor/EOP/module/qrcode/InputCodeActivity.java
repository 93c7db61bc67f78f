/*
 * Takes the company code typed on this screen and saves it under the "ip" preference. It then
 * rebuilds the shared URLs with CommConstants.initUrls and replaces itself with the login screen.
 * An empty code only shows a toast, and the screen stays.
 */
package com.ixvenor.EOP.module.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.chongbang.EOP.R;
import com.briroza.platform.common.constants.CommConstants;
import com.briroza.platform.framework.helper.MFSPHelper;
import com.briroza.platform.framework.utils.StringUtils;
import com.briroza.platform.framework.utils.ToastUtils;
import com.ixvenor.EOP.activity.LoginActivity;
import com.ixvenor.EOP.base.BaseActivity;

/**
 * Asks for the company code, which is the server address (host:port), then opens the login.
 */
public class InputCodeActivity extends BaseActivity {

    private EditText etCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_code);

        etCode = (EditText) findViewById(R.id.et_company_code);
        Button confirm = (Button) findViewById(R.id.bt_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a code of only spaces counts as empty and is refused.
                String code = etCode.getText().toString().trim();
                if (StringUtils.empty(code)) {
                    ToastUtils.showToast(context, getString(R.string.input_code_empty));
                    return;
                }
                // Saved before initUrls runs, the same order the tests use when they point the app
                // at a server.
                MFSPHelper.setString("ip", code);
                CommConstants.initUrls();
                startActivity(new Intent(InputCodeActivity.this, LoginActivity.class));
                // Finishing takes this screen off the back stack, so pressing back on the login
                // screen does not return here.
                finish();
            }
        });
    }
}
