/*
 * Binds a list of devices to a spinner, showing each device's numeric id, a power icon for online
 * or offline, and its name. The closed spinner view and the dropdown rows use the same layout and
 * the same binding steps. Both reuse recycled views through a holder stored in the view's tag.
 */
package com.zaldania.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.vo.DeviceVO;

import java.util.List;

public class DeviceSpinnerListAdapter extends ArrayAdapter<DeviceVO> {
  static final String CNAME = DeviceSpinnerListAdapter.class.getSimpleName();

  private final LayoutInflater mInflater;
  private Context context;
  /**
   * Same list given to the superclass; getCount reads its size while rows read their items through
   * getItem.
   */
  private List<DeviceVO> values;
    
  public DeviceSpinnerListAdapter(Context context, List<DeviceVO> values) {
    super(context, R.layout.device_icon_list, values);
    this.context = context;
    this.values = values;
    // Cache the LayoutInflate to avoid asking for a new one each time.
    mInflater = LayoutInflater.from(context);
  }
  
  @Override
  public int getCount() {
    return values.size();
  }
  
  // Shows the elements in the spinner
  @Override
  public View getView(int position, View rowView, ViewGroup parent) {
    // A new row gets its holder stored as its tag, and a recycled row passed back in already
    // carries one, so the three child views are looked up only once per inflated row.
    DeviceHolder deviceHolder;
    // The ViewHolder allows to avoid re-looking up view references
    // Since views are recycled by ListView
    if (rowView == null) {
      rowView = mInflater.inflate(R.layout.device_icon_list, parent, false);
      deviceHolder = new DeviceHolder();
      deviceHolder.deviceId = (TextView) rowView.findViewById(R.id.deviceId);
      deviceHolder.devicePower = (ImageView) rowView.findViewById(R.id.devicePower);
      deviceHolder.deviceName = (TextView) rowView.findViewById(R.id.deviceName);
            
      rowView.setTag(deviceHolder);
    } else {
      deviceHolder = (DeviceHolder) rowView.getTag();
    }
    
    DeviceVO device = getItem(position);
    if(Constants.DEBUG) {
      Logger.d(CNAME, "Device Info : " + device.toString());
    }
    // deviceId is an int and is turned into text before display.
    String deviceId = Integer.toString(device.deviceId);
    boolean online = device.online;
    String deviceName = device.name;
    
    deviceHolder.deviceId.setText(deviceId);
    // Both branches set the image, since a recycled row still shows the icon of the device it last
    // displayed.
    if (online) {
      deviceHolder.devicePower.setImageResource(R.drawable.icon_cell_power_on);
    }else {
      deviceHolder.devicePower.setImageResource(R.drawable.icon_cell_power_off);
	}
    deviceHolder.deviceName.setText(deviceName);
    return rowView;
    
  }

  // Shows the elements in the dropdown
  @Override
  public View getDropDownView(int position, View rowView, ViewGroup parent) {
	  // Repeats getView step for step, so any change to how a row is bound has to be made in both
	  // methods.
	  DeviceHolder deviceHolder;
	    if (rowView == null) {
	      rowView = mInflater.inflate(R.layout.device_icon_list, parent, false);
	      deviceHolder = new DeviceHolder();
	      deviceHolder.deviceId = (TextView) rowView.findViewById(R.id.deviceId);
	      deviceHolder.devicePower = (ImageView) rowView.findViewById(R.id.devicePower);
	      deviceHolder.deviceName = (TextView) rowView.findViewById(R.id.deviceName);
	            
	      rowView.setTag(deviceHolder);
	    } else {
	      deviceHolder = (DeviceHolder) rowView.getTag();
	    }
	    
	    DeviceVO device = getItem(position);
	    if(Constants.DEBUG) {
	      Logger.d(CNAME, "Device Info : " + device.toString());
	    }
	    String deviceId = Integer.toString(device.deviceId);
	    boolean online = device.online;
	    String deviceName = device.name;
	    
	    deviceHolder.deviceId.setText(deviceId);
	    if (online) {
	      deviceHolder.devicePower.setImageResource(R.drawable.icon_cell_power_on);
	    }else {
	      deviceHolder.devicePower.setImageResource(R.drawable.icon_cell_power_off);
		}
	    deviceHolder.deviceName.setText(deviceName);
	    return rowView;
  }
  
    
  /**
   * Custom holder for fast access to row informations
   * Views will be initialized when in accessing getview()
   */
  private static class DeviceHolder {
    /**
     * Child views of one inflated row, filled once when the row is created and read back from the
     * tag on reuse.
     */
    public TextView deviceId;
    public ImageView devicePower;
    public TextView deviceName;
  }
}
