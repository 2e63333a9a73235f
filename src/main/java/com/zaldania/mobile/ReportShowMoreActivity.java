/*
 * Shows a list of per-app report entries passed in through the launching intent's extras. onCreate
 * reads the extras, picks a title from the type string, turns on Up navigation in the action bar,
 * and then calls initializeAdapter. The same type string chooses both the title and the adapter's
 * boolean flag.
 */
package com.zaldania.mobile;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.zaldania.mobile.adapter.ReportUsageListAdapter;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.vo.ReportAppVO;

import java.util.List;

public class ReportShowMoreActivity extends Activity{

	private static final String CNAME = ReportShowMoreActivity.class.getSimpleName();
	
	private String mDeviceId;
	private String mUserId;
	private String mType;
	
	private List<ReportAppVO> mAppVOList;
	private ListView mListView ;
	private ReportUsageListAdapter mAppUsageAdapter;
	private ActionBar mActionBar;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(CNAME, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_show_more);
        mListView = (ListView) findViewById(R.id.list);
        
        // The intent must carry extras, and SHOW_MORE_TYPE must be non-null, because both the
        // extras bundle and mType are dereferenced directly; mAppVOList goes to the adapter
        // exactly as read.
        Bundle bundle = this.getIntent().getExtras();
        mDeviceId = bundle.getString("DEVICE_ID");
        mUserId = bundle.getString("USER_ID");
        mType = bundle.getString("SHOW_MORE_TYPE");
        mAppVOList = bundle.getParcelableArrayList("APP_VO_LIST");
        
        Logger.i(CNAME, "DeviceId = " +  mDeviceId + " UserId = " + mUserId +  " AppVOList=" + mAppVOList);
        // "Time" and "Frequency" are the only types recognized here; any other value gets a
        // literal title.
        if(mType.equals("Time"))
        {
        	setTitle(R.string.lbl_time_last_7_days) ;
        }
        else if(mType.equals("Frequency"))
        {
        	setTitle(R.string.lbl_opened_last_7_days) ;
        }
        else
        {
        	setTitle("Show MOre") ;
        }
        
        mActionBar = getActionBar();
        if (mActionBar != null) {
        	mActionBar.setDisplayHomeAsUpEnabled(true);
        	mActionBar.setDisplayShowTitleEnabled(true);
        	mActionBar.setDisplayUseLogoEnabled(true);
        }
        
        // This must run after mType is assigned, because initializeAdapter branches on it.
        initializeAdapter();
    }

	public Context ctx() {
        return this;
    }
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        /**
         * TODO  : Needs to be implemented.
         */
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        /**
         * TODO  : Needs to be implemented.
         */
    } 
  
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			// Up button goes back
			case android.R.id.home: {
				// The Up button behaves the same as the system Back action.
				onBackPressed();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void initializeAdapter() {
		// "Time" gives the adapter a true flag and "Frequency" a false one. With any other type,
		// mAppUsageAdapter stays unset and the list view is given null.
		if(mType.equals("Time"))
		{
			mAppUsageAdapter = new ReportUsageListAdapter(ctx(), mAppVOList, true);
		}
		else if(mType.equals("Frequency"))
		{
			mAppUsageAdapter = new ReportUsageListAdapter(ctx(), mAppVOList, false);
		}
		else
		{
			Logger.e(CNAME, "Something goes wrong");
		}
        mListView.setAdapter(mAppUsageAdapter); 
    }
}
