/*
 * Stores and queries GPS log timestamps in the gps_log table of a DBHepler database, where each
 * row splits a timestamp into a day string and a clock-time string. Logs are grouped into windows
 * running from 06:00 on one day to just before 06:00 on the next: insertGPSLog uses findLogByTime
 * to find the current window's rows and deletes one before adding the new row, and getLogByDay
 * reads a whole window back. Every method reopens a handle into the shared db field, which closeDb
 * closes along with the helper.
 */
package com.briroza.platform.innerea.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.briroza.platform.framework.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class DBManager {
	private DBHepler dbHeple;
	private SQLiteDatabase db;

	public DBManager(Context context, String DB_NAME) throws SQLException {
		dbHeple = new DBHepler(context, DB_NAME);
	}


	public int insertGPSLog(String time) {
		// An ISO-style value such as yyyy-MM-ddTHH:mm:ss.SSSZ is rewritten to yyyy-MM-dd HH:mm:ss;
		// the substring calls below assume that layout, with the day at indexes 0-9 and the clock
		// time from index 11.
		if(time.contains("T") && time.contains("Z")) {
			time = time.replace("T", " ").replace("Z", "");
			if(time.contains(".")){
				time = time.substring(0, time.lastIndexOf("."));
			}
		}

 		ArrayList<Integer> idList = findLogByTime(time);
		// With two or more rows already in this window, the second row the cursor returned is
		// deleted before the insert.
		if(idList.size() > 1) {
			int id = idList.get(1);
 			deleteLogById(id);
		}

		db = dbHeple.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("day",time.substring(0, 10));
		values.put("time", time.substring(11));
		long sid = db.insert(DBHepler.Table_LOG, null, values);
		return (int) sid;
	}

	/**
	 * From 06:00 on, matches only rows from the same day at 06:00 or later. Before 06:00, e.g. at
	 * 03:00, matches the window from the day before at 06:00 to that day before 06:00.
	 */
	public ArrayList<Integer> findLogByTime(String time) {
		db = dbHeple.getReadableDatabase();
		String today = time.substring(0, 10);
		String timeClock = time.substring(11);
 		Calendar cDay = DateUtils.str2Calendar(today, "yyyy-MM-dd");
		Calendar cTime = DateUtils.str2Calendar(timeClock, "HH:mm:ss");
		// Both today and the day before are queried, since a time before 06:00 belongs to the
		// window that opened the previous day.
		cDay.add(Calendar.DAY_OF_YEAR, -1);
		String preDay	= DateUtils.date2Str(cDay, "yyyy-MM-dd");
		Cursor c = db.query(DBHepler.Table_LOG, null, "day = ? or day = ?", new String[] {today, preDay}, null, null, null);
		ArrayList<String> list = new ArrayList<>();
		ArrayList<Integer> idList = new ArrayList<>();
		while (c.moveToNext()) {
			int _id = c.getInt(c.getColumnIndex("_id"));
			String day = c.getString(c.getColumnIndex("day"));
			String time2 = c.getString(c.getColumnIndex("time"));
			Calendar tTime = DateUtils.str2Calendar(time2, "HH:mm:ss");
			if(cTime.get(Calendar.HOUR_OF_DAY) >= 6) {	//6:00-24:00
				if(!day.equals(today)) {
					continue;
				}
				if(tTime.get(Calendar.HOUR_OF_DAY) < 6) {	//6:00-24:00
					continue;
				}
			} else {									//0:00-6:00
				if(day.equals(today) ? tTime.get(Calendar.HOUR_OF_DAY) >= 6 : tTime.get(Calendar.HOUR_OF_DAY) < 6) {
					continue;
				}
			}
			list.add(day);
			idList.add(_id);
		}

		if (c != null) {
			c.close();
		}

		return idList;
	}

	public ArrayList<String> getLogByDay(String today) {
		db = dbHeple.getReadableDatabase();

		Calendar cDay = DateUtils.str2Calendar(today, "yyyy-MM-dd");
		// The window starting at 06:00 today ends before 06:00 on the next day, so both days are
		// read and then filtered by hour.
		cDay.add(Calendar.DAY_OF_YEAR, 1);
		String nextDay	= DateUtils.date2Str(cDay, "yyyy-MM-dd");
		Cursor c = db.query(DBHepler.Table_LOG, null, "day = ? or day = ?", new String[] {today, nextDay}, null, null, null);
		ArrayList<String> list = new ArrayList<>();
		while (c.moveToNext()) {
			String day = c.getString(c.getColumnIndex("day"));
			String time = c.getString(c.getColumnIndex("time"));
			if(day.equals(today)) {
				Calendar cTime = DateUtils.str2Calendar(time, "HH:mm:ss");
				if(cTime.get(Calendar.HOUR_OF_DAY) < 6) {	//6:00-24:00
					continue;
				}
			}
			if(day.equals(nextDay)) {
				Calendar cTime = DateUtils.str2Calendar(time, "HH:mm:ss");
				if(cTime.get(Calendar.HOUR_OF_DAY) >= 6) {	//6:00-24:00
					continue;
				}
			}
			list.add(day + " " + time);
		}

		if (c != null) {
			c.close();
		}

		return list;
	}

	public void deleteLogById(int id) {
		db = dbHeple.getReadableDatabase();
		db.delete(DBHepler.Table_LOG, "_id=?",
				new String[] { id + ""});
	}

	/***
	 * 清理当天之前所有log数据
	 */
	public void deleteAllLogsWithoutToday(){
        db = dbHeple.getReadableDatabase();
		String today = DateUtils.date2Str(Calendar.getInstance(), "yyyy-MM-dd");
		// Rows are matched by exact text against the current device date, so every other day is
		// removed.
		db.delete(DBHepler.Table_LOG, "day != ? ", new String[] { today });
	}
	
	public void closeDb() {
		try {
			
			if (db != null) {
				db.close();
			}
			
			if (dbHeple != null) {
				dbHeple.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
