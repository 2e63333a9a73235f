/*
 * Replaces every stored user with the given list, running in the background. It first deletes all
 * users and then inserts each UserVO in list order. It returns false on the first insert that
 * reports -1, or on any exception. The outcome is only logged.
 */
package com.zaldania.mobile.task;

import android.content.Context;
import android.os.AsyncTask;

import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.vo.UserVO;

import java.util.List;

public class SaveUserDBTask extends AsyncTask<String, Integer, Boolean> {

	private static final String TNAME = SaveUserDBTask.class.getSimpleName();

	private Context c = null;

	private List<UserVO> mUsers;

	public SaveUserDBTask(Context context, List<UserVO> users) {
		c = context;
		mUsers = users;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			// The delete runs before the list is checked, so a null or empty list leaves the user
			// table empty and still returns true.
			ZaldaNiaMobileApplication.getDBInstance(c).deleteAllUsers();

			if (mUsers != null && mUsers.size() != 0) {
				for (UserVO u : mUsers) {
					Logger.v(TNAME, "Inserting UserVO : " + u.toString());
					// A -1 from createUser counts as failure. The method returns at once and the
					// remaining users are not attempted.
					if (ZaldaNiaMobileApplication.getDBInstance(c).createUser(u) == -1) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
			return false;
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (Constants.DEBUG) {
			Logger.d(TNAME, "result = " + result);
		}

		try {
			// The result only chooses between an error log and an info log; nothing is shown to
			// the user.
			if (result == false) {
				Logger.e(TNAME, "AsyncTask User Database Error");
			} else {
				Logger.i(TNAME, "AsyncTask User Database Success");
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
		}
	}
}
