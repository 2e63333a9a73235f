/*
 * Shows a list of devices by name, one text view per row. Each position's row is built once and
 * kept in a position-keyed cache that nothing in this class clears, so a position keeps its first
 * row even if the device list changes later.
 */
package com.zaldania.mobile.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.vo.DeviceVO;

import java.util.ArrayList;

public class OfflineDeviceListAdapter extends ArrayAdapter<DeviceVO> {
  static final String CNAME = OfflineDeviceListAdapter.class.getSimpleName();
  private final LayoutInflater mInflater;
  private Context context;
  private ArrayList<DeviceVO> values;
  private SparseArray<View> mViewArray;
    
  public OfflineDeviceListAdapter(Context context, ArrayList<DeviceVO> values) {
    super(context, R.layout.offline_device_list, values);
    this.context = context;
    this.values = values;
    this.mInflater = LayoutInflater.from(context);
    this.mViewArray = new SparseArray<View>(values.size());
  }
  
  @Override
  public int getCount() {
    return values.size();
  }
  
  @Override
  public View getView(int position, View rowView, ViewGroup parent) {
    // A cached row is returned as is, ignoring the recycled view passed in.
    if (mViewArray != null && mViewArray.get(position) != null) {
      rowView = mViewArray.get(position);
      if(rowView != null) {
        return rowView;
      }
    }
    
    try {
      rowView = mInflater.inflate(R.layout.offline_device_list, parent, false);
      TextView deviceName = (TextView) rowView.findViewById(R.id.deviceName);
      DeviceVO device = getItem(position);
      deviceName.setText(device.name);
    }catch(Exception e) {
      if(Constants.DEBUG) {
        Logger.e(CNAME, ExceptionUtil.exception(e));
      }
    } finally {
      // Runs even after an exception, so a row whose name failed to bind is cached and reused for
      // that position.
      if (mViewArray != null) {
        mViewArray.append(position, rowView);
      }
    }
    return rowView;
  }
}
