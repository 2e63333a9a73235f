/*
 * Shows a device's history for one user at a time, chosen from a user spinner in the action bar.
 * onCreate reads the device id, name, online and headless flags and a serialized user list from
 * the saved state or, on first launch, from the intent extras, then filters the users and builds
 * the spinner adapter. onCreateOptionsMenu puts that adapter into the spinner, and each selection
 * replaces the fragment in R.id.container with a DeviceHistoryFragment for that user. In headless
 * mode onPrepareOptionsMenu hides the spinner and shows the fragment for currentUserId instead,
 * and onSaveInstanceState writes the same keys back so a recreated activity restores them.
 */
package com.zaldania.mobile;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.zaldania.mobile.adapter.UserNoNameSpinnerListAdapter;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.fr.DeviceHistoryFragment;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.PrefsUtil;
import com.zaldania.mobile.vo.UserVO;

import java.util.ArrayList;

public class DeviceHistoryActivity extends FragmentActivity implements ActionBar.OnNavigationListener  {

    static final String CNAME = DeviceHistoryActivity.class.getSimpleName();

    /**
     * The serialization (saved instance state) Bundle key representing the
     * current dropdown position.
     */
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    /**
     * These keys are read from both the intent extras and the saved-state Bundle, and
     * onSaveInstanceState writes them back under the same names, so the two must stay in step.
     */
    private static final String DEVICE_ID = "HISTORY_DEVICE_ID";
    private static final String DEVICE_NAME = "HISTORY_DEVICE_NAME";
    private static final String USER_ID = "HISTORY_USER_ID";
    private static final String ONLINE = "HISTORY_ONILNE";
    private static final String HEADLESS = "HISTORY_HEADLESS";

    private static final String USER_VO_LIST = "HISTORY_USER_VO_LIST";

    public String deviceId;
    public String deviceName;
    public String currentUserId;

    public ArrayList<UserVO> userVOList;

    /**
     * Filled in onCreate from userVOList and handed to the spinner adapter. The field initializer
     * gives a recreated activity a fresh empty list, so restoring does not add users twice.
     */
    public ArrayList<UserVO> nonHeadlessuserVOList = new ArrayList<UserVO>();
    public boolean onlineDevice;
    public boolean headless;

    private ActionBar actionBar;
    private UserNoNameSpinnerListAdapter mUserSpinnerAdapter;

    private MenuItem mSpinnerItem = null;
    private DeviceHistoryFragment mActivityFragment = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.v(CNAME, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);

        Logger.v(CNAME, savedInstanceState == null ? " savedInstanceState, null" :
                "savedInstanceState");
        if (savedInstanceState != null) {
            Logger.i(CNAME, "Using saved Instance State");

            deviceId = savedInstanceState.getString(DEVICE_ID);
            deviceName = savedInstanceState.getString(DEVICE_NAME);
            onlineDevice = savedInstanceState.getBoolean(ONLINE);
            // USER_ID is read only for an online device; otherwise currentUserId stays null unless
            // the headless scan below sets it.
            if (onlineDevice) {
                currentUserId = savedInstanceState.getString(USER_ID);
            }

            headless = savedInstanceState.getBoolean(HEADLESS);

            // The unchecked cast assumes the Serializable stored under USER_VO_LIST is an
            // ArrayList of UserVO.
            userVOList = savedInstanceState.getSerializable(USER_VO_LIST) == null ? null : (ArrayList<UserVO>)
                    savedInstanceState.getSerializable(USER_VO_LIST);
        } else {
            Logger.i(CNAME, "Argument from the prevous activity");
            Bundle b = getIntent().getExtras();
            deviceId = b.getString(DEVICE_ID);
            deviceName = b.getString(DEVICE_NAME);
            onlineDevice = b.getBoolean(ONLINE);
            if (onlineDevice) {
                currentUserId = b.getString(USER_ID);
            }

            headless = b.getBoolean(HEADLESS);
            userVOList = b.getSerializable(USER_VO_LIST) == null ? null : (ArrayList<UserVO>)
                    b.getSerializable(USER_VO_LIST);
        }

        // With no user list, nothing below runs: the title is not set, the adapter stays null and
        // the last-device preference is not written.
        if (userVOList != null ) {

            // Headless mode keeps every user; otherwise users flagged headlessDefaultUser are
            // dropped.
            if(headless) {
                for(UserVO u : userVOList) {
                    nonHeadlessuserVOList.add(u);
                }
            } else {
            for (UserVO u : userVOList) {
                if ( !u.headlessDefaultUser)
                    nonHeadlessuserVOList.add(u);
            }
            }
            // A match can only be found in headless mode, since the other branch removed every
            // headlessDefaultUser. The first such user wins, e.g. userId 7 sets currentUserId to
            // "7", replacing any value read from the Bundle.
            if ( nonHeadlessuserVOList != null) {
                for (UserVO u : nonHeadlessuserVOList) {
                    if (u.headlessDefaultUser) {
                        currentUserId = Integer.toString(u.userId);
                        break;
                    }
                }
            }

            Logger.v(CNAME, "deviceId = " + deviceId + " Current UserId = " + currentUserId + " deviceName=" + deviceName +
                   " userVOList=" + nonHeadlessuserVOList);
            setTitle(deviceName);

            // Set up the action bar and the user spinner adapter.
            actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayUseLogoEnabled(true);

                // The adapter is created only when an action bar exists; otherwise
                // mUserSpinnerAdapter stays null when the spinner is set up.
                mUserSpinnerAdapter = new UserNoNameSpinnerListAdapter(
                        actionBar.getThemedContext(), nonHeadlessuserVOList, currentUserId, onlineDevice);
            }

            // Remembers this device as the last one viewed, under the "zaldania_last_deviceid"
            // preference.
            boolean r = PrefsUtil.addString(ctx(), "zaldania_last_deviceid", deviceId);
            if (Constants.DEBUG) Logger.d(CNAME,
                    r + ", " + "zaldania_last_deviceid" + "=" +
                            PrefsUtil.getString(ctx(), "zaldania_last_deviceid"));
        }

    }

    /**
     * Returns the activity as a Context, so the anonymous spinner listener can pass it to
     * PrefsUtil, where this would mean the listener.
     */
    public Context ctx() {
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.i(CNAME, "onSaveInstanceState() is called");
        super.onSaveInstanceState(outState);
        outState.putString(DEVICE_ID, deviceId);
        outState.putString(DEVICE_NAME, deviceName);
        outState.putBoolean(ONLINE, onlineDevice);
        // Written even for offline devices, though onCreate reads it back only when ONLINE is
        // true.
        outState.putString(USER_ID, currentUserId);
        outState.putBoolean(HEADLESS, headless);

        // Saves the unfiltered list; nonHeadlessuserVOList is rebuilt from it when the activity is
        // recreated.
        outState.putSerializable(USER_VO_LIST, userVOList);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Depends on onCreateOptionsMenu having already set mSpinnerItem. The fragment is replaced
        // every time the menu is prepared, not just once.
        if(headless) {
            mSpinnerItem.setVisible(false);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Fragment fragment = DeviceHistoryFragment.newInstance(currentUserId, deviceId, onlineDevice);
            ft.replace(R.id.container, fragment);

            // Commit the transaction
            ft.commit();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.device_detail_action_bar, menu);
        // The spinner's adapter and listener are attached only if this item's action view is a
        // Spinner.
        mSpinnerItem = menu.findItem(R.id.user_spinner);

        View view = mSpinnerItem.getActionView();
        if ( view instanceof Spinner ) {

            Spinner spinner = (Spinner) view;
            spinner.setAdapter(mUserSpinnerAdapter);

            // Starts on the current user's row, or row 0 when no row matches.
            spinner.setSelection(getIndex(spinner, currentUserId));

            // Outside headless mode the history fragment is created only from this listener, which
            // a Spinner typically calls for its initial selection too.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

                    UserVO item = (UserVO) adapterView.getItemAtPosition(pos);
                    // Remembers the chosen user under "zaldania_last_userid" before that user's
                    // history is shown.
                    boolean r = PrefsUtil.addString(ctx(), "zaldania_last_userid", Integer.toString(item.userId));
                    if (Constants.DEBUG) Logger.d(CNAME,
                            r + ", " + "zaldania_last_userid" + "=" +
                                    PrefsUtil.getString(ctx(), "zaldania_last_userid"));
                    Logger.i(CNAME, "Setting Last User : " +item.firstName);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // The int userId is turned into a String so the fragment gets the same form as
                    // currentUserId.
                    Fragment fragment = DeviceHistoryFragment.newInstance(Integer.toString(item.userId), deviceId, onlineDevice);
                    ft.replace(R.id.container, fragment);

                    // Commit the transaction
                    ft.commit();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    Logger.v(CNAME, "onNothingSelected()");
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean b = false;
        int id = menuItem.getItemId();
        switch (id) {
            // The up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(menuItem);
                break;
        }
        return b;
    }


    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        return true;
    }

    /**
     * Checks every row and compares each userId as a String with equalsIgnoreCase, so the last
     * matching row wins and a null currentUserId never matches. For example, rows with userIds 3
     * and 9 and currentUserId "9" give index 1.
     */
    private int getIndex(Spinner spinner, String currentUserId) {
        int index = 0;
        for (int i=0;i<spinner.getCount();i++){
            UserVO u = (UserVO) spinner.getItemAtPosition(i);

            if (Integer.toString(u.userId).equalsIgnoreCase(currentUserId)){
                index = i;
            }
        }
        return index;
    }
}
