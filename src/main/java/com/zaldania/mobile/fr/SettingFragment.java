/*
 * Builds and keeps current a preference screen that lists the account's devices and users, plus
 * account and about entries. onCreate first fills the device and user categories from the local
 * database. Each onResume with a session, and the refresh action, then calls reloadInfo, which
 * starts DeviceListTask and UserListTask in parallel to fetch fresh lists from the server. Their
 * onPostExecute callbacks redraw the categories from the results and store new entries in the
 * database. The tasks share runningTaskCount, which drives the refresh spinner, and the mDevices
 * and mUsers lists that row click handlers search to build the launch intents for the device and
 * user settings screens.
 */
package com.zaldania.mobile.fr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zaldania.mobile.DeviceSettingsActivity;
import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.R;
import com.zaldania.mobile.UserSettingsActivity;
import com.zaldania.mobile.WebViewActivity;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.IntentFactory;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.customview.ChangePasswordDialogPreference;
import com.zaldania.mobile.customview.DeviceTimeIconPreferenceScreen;
import com.zaldania.mobile.customview.UserIconPreferenceScreen;
import com.zaldania.mobile.logic.AuthService;
import com.zaldania.mobile.logic.DeviceService;
import com.zaldania.mobile.logic.UserService;
import com.zaldania.mobile.task.LogOutTask;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.NetworkUtil;
import com.zaldania.mobile.vo.DeviceVO;
import com.zaldania.mobile.vo.UserVO;

import de.psdev.licensesdialog.LicensesDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Fields are changed only on the main thread: AsyncTask runs onPreExecute and onPostExecute there,
 * and both doInBackground methods use only ctx() and local variables.
 */
public class SettingFragment extends PreferenceFragment {
    private final static String CNAME = SettingFragment.class.getSimpleName();

    /**
     * Static, so the value read from the package manager carries over between instances. It stays
     * "1.0.0" if the package lookup throws.
     */
    private static String versionNum = "1.0.0";
    /**
     * Set from the clock in each onCreate and shown only in debug builds, as a row under About.
     */
    private static String buildDate;

    private Preference login;
    private ChangePasswordDialogPreference changePassword;
    private Preference signOut;
    private Preference version;
    private Preference tutorial;
    private Preference feedback;
    private Preference terms;
    private Preference privacy;
    private Preference license;

    /**
     * Looked up by resource key in onCreate. Devices go into the category keyed
     * key_category_add_remove_user and users into the one keyed key_category_user_permission.
     */
    private PreferenceCategory deviceCategory;
    private PreferenceCategory userCategory;
    private PreferenceCategory aboutCategory;

    private Menu settingsMenu;
    /**
     * Captured in onCreateOptionsMenu. While it is still null, the spinner toggle does nothing.
     */
    private Menu optionsMenu;
    private DeviceListTask deviceTask;
    private UserListTask userTask;
    /**
     * Shared by both tasks. A task asked for a dialog stores it here in onPreExecute, and each
     * task dismisses whatever this points to when it finishes.
     */
    private ProgressDialog pd;

    /**
     * Backs device click lookups. A row carries only its id as a string, and the handler finds the
     * matching DeviceVO here to get the name.
     */
    private ArrayList<DeviceVO> mDevices = new ArrayList<DeviceVO>();
    /**
     * Backs user click lookups by userId. reloadInfo refills it from the database, including
     * headless default users, while loadUserInfo adds only the users it shows.
     */
    private ArrayList<UserVO> mUsers = new ArrayList<UserVO>();

    /**
     * Counts list tasks between onPreExecute and onPostExecute. Example: one reload starts two
     * tasks, so the count goes 0, 1, 2 and the spinner stops only when the second task brings it
     * back to 0.
     */
    private int runningTaskCount = 0;

    /**
     * Stores value in the arguments under the key VALUE before returning, so the fragment can be
     * recreated with the same arguments.
     */
    public static Fragment newInstance(int value) {
        Fragment f = new SettingFragment();
        Bundle args = new Bundle();
        args.putInt("VALUE", value);
        Logger.v(CNAME, "newInstance() value : " + value);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference call, since the categories and the account and about
        // entries all come from this XML.
        super.addPreferencesFromResource(R.xml.settings);

        this.deviceCategory = (PreferenceCategory) findPreference(getString(R.string.key_category_add_remove_user));
        this.userCategory = (PreferenceCategory) findPreference(getString(R.string.key_category_user_permission));
        this.aboutCategory = (PreferenceCategory) findPreference(getString(R.string.key_category_about));

        // Without this the options-menu callbacks are not called, and optionsMenu would stay null.
        setHasOptionsMenu(true);

        // Order matters: versionNum must be read before setAboutInfo builds its title, and
        // buildDate before the debug row. Both lists are drawn from the database here, and server
        // data replaces them after onResume.
        initalizeVersion();
        initalizeBuildNumber();
        initDeviceInfo();
        // null tells loadUserInfo to read users from the database rather than write a server list
        // into it.
        loadUserInfo(null);
        setAccountInfo();
        setAboutInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, not only at creation. A missing session closes the host
        // activity; otherwise both lists are fetched again without a blocking dialog.
        if (AuthService.getSessionId(ctx()) == null) {
            Logger.e(CNAME, "No login information");
            ((Activity) ctx()).finish();
        } else {
            reloadInfo(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        optionsMenu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the menu item with id settings each time the menu is prepared. The item is
        // expected to exist in the inflated menu.
        menu.findItem(R.id.settings).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        // Without a network the tap only shows a toast and returns false, so normal menu handling
        // goes on. With a network every item is reported as handled, but only refresh does any
        // work.
        if (!NetworkUtil.isAvailable(ctx())) {
            ToastFactory.showShort(ctx(), getString(R.string.err_network));
        } else {
            int itemId = item.getItemId();
            switch (itemId) {
                case R.id.item_refresh:
                    // The same reload as onResume: the action bar spinner shows progress, not a
                    // dialog.
                    reloadInfo(false);
                    processed = true;
                    break;
                default:
                    processed = true;
                    break;
            }
        }
        return processed;
    }

    /**
     * While loading, replaces the refresh item's view with the indeterminate progress layout;
     * setting null restores the default icon. Does nothing if the menu or the item does not exist
     * yet.
     */
    private void setRefreshActionButtionState(boolean refreshing) {
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.item_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    /**
     * Returns the host activity, which is null before attach and after detach. Every caller here,
     * including task callbacks that run after a fetch, depends on the fragment being attached.
     */
    private Context ctx() {
        return getActivity();
    }

    /**
     * Reads versionName of this app's own package. On failure the static field keeps its previous
     * value.
     */
    private void initalizeVersion() {
        try {
            PackageInfo packageInfo = ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0);
            versionNum = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(CNAME, ExceptionUtil.exception(e));
        }
    }

    private void initalizeBuildNumber() {
        // T and Z are quoted literals, so the string carries no real zone offset. The clock is
        // read in the device's default zone at the moment onCreate runs.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        buildDate = df.format(new Date());
        Logger.d(CNAME, "Build Number : " + buildDate);
    }

    private void initDeviceInfo() {
        // Clearing the category first stops repeated calls from duplicating rows. mDevices is only
        // appended to here, never cleared.
        deviceCategory.removeAll();
        List<DeviceVO> result = ZaldaNiaMobileApplication.getDBInstance(ctx()).getAllDevices();
        // A null or empty database result shows one disabled placeholder row, so the category is
        // never blank.
        if (result == null || result.size() == 0) {
            Preference emptyPreference = new Preference(ctx());
            emptyPreference.setKey(ctx().getString(R.string.key_add_remove_user_empty));
            emptyPreference.setTitle(R.string.key_add_remove_user_empty_title);
            emptyPreference.setPersistent(false);
            emptyPreference.setSummary(R.string.key_add_remove_user_empty_summary);
            emptyPreference.setEnabled(false);
            deviceCategory.addPreference(emptyPreference);
        } else {
            for (final DeviceVO d : result) {
                DeviceTimeIconPreferenceScreen device = new DeviceTimeIconPreferenceScreen(ctx());
                // Headless devices are listed but disabled, with no icon and no click handler, so
                // they cannot open device settings.
                if (d.headless) {
                    device.setDeviceId(Integer.toString(d.deviceId));
                    device.setTitle(d.name);
                    device.setKey(d.name);
                    device.setEnabled(false);
                    device.setPersistent(false);
                    device.setIconVisibility(View.INVISIBLE);
                    deviceCategory.addPreference(device);
                    mDevices.add(d);
                } else {
                    // The icon reflects the restrictions flag stored with the device: on when
                    // true, off otherwise.
                    if (d.restrictions) {
                        device.setIcon(getResources().getDrawable(R.drawable.selector_device_setting_icon_on));
                    } else {
                        device.setIcon(getResources().getDrawable(R.drawable.selector_device_setting_icon_off));
                    }
                    device.setDeviceId(Integer.toString(d.deviceId));
                    device.setTitle(d.name);
                    device.setKey(d.name);
                    device.setPersistent(false);
                    deviceCategory.addPreference(device);
                    mDevices.add(d);
                    // The handler reads the id back from the clicked row, not from d, and resolves
                    // it through mDevices at click time, so it sees whatever the latest load put
                    // there.
                    device.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            String deviceId = ((DeviceTimeIconPreferenceScreen) preference).getDeviceId();
                            // mDevices is emptied on each load from the server. The lookup stops
                            // at the first id match, so a repeat does not launch a second screen.
                            for (DeviceVO d : mDevices) {
                                if (Integer.toString(d.deviceId).equals(deviceId)) {
                                    Intent i = new Intent(ctx(), DeviceSettingsActivity.class);
                                    Bundle b = new Bundle();
                                    b.putString("DEVICE_ID", Integer.toString(d.deviceId));
                                    b.putString("DEVICE_NAME", d.name);
                                    i.putExtras(b);
                                    startActivity(i);
                                    break;
                                }
                            }
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * users == null reads users from the database. A non-null list is treated as fresh from the
     * server: it is shown and also written to the database one user at a time through createUser.
     */
    private void loadUserInfo(List<UserVO> users) {
        userCategory.removeAll();
        List<UserVO> result = null;
        boolean update = false;
        if (users == null) {
            result = ZaldaNiaMobileApplication.getDBInstance(ctx()).getAllUsers();
        } else {
            update = true;
            result = users;
        }

        if (result == null || result.size() == 0) {
            Preference emptyPreference = new Preference(ctx());
            emptyPreference.setKey(ctx().getString(R.string.key_user_permission_empty));
            emptyPreference.setTitle(R.string.key_user_permission_empty_title);
            emptyPreference.setEnabled(false);
            emptyPreference.setPersistent(false);
            userCategory.addPreference(emptyPreference);
        } else {
            // Sorts in place by UserVO's natural order, so a list passed in is reordered for the
            // caller as well.
            Collections.sort(result);
            for (final UserVO u : result) {
                // When updating, every user is written, including headless default users that are
                // not shown.
                if (update) {
                    ZaldaNiaMobileApplication.getDBInstance(ctx()).createUser(u);
                }
                // Headless default users are kept out of the screen and out of mUsers.
                if (!u.headlessDefaultUser) {
                    UserIconPreferenceScreen user = new UserIconPreferenceScreen(ctx());
                    user.setUserId(u.userId);
                    user.setTitle(u.firstName);
                    user.setPersistent(false);
                    userCategory.addPreference(user);
                    mUsers.add(u);
                    // Looks up the clicked row's user id in mUsers and passes that user's id,
                    // first name and four flags as extras.
                    user.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            int userId = ((UserIconPreferenceScreen) preference).getUserId();
                            for (UserVO u : mUsers) {
                                if (u.userId == userId) {
                                    Intent i = new Intent(ctx(), UserSettingsActivity.class);
                                    i.putExtra("USER_ID", u.userId);
                                    i.putExtra("USER_NAME", u.firstName);
                                    i.putExtra("USER_SUPER_USER", u.bSuperUser);
                                    i.putExtra("USER_WAC_ACCESS", u.bWacAccess);
                                    i.putExtra("USER_WAC_RESTRICTIONS", u.bWacRestrictions);
                                    i.putExtra("USER_ADVANCED_BROWSER", u.bAdvancedBrowser);
                                    startActivity(i);
                                    break;
                                }
                            }
                            return true;
                        }
                    });
                }
            }

            // The list can be non-empty yet yield no rows when every user is a headless default
            // user. Example: a single user with headlessDefaultUser true gives zero rows, so the
            // placeholder is added here.
            if (userCategory.getPreferenceCount() == 0) {
                Preference emptyPreference = new Preference(ctx());
                emptyPreference.setKey(ctx().getString(R.string.key_user_permission_empty));
                emptyPreference.setTitle(R.string.key_user_permission_empty_title);
                emptyPreference.setEnabled(false);
                emptyPreference.setPersistent(false);
                userCategory.addPreference(emptyPreference);
            }
        }
    }

    /**
     * Only a reload that starts while no task is running turns the spinner on. Overlapping reloads
     * leave it as it is.
     */
    private void reloadInfo(boolean progressDialog) {
        if (runningTaskCount == 0) {
            setRefreshActionButtionState(true);
        }
        // mUsers is refilled from the database before the fetch, so user taps still resolve if the
        // server call fails.
        mUsers.clear();
        /* Registered Users Information */
        List<UserVO> userList = ZaldaNiaMobileApplication.getDBInstance(ctx()).getAllUsers();
        for (UserVO u : userList) {
            mUsers.add(u);
        }

        // Without a network no task starts and only a toast is shown.
        if (!NetworkUtil.isAvailable(ctx())) {
            ToastFactory.showShort(ctx(), getString(R.string.err_network));
        } else {
            // Both tasks go to the thread pool, so the device and user fetches run at the same
            // time rather than one after the other as with plain execute(). Each reload builds new
            // task objects, because an AsyncTask can run only once. Every call in this class
            // passes false for the dialog flag.
            deviceTask = new DeviceListTask(ctx(), progressDialog);
            deviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            userTask = new UserListTask(ctx(), progressDialog);
            userTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    private void setAccountInfo() {
        // Login Information
        login = findPreference(getString(R.string.key_login_info));
        // The login row only displays the signed-in email and is disabled so it cannot be tapped.
        login.setTitle(AuthService.getUserEmail(ctx()));
        login.setEnabled(false);

        // Change Password Information
        changePassword = (ChangePasswordDialogPreference) findPreference(getString(R.string.key_change_password_info));

        // Sign Out Information
        signOut = findPreference(getString(R.string.key_sign_out));
        // Sign out asks for confirmation first. The dialog cannot be cancelled by back or by
        // outside taps, so only Cancel or OK closes it.
        signOut.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx());
                builder.setTitle("");
                builder.setMessage(getString(R.string.msg_logout));
                builder.setCancelable(false);

                builder.setNegativeButton(ctx().getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface d, final int id) {
                        d.dismiss();
                    }
                });
                // OK starts LogOutTask on the thread pool; this screen does nothing more itself.
                builder.setPositiveButton(ctx().getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface d, final int id) {
                        (new LogOutTask(ctx(), true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                    }
                });

                builder.create().show();
                return true;
            }
        });
    }

    /**
     * Each entry is set up only if every earlier one was found. A missing version row skips
     * tutorial, feedback, terms, privacy, license and the debug rows alike.
     */
    private void setAboutInfo() {

        // Version Information
        version = findPreference(getString(R.string.key_version_info));
        if (version != null) {
            // Uses versionNum, so initalizeVersion must run before this.
            version.setTitle(getString(R.string.app_name) + " version " + versionNum);
            version.setSummary(getString(R.string.key_version_info_summary));

            // Tutorial Information
            tutorial = findPreference(getString(R.string.key_zaldania_tutorial_info));
            if (tutorial != null) {
                tutorial.setTitle(getString(R.string.key_zaldania_tutorial_info_title));
                tutorial.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the tutorial address from resources in whatever app handles
                        // ACTION_VIEW for it.
                        Uri tutorialUrl = Uri.parse(getString(R.string.zaldania_tutorial_homepage));
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, tutorialUrl);
                        startActivity(launchBrowser);
                        return true;
                    }
                });

                // Feedback Information
                feedback = findPreference(getString(R.string.key_feedback_info));
                if (feedback != null) {
                    feedback.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Any exception from building or starting the feedback intent, such as
                            // no app able to take it, ends in a generic error toast rather than a
                            // crash.
                            try {
                                Intent email = IntentFactory.createFeedbackIntent(ctx(), versionNum);
                                startActivity(email);
                            } catch (Exception e) {
                                ToastFactory.showShort(ctx(), ctx().getString(R.string.err_etc));
                            }
                            return true;
                        }
                    });

                    // Terms of Service Information
                    terms = findPreference(getString(R.string.key_terms_of_service_info));
                    if (terms != null) {
                        terms.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // Terms and privacy both open WebViewActivity and pass the page
                                // address and title under the keys URL and TITLE.
                                Intent i = new Intent(ctx(), WebViewActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("URL", getString(R.string.key_terms_of_service_info_url));
                                bundle.putString("TITLE", getString(R.string.key_terms_of_service_info_title));
                                i.putExtras(bundle);
                                startActivity(i);

                                return true;
                            }
                        });

                        // Privacy Policy Information
                        privacy = findPreference(getString(R.string.key_privacy_policy_info));
                        if (privacy != null) {
                            privacy.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    Intent i = new Intent(ctx(), WebViewActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("URL", getString(R.string.key_privacy_policy_info_url));
                                    bundle.putString("TITLE", getString(R.string.key_privacy_policy_info_title));
                                    i.putExtras(bundle);
                                    startActivity(i);
                                    return true;
                                }
                            });

                            // Open Source License Information
                            license = findPreference(getString(R.string.key_open_source_license_info));
                            if (license != null) {
                                license.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                                    @Override
                                    public boolean onPreferenceClick(Preference paramPreference) {
                                        // A new dialog is built on each tap from the raw notices
                                        // resource.
                                        final LicensesDialog ld = new LicensesDialog(ctx(), R.raw.notices, false, false);

                                        ld.show();
                                        return true;
                                    }
                                });

                                // Debug builds only: adds two disabled info rows at the end of the
                                // about category, one with the timestamp taken in onCreate and one
                                // with the server address from Constants.
                                if (Constants.DEBUG) {
                                    /* Build Number */
                                    Preference build = new Preference(ctx());
                                    build.setTitle("Build Date");
                                    build.setSummary(buildDate);
                                    build.setEnabled(false);
                                    aboutCategory.addPreference(build);

                                    /* Server URL */
                                    Preference server = new Preference(ctx());
                                    server.setTitle("Server Url");
                                    server.setSummary(Constants.authServerUrl(ctx(), true));
                                    server.setEnabled(false);
                                    aboutCategory.addPreference(server);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /***
     * AsyncTask for Device List
     ***/
    private class DeviceListTask extends AsyncTask<String, Integer, List<DeviceVO>> {
        final String TNAME = DeviceListTask.class.getSimpleName();

        private Context c;
        private boolean bProgressDialog;

        public DeviceListTask(Context c, boolean bProgressDialog) {
            this.c = c;
            this.bProgressDialog = bProgressDialog;
        }

        /**
         * Runs on the main thread, so the shared counter needs no locking. When asked, it also
         * shows a loading dialog and stores it in the shared pd field.
         */
        @Override
        public void onPreExecute() {
            /* Preprocessing */
            runningTaskCount += 1;
            if (bProgressDialog) {
                pd = ProgressDialogFactory.create(ctx(), "", getString(R.string.load_default), false);
                if (pd != null) {
                    pd.show();
                }
            }
        }

        @Override
        protected List<DeviceVO> doInBackground(String... params) {
            try {
                // Fetches the admin device list, then sends all its ids to
                // checkDeviceTimeRestriction in one call. The returned ids are the devices to mark
                // as restricted.
                List<DeviceVO> dList = DeviceService.newInstance().getDeviceListAdmin(ctx(), 30000);
                Collections.sort(dList);
                /* Process for Device Time Restriction */
                ArrayList<Integer> inputIdList = new ArrayList<Integer>();
                for (DeviceVO d : dList) {
                    inputIdList.add(d.deviceId);
                }
                List<Integer> outputIdList = DeviceService.newInstance().checkDeviceTimeRestriction(ctx(), inputIdList, 30000);

                // A null id list leaves every device with its restrictions flag unchanged. Any
                // exception in this block, including one from sorting a null device list, makes
                // the task return null, and onPostExecute then keeps the list already drawn.
                if (outputIdList == null) {
                    return dList;
                } else {
                    // Marks the device for each returned id, comparing after unboxing. Example:
                    // with devices 3 and 5 and a result of [5], device 3 keeps the flag the server
                    // sent and device 5 is set to restricted, so it gets the on icon.
                    for (Integer i : outputIdList) {
                        for (DeviceVO d : dList) {
                            if (i == d.deviceId) {
                                d.restrictions = true;
                            }
                        }
                    }
                    return dList;
                }
            } catch (Exception e) {
                if (Constants.DEBUG) {
                    Logger.e(TNAME, ExceptionUtil.exception(e));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<DeviceVO> result) {
            if (Constants.DEBUG) {
                Logger.d(TNAME, "result=" + result);
            }

            // Dismisses the shared dialog, whichever task created it.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            try {
                // Decremented before the null check, so a failed fetch still lets the spinner
                // stop.
                runningTaskCount -= 1;
                if (runningTaskCount == 0) {
                    setRefreshActionButtionState(false);
                }

                // A failed fetch keeps the list already drawn from the database.
                if (result == null) {
                    return;
                }

                /* Clear */
                deviceCategory.removeAll();
                mDevices.clear();

                /* Empty */
                if (result.size() == 0) {
                    Preference emptyPreference = new Preference(ctx());
                    emptyPreference.setKey(ctx().getString(R.string.key_add_remove_user_empty));
                    emptyPreference.setTitle(R.string.key_add_remove_user_empty_title);
                    emptyPreference.setSummary(R.string.key_add_remove_user_empty_summary);
                    emptyPreference.setEnabled(false);
                    emptyPreference.setPersistent(false);
                    deviceCategory.addPreference(emptyPreference);
                } else {
                    // Writes to the database only the devices whose id is not stored yet. Stored
                    // devices are not updated, and devices missing from the result are not
                    // removed.
                    List<DeviceVO> old = ZaldaNiaMobileApplication.getDBInstance(ctx()).getAllDevices();
                    for (DeviceVO d : result) {
                        boolean isContain = false;
                        for (DeviceVO o : old) {
                            if (d.deviceId == o.deviceId) {
                                isContain = true;
                            }
                        }
                        if (!isContain) {
                            ZaldaNiaMobileApplication.getDBInstance(ctx()).createDevice(d);
                        }
                        // Rows are built as in initDeviceInfo, but from server data, so the icon
                        // reflects the restriction check made in doInBackground.
                        DeviceTimeIconPreferenceScreen device = new DeviceTimeIconPreferenceScreen(ctx());

                        if (d.headless) {
                            device.setDeviceId(Integer.toString(d.deviceId));
                            device.setTitle(d.name);
                            device.setKey(d.name);
                            device.setEnabled(false);
                            device.setPersistent(false);
                            device.setIconVisibility(View.INVISIBLE);
                            deviceCategory.addPreference(device);
                            mDevices.add(d);
                        } else {
                            if (d.restrictions) {
                                device.setIcon(getResources().getDrawable(R.drawable.selector_device_setting_icon_on));
                            } else {
                                device.setIcon(getResources().getDrawable(R.drawable.selector_device_setting_icon_off));
                            }
                            device.setDeviceId(Integer.toString(d.deviceId));
                            device.setKey(d.name);
                            device.setTitle(d.name);
                            device.setPersistent(false);
                            deviceCategory.addPreference(device);
                            mDevices.add(d);
                            device.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    String deviceId = ((DeviceTimeIconPreferenceScreen) preference).getDeviceId();
                                    for (DeviceVO d : mDevices) {
                                        if (Integer.toString(d.deviceId).equals(deviceId)) {
                                            Intent i = new Intent(ctx(), DeviceSettingsActivity.class);
                                            Bundle b = new Bundle();
                                            b.putString("DEVICE_ID", Integer.toString(d.deviceId));
                                            b.putString("DEVICE_NAME", d.name);
                                            i.putExtras(b);
                                            startActivity(i);
                                            break;
                                        }
                                    }
                                    return true;
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while redrawing is logged in debug builds only, and the category
                // keeps the rows added before the failure.
                if (Constants.DEBUG) {
                    Logger.e(TNAME, ExceptionUtil.exception(e));
                }
            }
        }
    }

    /***
     * AsyncTask for User List
     ***/
    private class UserListTask extends AsyncTask<String, Integer, List<UserVO>> {
        final String TNAME = UserListTask.class.getSimpleName();

        private Context c;
        private boolean bProgressDialog;

        public UserListTask(Context c, boolean bProgressDialog) {
            this.c = c;
            this.bProgressDialog = bProgressDialog;
        }

        @Override
        public void onPreExecute() {
            /* Preprocessing */
            runningTaskCount += 1;
            if (bProgressDialog) {
                pd = ProgressDialogFactory.create(ctx(), "", getString(R.string.load_default), false);
                if (pd != null) {
                    pd.show();
                }
            }
        }

        @Override
        protected List<UserVO> doInBackground(String... params) {
            try {
                // Returns the admin user list unchanged; any exception makes the task return null.
                List<UserVO> userList = UserService.newInstance().getUserListAdmin(ctx(), 30000);
                return userList;
            } catch (Exception e) {
                if (Constants.DEBUG) {
                    Logger.e(TNAME, ExceptionUtil.exception(e));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<UserVO> result) {
            if (Constants.DEBUG) {
                Logger.d(TNAME, "result=" + result);
            }

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            try {
                // Spinner bookkeeping comes first, in its own try, so it still runs when the
                // result cannot be used.
                runningTaskCount -= 1;
                if (runningTaskCount == 0) {
                    setRefreshActionButtionState(false);
                }
            } catch (Exception e) {
                if (Constants.DEBUG) {
                    Logger.e(TNAME, ExceptionUtil.exception(e));
                }
            }

            // Only a non-empty result replaces data: stored users are deleted, mUsers is emptied,
            // and loadUserInfo then redraws the rows and writes every user back. A null or empty
            // result leaves the earlier rows and stored users in place.
            if (result != null && result.size() != 0) {
                try {
                    ZaldaNiaMobileApplication.getDBInstance(ctx()).deleteAllUsers();
                    mUsers.clear();
                    loadUserInfo(result);
                } catch (Exception e) {
                    if (Constants.DEBUG) {
                        Logger.e(TNAME, ExceptionUtil.exception(e));
                    }
                }
            }
        }
    }
}
