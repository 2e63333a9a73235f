/*
 * Builds a two-section list of applications for one device and user, split into those already
 * added and those not yet added, and filtered to either local or web apps by the app type. Its
 * inputs arrive as arguments from newInstance or, after recreation, from the saved state written
 * by onSaveInstanceState, both under the same keys. onActivityCreated loads them and, if all three
 * lists are present, initializeAdapter splits the current apps by type. It then derives the
 * not-added ones by application id and lays out label, placeholder and app items for
 * AppsListAdapter.
 */
package com.zaldania.mobile.fr;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zaldania.mobile.R;
import com.zaldania.mobile.adapter.AppsListAdapter;
import com.zaldania.mobile.common.AppItemTypes;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.vo.AppItem;
import com.zaldania.mobile.vo.AppsAppInfoVO;
import com.zaldania.mobile.vo.AppsAppVO;

import java.util.ArrayList;
import java.util.List;

public class AppsListFragment extends Fragment {

	static final String CNAME = AppsListFragment.class.getSimpleName();

	// ================================================================================
	// Bundle
	// ================================================================================
	private final static String DEVICE_ID = "APPS_LIST_DEVICE_ID";
	private final static String USER_ID = "APPS_LIST_USER_ID";
	private final static String APP_TYPE = "APPS_LIST_APP_TYPE";
	private final static String CURRENT_APP_LIST = "APPS_LIST_CURRENT_APP_LIST";
	private final static String ADMIN_APP_LIST = "APPS_LIST_ADMIN_APP_LIST";
	private final static String ALL_APP_LIST = "APPS_LIST_ALL_APP_LIST";

	// ================================================================================
	// Data
	// ================================================================================
	public String mDeviceId;
	public String mUserId;
	public String mAppType;
	/**
	 * These lists stay null until onActivityCreated fills them; if any of the three is missing,
	 * the adapter is not built.
	 */
	public ArrayList<AppsAppInfoVO> mCurrentAppsList = null;
	public ArrayList<AppsAppVO> mAdminAppsList = null;
	public ArrayList<AppsAppVO> mAllAppsList = null;

	private final static String LOCAL_APP_TYPE = "LOCAL";
	private final static String WEB_APP_TYPE = "WEB";
	/**
	 * Filled by appending in getAddedApps and getNotAddedApps without clearing, so they reflect a
	 * single build only when initializeAdapter runs once per instance.
	 */
	private List<AppsAppInfoVO> mCurrentLocalAppsList = new ArrayList<AppsAppInfoVO>();
	private List<AppsAppInfoVO> mCurrentWebAppsList = new ArrayList<AppsAppInfoVO>();
	private List<AppsAppVO> mCurrentNotAddedLocalAppsList = new ArrayList<AppsAppVO>();
	private List<AppsAppVO> mCurrentNotAddedWebAppsList = new ArrayList<AppsAppVO>();

	// ================================================================================
	// View
	// ================================================================================
	private ListView mAppListView;

	// ================================================================================
	// Adapter
	// ================================================================================
	private AppsListAdapter mAppsListAdapter;


	/**
	 * Every value goes into the arguments Bundle so it survives the framework recreating the
	 * fragment with its no-argument constructor.
	 */
	public static AppsListFragment newInstance(String deviceId, String userId, String apptype,
											   ArrayList<AppsAppInfoVO> appinfovo, ArrayList<AppsAppVO> AdminAppList,
											   ArrayList<AppsAppVO> AllAppList) {

		AppsListFragment f = new AppsListFragment();

		Bundle args = new Bundle();
		args.putString(DEVICE_ID, deviceId);
		args.putString(USER_ID, userId);
		args.putString(APP_TYPE, apptype);
		args.putParcelableArrayList(CURRENT_APP_LIST, appinfovo);
		args.putParcelableArrayList(ADMIN_APP_LIST, AdminAppList);
		args.putParcelableArrayList(ALL_APP_LIST, AllAppList);
		Logger.v(CNAME, "newInstance() deviceId/userId/appType Value : " + deviceId + "," + userId + "," + apptype);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// With no container the fragment shows no UI, so no list is inflated.
		if (container == null) {
			return null;
		}

		View view = inflater.inflate(R.layout.fr_apps_list, container, false);

		mAppListView = (ListView) view.findViewById(R.id.pinned_section_listview);

		mAppListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getAction();

				// Only down, up and move change interception; cancel and other actions leave the
				// last setting in place.
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						// Stops the parent, such as an enclosing scroll view, from taking over the
						// gesture, so the list can scroll inside it from the first touch.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;

					case MotionEvent.ACTION_UP:
						// Allow ScrollView to intercept touch events once again.
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;

					case MotionEvent.ACTION_MOVE:
						// Handle ListView touch events.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
				}

				// The list handles the event here, once, and it is reported handled.
				return v.onTouchEvent(event);
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Logger.v(CNAME, (savedInstanceState == null) ? " savedInstanceState, null" : "savedInstanceState");

		// Saved state takes priority over the arguments, since it holds what onSaveInstanceState
		// wrote for this fragment.
		if (savedInstanceState != null) {  // When Orientation Change
			Logger.d(CNAME, "Using saved Instance State");
			mDeviceId = savedInstanceState.getString(DEVICE_ID);
			mUserId = savedInstanceState.getString(USER_ID);
			mAppType = savedInstanceState.getString(APP_TYPE);
			mCurrentAppsList =  savedInstanceState.getParcelableArrayList(CURRENT_APP_LIST);
			mAdminAppsList = savedInstanceState.getParcelableArrayList(ADMIN_APP_LIST);
			mAllAppsList = savedInstanceState.getParcelableArrayList(ALL_APP_LIST);
		} else {
			Logger.d(CNAME, "Argument from the prevous activity");
			mDeviceId = getArguments().getString(DEVICE_ID);
			mUserId = getArguments().getString(USER_ID);
			mAppType = getArguments().getString(APP_TYPE);
			mCurrentAppsList =  getArguments().getParcelableArrayList(CURRENT_APP_LIST);
			mAdminAppsList = getArguments().getParcelableArrayList(ADMIN_APP_LIST);
			mAllAppsList = getArguments().getParcelableArrayList(ALL_APP_LIST);
		}

		// An empty list is accepted here; only a null one is reported as an error, which leaves
		// the list view with no adapter.
		if(mCurrentAppsList == null || mAdminAppsList == null || mAllAppsList == null) {
			ToastFactory.showShort(ctx(), R.string.err_etc);
			Logger.e(CNAME, "No current, admin, all apps list information");
			return;
		}

		initializeAdapter();
	}

	/**
	 * initializeAdapter calls this for every string, so it must run while the fragment is
	 * attached.
	 */
	public Context ctx() {
		return getActivity();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the argument keys, so onActivityCreated can read either Bundle the same
		// way.
		outState.putString(DEVICE_ID, mDeviceId);
		outState.putString(USER_ID, mUserId);
		outState.putString(APP_TYPE, mAppType);
		outState.putParcelableArrayList(CURRENT_APP_LIST, mCurrentAppsList);
		outState.putParcelableArrayList(ADMIN_APP_LIST, mAdminAppsList);
		outState.putParcelableArrayList(ALL_APP_LIST, mAllAppsList);
	}

	private void getAddedApps(){
		// Entries with no mAppsAppVO are dropped, so every entry in the two split lists has one.
		// mActivityType is compared ignoring case, and any type other than LOCAL or WEB is only
		// logged.
		for (AppsAppInfoVO appsAppInfoVO : mCurrentAppsList) {
			if(appsAppInfoVO.mAppsAppVO != null) {
				if (appsAppInfoVO.mAppsAppVO.mActivityType.equalsIgnoreCase(LOCAL_APP_TYPE)) {
					mCurrentLocalAppsList.add(appsAppInfoVO);
				}else if(appsAppInfoVO.mAppsAppVO.mActivityType.equalsIgnoreCase(WEB_APP_TYPE)) {
					mCurrentWebAppsList.add(appsAppInfoVO);
				}else{
					Logger.e(CNAME, "AppsAppInfoVO wrong app type");
				}
			}
		}
	}

	private void getNotAddedApps() {
		// mAppType must be non-null. For LOCAL, the candidates are the admin list minus web apps;
		// for WEB, they are the full list minus local apps, so an entry of any other type counts
		// as a candidate in both.
		if(mAppType.equalsIgnoreCase(LOCAL_APP_TYPE)){
			for(AppsAppVO appsAppVO : mAdminAppsList ){
				if(appsAppVO!=null){

					if(!appsAppVO.mActivityType.equalsIgnoreCase(WEB_APP_TYPE)){

						boolean isAdded = false;
						// Linear scan by mApplicationId. It relies on getAddedApps having run
						// first, which guarantees mAppsAppVO is non-null. Example: admin ids A, B
						// and C with A already added leaves B and C as not added.
						for(AppsAppInfoVO addedAppInfoVO : mCurrentLocalAppsList){
							if(addedAppInfoVO!=null) {
								if (appsAppVO.mApplicationId.equals(addedAppInfoVO.mAppsAppVO.mApplicationId)) {
									isAdded = true;
									break;
								}
							}
						}

						if(!isAdded){
							Logger.v(CNAME, "Not Added Local Apps Info : "+appsAppVO.toString());
							mCurrentNotAddedLocalAppsList.add(appsAppVO);
						}
					}
				}
			}
		}else if(mAppType.equalsIgnoreCase(WEB_APP_TYPE)){
			for(AppsAppVO appsAppVO : mAllAppsList ){
				if(appsAppVO!=null){
					if(!appsAppVO.mActivityType.equalsIgnoreCase(LOCAL_APP_TYPE)){
						boolean isAdded = false;
						for(AppsAppInfoVO addedAppInfoVO : mCurrentWebAppsList){
							if(addedAppInfoVO!=null){
								if(appsAppVO.mApplicationId.equals(addedAppInfoVO.mAppsAppVO.mApplicationId)) {
									isAdded = true;
									break;
								}
							}
						}

						if(!isAdded){
							Logger.v(CNAME, "Not Added Web Apps Info : "+appsAppVO.toString());
							mCurrentNotAddedWebAppsList.add(appsAppVO);
						}
					}
				}
			}
		}else{
			Logger.e(CNAME, "AppsAppInfoVO wrong app type");
		}
	}

	private void initializeAdapter() {

		getAddedApps(); // split the current apps by type
		getNotAddedApps(); // collect the apps that are not added yet

		// Items displayed by the adapter
		List<AppItem> items = new ArrayList<AppItem>();
		// sectionPosition is 0 for the added section and 1 for the not-added section; listPosition
		// counts every item, labels included. Example for LOCAL with no added apps and two
		// not-added apps: added label 0, placeholder 1, not-added label 2, apps 3 and 4.
		int sectionPosition = 0, listPosition = 0;
		
		items.add(new AppItem(1, ctx().getString(R.string.lbl_added), sectionPosition, listPosition++));
		if(mAppType.equalsIgnoreCase(LOCAL_APP_TYPE)){  // Local App Type

			// If mCurrentLocalAppsList is empty, add "No Content Items."
			if(mCurrentLocalAppsList.size()==0){
				items.add(new AppItem(2, ctx().getString(R.string.lbl_no_content),
					AppItemTypes.NO_CONTENT, sectionPosition, listPosition++));
			}
			for(AppsAppInfoVO addedAppInfoVO : mCurrentLocalAppsList) {  // Local Apps List
				// Added rows carry the whole AppsAppInfoVO rather than a label; their text is the
				// blank string resource.
				AppItem appItem = new AppItem(0, ctx().getString(R.string.blank), AppItemTypes.ADDED_ITEM);
				appItem.sectionPosition = sectionPosition;
				appItem.listPosition = listPosition++;
				appItem.appInfoVO = addedAppInfoVO; // Keep the Added Item Information with appitem object
				items.add(appItem);
			}
		}else if(mAppType.equalsIgnoreCase(WEB_APP_TYPE)){  // Web App Type
			// If mCurrentWebAppsList is empty, add "No Content Items."
			if(mCurrentWebAppsList.size()==0){
				items.add(new AppItem(2, ctx().getString(R.string.lbl_no_content),
					AppItemTypes.NO_CONTENT, sectionPosition, listPosition++));
			}

			for(AppsAppInfoVO addedAppInfoVO : mCurrentWebAppsList) { // Web Apps List
				AppItem appItem = new AppItem(0, ctx().getString(R.string.blank), AppItemTypes.ADDED_ITEM);
				appItem.sectionPosition = sectionPosition;
				appItem.listPosition = listPosition++;
				appItem.appInfoVO = addedAppInfoVO; // Keep the Added Item Information with appitem object
				items.add(appItem);
			}
		}else{
			// With an unknown type, both sections contain only their label items.
			Logger.e(CNAME, "App Type Error");
		}
		sectionPosition++; //Not Added Section.
		items.add(new AppItem(1, ctx().getString(R.string.lbl_not_added), sectionPosition, listPosition++));
		if(mAppType.equalsIgnoreCase(LOCAL_APP_TYPE)) { // Local App Type


			if(mCurrentNotAddedLocalAppsList.size()==0){
				items.add(new AppItem(2, ctx().getString(R.string.lbl_no_content),
					AppItemTypes.NO_CONTENT, sectionPosition, listPosition ++));
			}

			for(AppsAppVO mNotAddedAppVO : mCurrentNotAddedLocalAppsList) { // Local Apps List
				// Not-added rows carry the AppsAppVO in appVO instead of appInfoVO, which keeps
				// the two kinds apart alongside their item type.
				AppItem appItem = new AppItem(0, ctx().getString(R.string.blank), AppItemTypes.NOT_ADDED_ITEM);
				appItem.sectionPosition = sectionPosition;
				appItem.listPosition = listPosition++;
				appItem.appVO = mNotAddedAppVO; // Keep the Not Added Item Information with appitem object
				items.add(appItem);
			}
		}else if(mAppType.equalsIgnoreCase(WEB_APP_TYPE)){ // Web App Type

			if(mCurrentNotAddedWebAppsList.size()==0){
				items.add(new AppItem(2, ctx().getString(R.string.lbl_no_content),
					AppItemTypes.NO_CONTENT, sectionPosition, listPosition ++));
			}

			for(AppsAppVO mNotAddedAppVO : mCurrentNotAddedWebAppsList) { // Web Apps List
				AppItem appItem = new AppItem(0, ctx().getString(R.string.blank), AppItemTypes.NOT_ADDED_ITEM);
				appItem.sectionPosition = sectionPosition;
				appItem.listPosition = listPosition++;
				appItem.appVO = mNotAddedAppVO; // Keep the Not Added Item Information with appitem object
				items.add(appItem);
			}
		}

		// Besides the built items, the adapter also gets the unsplit current list and the device
		// and user ids.
		mAppsListAdapter = new AppsListAdapter(ctx(), mCurrentAppsList, items, mDeviceId, mUserId);
		mAppListView.setAdapter(mAppsListAdapter);
	}
}
