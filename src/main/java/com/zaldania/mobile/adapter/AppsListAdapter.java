/*
 * Feeds a list of application rows of three kinds, chosen by each item's type: an app row (0), a
 * section header (1) and a no-content row (2). Each position's row is inflated and bound once,
 * then kept in a position-keyed cache and handed back on later calls. An app row shows a checkbox,
 * a name, an icon loaded in the background and a time icon. A tap on the checkbox rebuilds the
 * full list of allowed application ids from mCurrentAppsList and hands it to AllowApplicationTask.
 * A tap on the time icon opens AppTimeLimitActivity for that app.
 */
package com.zaldania.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldania.mobile.AppTimeLimitActivity;
import com.zaldania.mobile.R;
import com.zaldania.mobile.common.AppItemTypes;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.task.AllowApplicationTask;
import com.zaldania.mobile.task.GetAppIconTask;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.NetworkUtil;
import com.zaldania.mobile.vo.AppItem;
import com.zaldania.mobile.vo.AppsAppInfoVO;
import com.zaldania.mobile.vo.AppsAppVO;

import java.util.ArrayList;
import java.util.List;

public class AppsListAdapter extends ArrayAdapter<AppItem> {
  private static final String CNAME = AppsListAdapter.class.getSimpleName();

  private final LayoutInflater mInflater;
  /**
   * Same list given to the superclass; getCount and getItem read it directly, and each item's type
   * field selects the row layout.
   */
  private List<AppItem> mValues;
  private String mDeviceId;
  private String mUserId;
  private SparseArray<View> mViewArray;
  /**
   * Apps currently added for this device and user; each checkbox tap builds its whole id list from
   * it, and nothing in this class changes it.
   */
  private List<AppsAppInfoVO> mCurrentAppsList;
  private Context mContext;

  public AppsListAdapter(Context context, List<AppsAppInfoVO> currentAppsList, List<AppItem> values, String deviceId, String userId) {
    super(context, R.layout.app_list, values);
    this.mContext = context;
    this.mCurrentAppsList = currentAppsList;
    this.mValues = values;
    this.mDeviceId = deviceId;
    this.mUserId = userId;
    // Cache the LayoutInflate to avoid asking for a new one each time.
    mInflater = LayoutInflater.from(context);
    // Holds one row per position built without error; nothing in this class clears it, so each
    // position's row is built only once.
    mViewArray = new SparseArray<View>(values.size());
  }
  
  // Section rows (type 1) and "no content" rows are not selectable
  @Override
  public boolean isEnabled(int position) {
    if ((getItem(position).type == 1) || (getItem(position).subType == AppItemTypes.NO_CONTENT)) {
      return false;
    }
    return true;
  }

  @Override
  public int getCount() {
    return mValues.size();
  }

  @Override
  public AppItem getItem(int position) {
    return mValues.get(position);
  }

  @Override
  public View getView(final int position, View rowView, ViewGroup parent) {
    // A cached row is returned as is, so the recycled view passed in is ignored and later changes
    // to an item do not show in its existing row.
    if (mViewArray != null && mViewArray.get(position) != null) {
      rowView = mViewArray.get(position);
      if(rowView != null) {
        return rowView;
      }
    }

    try {
      final AppItem item = getItem(position);

      // The view type is the item's type field; cases 0, 1 and 2 match the three types counted by
      // getViewTypeCount.
      int rowType = getItemViewType(position);
      switch (rowType) {
      case 0:
        rowView = mInflater.inflate(R.layout.app_list, parent, false);
        CheckBox checkBoxApp = (CheckBox) rowView.findViewById(R.id.check_app);
        ImageView appIcon = (ImageView) rowView.findViewById(R.id.app_icon);
        TextView txtAppName = (TextView) rowView.findViewById(R.id.app_name);
        ImageView imgTimeIcon = (ImageView) rowView.findViewById(R.id.time_icon);
        String appName = null;
        int appId = -1;
        String activityType = null;
        AppsAppVO appVo = null;
        // Added items take their data from appInfoVO and not-added items from appVO; if that
        // object is null, break leaves the switch with a freshly inflated row that has no name,
        // icon or listeners, and that row is still cached below.
        if(item.subType == AppItemTypes.ADDED_ITEM) {
          if(item.appInfoVO == null) {
            break;
          }
          checkBoxApp.setChecked(true);
          appName = item.appInfoVO.mAppsAppVO.mDisplayName;
          appId = item.appInfoVO.mAppsAppVO.mApplicationId;
          activityType = item.appInfoVO.mAppsAppVO.mActivityType;
          appVo = item.appInfoVO.mAppsAppVO;
          // The time icon is switched to the on drawable only when the app has at least one time
          // restriction; a null or empty list leaves the layout's drawable in place.
          if((item.appInfoVO.mTimeRestrictionVOList != null) && item.appInfoVO.mTimeRestrictionVOList.size() != 0) {
            imgTimeIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selector_device_setting_icon_on));
          }
        }else if(item.subType == AppItemTypes.NOT_ADDED_ITEM){
          if(item.appVO == null) {
            break;
          }
          checkBoxApp.setChecked(false);
          appName = item.appVO.mDisplayName;
          appId = item.appVO.mApplicationId;
          activityType = item.appVO.mActivityType;
          appVo = item.appVO;
          imgTimeIcon.setVisibility(View.INVISIBLE);
        }else{
          // For any other subType, appName and appVo stay null and are still passed on to the text
          // view and the icon task below.
          Logger.e(CNAME, "No AppItemTypes Type");
        }
        txtAppName.setText(appName);
        // Load default icons for this activity
        appIcon.setImageResource(R.drawable.appicon_default);
        // Load the app icon using an async task
        new GetAppIconTask(mContext, appIcon, appVo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        
        
        // An OnTouchListener runs before the CheckBox's own touch handling, and because this one
        // returns false that handling still toggles the box after ACTION_UP, so isCheck here is
        // the state from before the tap.
        checkBoxApp.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
              case MotionEvent.ACTION_UP:
                AppsAppVO vo = null;
                boolean isRequestAllow = false;
                CheckBox checkBoxView = (CheckBox) v;
                boolean isCheck = checkBoxView.isChecked();
                Logger.d(CNAME, "Check Info : " + isCheck);
                boolean isAvailable = NetworkUtil.isAvailable(mContext);
                // With no network the box is set to the opposite of isCheck and the CheckBox's own
                // toggle then flips it back: checked true becomes false here and true again
                // afterwards, so the tap leaves the box unchanged.
                if (!isAvailable) {
                  checkBoxView.setChecked(!isCheck);
                  Logger.e(CNAME, "Network Error");
                  ToastFactory.showShort(mContext, R.string.err_network);
                  break;
                }
                // A tap on an added app is a removal request and a tap on a not-added app is an
                // allow request; other subTypes leave vo null and send nothing.
                if(item.subType == AppItemTypes.ADDED_ITEM) {
                  vo = item.appInfoVO.mAppsAppVO;
                  isRequestAllow = false;
                }else if(item.subType == AppItemTypes.NOT_ADDED_ITEM){
                  vo = item.appVO;
                  isRequestAllow = true;
                }
                
                if(vo == null) {
                  break;
                }
                // The request carries the complete resulting id list, not a change: with current
                // ids 3, 5 and 7, tapping added app 5 sends 3 and 7, and tapping not-added app 9
                // sends 3, 5, 7 and 9.
                List<Integer> allowedIdList = new ArrayList<Integer>();
                for(AppsAppInfoVO value: mCurrentAppsList) {
                  int id = value.mAppsAppVO.mApplicationId;
                  if(isRequestAllow == false && vo.mApplicationId == id) {
                    Logger.d(CNAME, "Removing Added Item Id : " + id);
                    // 삭제 해달라는 요청이 오면 삭제하지 않고 추가되는 개념으로 한다
                    continue;
                  }
                  allowedIdList.add(id);
                }
                if(isRequestAllow == true) {
                  Logger.d(CNAME, "Adding Not Added Item Id : " + vo.mApplicationId);
                  // 서버에 추가되지 않은 애플리케이션을 추가해야 할 경우 
                  allowedIdList.add(vo.mApplicationId);
                }
                Logger.i(CNAME, "Device Id : " + mDeviceId + ", User Id : " + mUserId + ", AppId : " + vo.mApplicationId);
                // The task is given the checkbox view and the request direction along with the id
                // list.
                new AllowApplicationTask(mContext, checkBoxView, mDeviceId, mUserId, allowedIdList, isRequestAllow).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                break;
              default:
                break;
            }
            return false;
          }
        });
        
        // On ACTION_UP the time icon opens AppTimeLimitActivity with the device id, user id and
        // the app's VO in the extras under DEVICE_ID, USER_ID and APP_VO; the VO goes in as a
        // Parcelable.
        imgTimeIcon.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
              case MotionEvent.ACTION_UP:
                AppsAppVO vo = null;
                if(item.subType == AppItemTypes.ADDED_ITEM) {
                  vo = item.appInfoVO.mAppsAppVO;
                }else if(item.subType == AppItemTypes.NOT_ADDED_ITEM){
                  vo = item.appVO;
                }
                if(vo != null) {
                  Logger.d(CNAME, "Device Id : " + mDeviceId + ", User Id : " + mUserId + ", AppId : " + vo.mApplicationId);
                  Intent i = new Intent(mContext, AppTimeLimitActivity.class);
                  Bundle bundle = new Bundle();
                  bundle.putString("DEVICE_ID", mDeviceId);
                  bundle.putString("USER_ID", mUserId);
                  bundle.putParcelable("APP_VO", vo);
                  i.putExtras(bundle);
                  mContext.startActivity(i);
                }
                break;
              default:
                break;
            }
            return false;
          }
        }); 
        break;
      case 1:
        // Section header rows show only the item's text.
        rowView = mInflater.inflate(R.layout.app_section, parent, false);
        TextView txtSectionDescription = (TextView) rowView.findViewById(R.id.sectionDescription);
        txtSectionDescription.setText(item.text);
        break;
      case 2:
        // The no-content row binds no item data.
        rowView = mInflater.inflate(R.layout.no_content, parent, false);
        break;
        
      }
      // Only a row built without error is kept, so a failed one is built again next time.
      if (mViewArray != null) {
        mViewArray.append(position, rowView);
      }
    }catch(Exception e) {
      // An exception is swallowed and logged only when Constants.DEBUG is set; the row is then not
      // cached, and whatever rowView holds at that point is returned, which may be a partly bound
      // row, the view passed in, or null.
      if(Constants.DEBUG) {
        Logger.e(CNAME, ExceptionUtil.exception(e));
      }
    }

    return rowView;
  }
  
  // Define how many view type
  @Override
  public int getViewTypeCount() {
    // Must cover every type value an item can carry, since getItemViewType returns item.type
    // unchanged.
    return 3;
  }

  // Get view type of listview row
  @Override
  public int getItemViewType(int position) {
    // ListView expects this to lie between 0 and getViewTypeCount() minus one, so item.type must
    // be 0, 1 or 2.
    return getItem(position).type;
  }
}
