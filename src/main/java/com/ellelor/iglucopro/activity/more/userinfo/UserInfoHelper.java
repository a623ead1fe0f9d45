/*
 * Reads the current user's profile row from the local database into a Data_TB_UserInfo object. One
 * instance is kept in a static field, and its constructor creates the DataBaseTools object once.
 * loadUserInfo builds a where clause from the user id held by UserSPUtil, copies the columns of
 * the first matching row into a new object, and closes the cursor. If no row matches, the returned
 * object is the new one with nothing set.
 */
package com.ellelor.iglucopro.activity.more.userinfo;

import android.content.Context;
import android.database.Cursor;

import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_UserInfo;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

public class UserInfoHelper {

	private static UserInfoHelper instance;
	private Context context;

	private UserInfoHelper(Context context) {
		this.context = context;
		initDB(context);
	}

	/**
	 * The first call creates the instance with its context; later calls return that same instance
	 * and do not use their context argument.
	 */
	public static UserInfoHelper getInstance(Context context) {
		if (instance == null) {
			instance = new UserInfoHelper(context);
		}
		return instance;
	}

	private DataBaseTools dbTools = null;

	private void initDB(Context mContext) {
		dbTools = new DataBaseTools(mContext);
	}

	// load数据库中用户信息
	public Data_TB_UserInfo loadUserInfo(Context mContext) {
		// The user id lookup uses the context stored at creation, not the mContext argument.
		Data_TB_UserInfo UserInfo = new Data_TB_UserInfo();
		if (dbTools != null) {
			// Matches rows whose USERINFO_USERID equals the stored user id, quoted as a string
			// literal.
			String where = "USERINFO_USERID"
					+ " = '" + UserSPUtil.getUserID(context) + "'";
			Cursor cursor = dbTools.selectData("TABLE_TB_USERINFO", null, where);
			try {
				// Only the first matching row is read; if several rows share the id, the rest are
				// ignored.
				if (cursor.moveToFirst()) {
					UserInfo.setBirthday(cursor
							.getLong(cursor
									.getColumnIndex("USERINFO_BIRTHDAY")));
					UserInfo.setDiabetesType(cursor
							.getInt(cursor
									.getColumnIndex("USERINFO_DIABETESTYPE")));
					UserInfo.setGender(cursor
							.getInt(cursor
									.getColumnIndex("USERINFO_GENDER")));
					UserInfo.setHeight(cursor
							.getFloat(cursor
									.getColumnIndex("USERINFO_HEIGHT")));
					UserInfo.setHowLongTime(cursor
							.getInt(cursor
									.getColumnIndex("USERINFO_HOWLONGTIME")));
					UserInfo.setLogoPath(cursor
							.getString(cursor
									.getColumnIndex("USERINFO_LOGOPATH")));
					UserInfo.setLogoUrl(cursor
							.getString(cursor
									.getColumnIndex("USERINFO_LOGOURL")));
					UserInfo.setWeight(cursor
							.getFloat(cursor
									.getColumnIndex("USERINFO_WEIGHT")));
					UserInfo.setNickName(cursor
							.getString(cursor
									.getColumnIndex("USERINFO_NICKNAME")));
					UserInfo.setProUserNation(cursor
							.getString(cursor
									.getColumnIndex("USERINFO_NATION")));
					UserInfo.setUserName(cursor
							.getString(cursor
									.getColumnIndex("USERINFO_USERNAME")));
					UserInfo.setUserUUID(cursor
							.getString(cursor
									.getColumnIndex("USERINFO_USERID")));
					UserInfo.setSmoking(cursor
									.getInt(cursor
									.getColumnIndex("USERINFO_SMOKING")));
					UserInfo.setComplicationStr(cursor
							.getString(cursor
									.getColumnIndex("USERINFO_COMPLICATION")));
				}
			} catch (Exception e) {
				// A failure while reading stops the copying, and the object is still returned with
				// only the fields set before the failure.
				e.printStackTrace();
			} finally {
				// The cursor is closed in finally, so it is released on both the normal and the
				// failing path.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return UserInfo;
	}

}
