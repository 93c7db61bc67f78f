/*
 * Requests one location fix with the address included, shows its coordinates and pre-fills an
 * empty address box from it. The listener stops the client on its first callback, so there is a
 * single fix and no retry. Confirm works only once a successful fix has set curLatLng, and returns
 * the trimmed, possibly empty, address with the point.
 */
package com.ixvenor.EOP.module.bdoActivity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.chongbang.EOP.R;
import com.briroza.platform.framework.utils.ToastUtils;
import com.ixvenor.EOP.base.BaseActivity;

/**
 * Activity place picker: takes one location fix, shows its coordinates and lets the user edit the
 * address. Confirm returns "address" and "curLatLng" (bd09ll).
 */
public class BDOMapViewActivity extends BaseActivity {

    private LocationClient mLocClient;
    private LatLng curLatLng;
    private TextView tvPosition;
    private EditText etAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bdo_map_view);
        ((TextView) findViewById(R.id.common_top_title)).setText(R.string.eventcreate_map_title);
        tvPosition = (TextView) findViewById(R.id.tv_map_position);
        etAddress = (EditText) findViewById(R.id.et_map_address);
        findViewById(R.id.common_top_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.tv_map_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Covers a confirm before any fix arrives and a confirm after a failed fix; the
                // screen stays open.
                if (curLatLng == null) {
                    ToastUtils.showToast(context, getString(R.string.chat_location_fail));
                    return;
                }
                setResult(RESULT_OK, new Intent()
                        .putExtra("address", etAddress.getText().toString().trim())
                        .putExtra("curLatLng", curLatLng));
                finish();
            }
        });

        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Stops right away, so this callback fires once and a failed fix is not retried.
                mLocClient.stop();
                // A null location maps to TypeNone and falls into the failure branch below.
                int type = location == null ? BDLocation.TypeNone : location.getLocType();
                // Only GPS, network, cache and offline fixes count as a success.
                if (type != BDLocation.TypeGpsLocation && type != BDLocation.TypeNetWorkLocation
                        && type != BDLocation.TypeCacheLocation && type != BDLocation.TypeOffLineLocation) {
                    ToastUtils.showToast(context, getString(R.string.chat_location_fail));
                    return;
                }
                curLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                tvPosition.setText(curLatLng.latitude + ", " + curLatLng.longitude);
                // Keeps any text the user has already typed.
                if (etAddress.length() == 0 && location.getAddrStr() != null) {
                    etAddress.setText(location.getAddrStr());
                }
            }
        });
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        // Sets the coordinate type to match the bd09ll point returned as "curLatLng".
        option.setCoorType("bd09ll");
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    @Override
    public void onDestroy() {
        // Also covers leaving the screen before any fix has arrived.
        mLocClient.stop();
        super.onDestroy();
    }
}
