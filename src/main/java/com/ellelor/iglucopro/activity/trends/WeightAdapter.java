/*
 * Feeds a list view with one row per weight record, reusing the HbA1c row layout. Each value is
 * shown in the user's chosen weight unit, with a 12-hour date and time. Each row's delete button
 * starts a background deletion through TrendsDataSync.deleteWeight that reports to the
 * constructor's Handler. While the list holds only one record, the button shows a message dialog
 * instead. The adapter reads the caller's list without changing it.
 */
package com.ellelor.iglucopro.activity.trends;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.activity.trends.data.Weight;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.util.Method;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class WeightAdapter extends BaseAdapter {

    private TextView titleView;
    private TextView timeView;
    private TextView valueView;
    private TextView unitView;

    private RelativeLayout titleLayout;
    private RelativeLayout deleteLayout;

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Weight> data;
    private Handler handler;
    /**
     * Holds the dialog opened by the latest showDialog call; its OK listener dismisses whichever
     * dialog this field holds at click time.
     */
    private MessageDialog dialog;

    public WeightAdapter(Context context, ArrayList<Weight> data, Handler handler) {
        this.context = context;
        this.data = data;
        inflater = LayoutInflater.from(context);
        this.handler = handler;
    }

    /**
     * Unlike HbA1cAdapter.formatDate, this pins the zone to GMT, so rows show UTC wall time. For
     * example, 90000 seconds is 1970-01-02 01:00 UTC, shown in an English locale as "Fri 01/02
     * 01:00 AM". The fallback string is returned only if formatting throws.
     */
    public static String formatDateTime(Long timeStamp) {
        String result = "1987-01-01 00:00:00";
        Date d = new Date(timeStamp * 1000);
        SimpleDateFormat time = new SimpleDateFormat("E MM/dd   hh:mm aa");
        time.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            result = time.format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void showDialog(String content) {
        dialog = new MessageDialog(context);
        dialog.setMessage(content);
        dialog.setPositiveButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final Weight item = data.get(position);
        // A fresh row is inflated on every call, so each row's delete listener is bound to its own
        // position and item.
        view = inflater.inflate(R.layout.item_list_hba1c_data, null);
        titleLayout = (RelativeLayout) view.findViewById(R.id.rel_title);
        titleView = (TextView) view.findViewById(R.id.txt_title);
        valueView = (TextView) view.findViewById(R.id.txt_value);
        timeView = (TextView) view.findViewById(R.id.txt_time);
        unitView = (TextView) view.findViewById(R.id.txt_unit);

        deleteLayout = (RelativeLayout) view.findViewById(R.id.rel_delete);
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion is allowed only while more than one record is listed, so the last
                // remaining weight cannot be removed through this adapter.
                if (data.size() > 1) {
                    LoadingDialog.show(context, context.getString(R.string.uploading), false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //执行删除操作
                            TrendsDataSync dataSync = new TrendsDataSync(context);
                            dataSync.deleteWeight(item.getServer_UUID(), position, handler);
                        }
                    }).start();
                } else {
                    showDialog(context.getString(R.string.keep_one_weight));
                }
            }
        });

        titleLayout.setVisibility(item.isShowTitle() ? View.VISIBLE : View.GONE);
        titleView.setText(item.getTitleValue());
        // The stored value is shown unchanged when the unit is "lbs" and converted with
        // getWeight_formLbtoKg otherwise, so records are kept in pounds.
        unitView.setText(SPManager.getUnit().getWeight());
        if (SPManager.getUnit().getWeight().equals("lbs")) {
            valueView.setText(item.getWeightValue() + " ");
        } else {
            valueView.setText(Method.getWeight_formLbtoKg(item.getWeightValue()) + " ");
        }
        timeView.setText(formatDateTime(item.getMeasureDateTime()));
        return view;
    }
}
