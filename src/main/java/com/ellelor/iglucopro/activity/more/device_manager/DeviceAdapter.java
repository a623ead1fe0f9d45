/*
 * Supplies ListView rows for a list of meter records: each row shows the device type text, plus a
 * picture and name picked by the type string ("BG5", "BG1" or anything else), and a model label
 * cut from the device ID. With a manual status of 0, the row at position 0 gets the blue selected
 * background and check image and every other row is gray. With any other status, all rows are
 * gray. The list and status are fixed when the adapter is built, so the caller makes a new adapter
 * to change them.
 */
package com.ellelor.iglucopro.activity.more.device_manager;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.device_manager.data.DeviceUpload;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * 要显示的设备数据
	 */
	private ArrayList<DeviceUpload>devices;
	
	private Handler handler;
	
	/**
	 * Read only in getView to decide whether position 0 is drawn as the selected row.
	 */
	private int manualStatus = 0;//1 can manual enter,0 is not.
	
	public DeviceAdapter(Context mContext,ArrayList<DeviceUpload>data, Handler handler, int manualStatus){
		this.context = mContext;
		this.devices = data;
		inflater = LayoutInflater.from(this.context);
		this.handler = handler;
		this.manualStatus = manualStatus;
	}
	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int index) {
		return devices.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the ID, so IDs follow list order rather than the device.
		return index;
	}

	@Override
	public View getView(final int index, View contentView, ViewGroup parent) {
		final DeviceUpload infor = devices.get(index);
		ViewHolder viewHolder = new ViewHolder();
		// A fresh row is inflated on every call and the passed-in view is ignored, so no highlight
		// or visibility from an earlier row can carry over.
		contentView = inflater.inflate(R.layout.item_device, null);
		viewHolder.deviceImage = (ImageView) contentView.findViewById(R.id.image_device);
		viewHolder.chooseImage = (ImageView) contentView.findViewById(R.id.image_choose);
		viewHolder.typeText = (TextView)contentView.findViewById(R.id.txt_device_type);
		viewHolder.nameText = (TextView) contentView.findViewById(R.id.txt_device_name);
		viewHolder.modelText = (TextView)contentView.findViewById(R.id.txt_device_model);
		viewHolder.bgLayout = (RelativeLayout) contentView.findViewById(R.id.rel_bg);
		// The caller sorts the list newest connection first, so position 0 is the most recently
		// connected meter, shown as chosen only while manual entry is off.
		if (manualStatus==0) {
			if (index==0) {
				viewHolder.bgLayout.setBackgroundResource(R.drawable.shape_device_choose_blue);
				viewHolder.chooseImage.setImageResource(R.drawable.carry_out_blue);
			} else {
				viewHolder.bgLayout.setBackgroundResource(R.drawable.shape_device_choose_gray);
				viewHolder.chooseImage.setImageResource(R.drawable.offlinedata_select_0);
			}
		} else {
			viewHolder.bgLayout.setBackgroundResource(R.drawable.shape_device_choose_gray);
			viewHolder.chooseImage.setImageResource(R.drawable.offlinedata_select_0);
		}
		viewHolder.typeText.setText(infor.getDeviceType());
		if (infor.getDeviceType().equals("BG5")) {
			//如果设备类型是BG5
			viewHolder.deviceImage.setImageResource(R.drawable.device_item_bg5);
			viewHolder.nameText.setText(context.getString(R.string.Smart));
			// Needs an ID of at least 7 characters; for ID "ABCDEFGHIJ" (length 10), substring(3,
			// 9) gives "DEFGHI", so the label reads "BG5DEFGHI".
			viewHolder.modelText.setText("BG5"+infor.getmDeviceId().substring(infor.getmDeviceId().length()-7, infor.getmDeviceId().length()-1));
			//显示设备ID去掉最后1位后的末尾6位
		}else if(infor.getDeviceType().equals("BG1")){
			//如果设备类型是BG1
			viewHolder.deviceImage.setImageResource(R.drawable.device_item_bg1);
			viewHolder.nameText.setText(context.getString(R.string.Align));
			// BG1 rows have no model label, so the view is removed from layout rather than left
			// blank.
			viewHolder.modelText.setVisibility(View.GONE);
		}else {
			//其他设备
			viewHolder.deviceImage.setImageResource(R.drawable.device_item_bg5s);
			viewHolder.nameText.setText("Gluco+");
			// Unlike BG5, this keeps the last character: for "ABCDEFGHIJ", substring(3, 10) gives
			// "DEFGHIJ" after the gluco_s text.
			viewHolder.modelText.setText(context.getString(R.string.gluco_s)+infor.getmDeviceId().substring(infor.getmDeviceId().length()-7, infor.getmDeviceId().length()));
		}
		return contentView;
	}
	
	class ViewHolder{
		ImageView deviceImage;
		ImageView chooseImage;
		TextView typeText;
		TextView nameText;
		TextView modelText;
		RelativeLayout bgLayout;
	}

}
