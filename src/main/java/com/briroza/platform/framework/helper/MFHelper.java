/*
 * Produces a stable device ID by looking first in the app preferences, then in a hidden file on
 * external storage, and otherwise deriving a new ID from ANDROID_ID or a random UUID. A value
 * found in the file or newly made is written back, so later calls return it from the preferences.
 */
package com.briroza.platform.framework.helper;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.briroza.platform.framework.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class MFHelper {

	private static final String PREFS_DEVICE_ID = "dev_id";


	/**
	 * 获取设备ID：依次从SharedPreferences、外部存储文件读取，都没有时根据ANDROID_ID（或随机UUID）生成并保存
	 * 
	 * @return 设备ID，失败时为空字符串
	 */
	public static String getDeviceId(Context context) {
		String mac = MFSPHelper.getString(PREFS_DEVICE_ID);
		if (StringUtils.notEmpty(mac)) {
			return mac;
		}

		// The file is read only when the preferences are empty, so an ID can come back after the
		// preferences are cleared; a blank or unreadable file is deleted and a new ID is made.
		File deviceIdConf = new File(Environment.getExternalStorageDirectory() + "/.chongbang_deviceId");
		if (deviceIdConf.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(deviceIdConf));
				mac = br.readLine();
				br.close();
				if (StringUtils.notEmpty(mac)) {
					MFSPHelper.setString(PREFS_DEVICE_ID, mac);
					return mac;
				} else {
					deviceIdConf.delete();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				deviceIdConf.delete();
			} catch (IOException e) {
				e.printStackTrace();
				deviceIdConf.delete();
			}
		}
		try {
			deviceIdConf.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); // 获得AndroidId
			UUID uuid;
			if (StringUtils.empty(androidId)) {
				uuid = UUID.randomUUID();
			} else {
				// The same ANDROID_ID always gives the same name-based UUID, so a regenerated ID
				// matches the old one; an empty ANDROID_ID falls back to a random UUID.
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8"));
			}

			// The 36-character UUID text becomes 48 Base64 characters, and NO_WRAP keeps them on
			// one line so readLine later returns the whole ID.
			String deviceId = Base64.encodeToString(uuid.toString().getBytes(), Base64.NO_WRAP);
			MFSPHelper.setString(PREFS_DEVICE_ID, deviceId);
			BufferedWriter bw = new BufferedWriter(new FileWriter(deviceIdConf));
			bw.write(deviceId);
			bw.close();
			return deviceId;
		} catch (Exception e) {
			e.printStackTrace();
			deviceIdConf.delete();
		}

		return "";
	}

}
