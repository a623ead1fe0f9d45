/*
 * Feeds a list view with one row per HbA1c reading from the list passed in, showing an optional
 * section title, the value with a percent sign, and the measurement day. Each row has a delete
 * button. Clicking it shows a loading dialog and starts a background thread that asks
 * TrendsDataSync to delete the reading on the server. The outcome reaches the caller only through
 * the Handler given to the constructor, tagged with the row position. The adapter keeps the
 * caller's list and never changes it, so the caller must update the list and refresh the adapter
 * itself.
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
import com.ellelor.iglucopro.activity.trends.data.HBA1CData;
import com.ellelor.iglucopro.customview.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class HbA1cAdapter extends BaseAdapter {

    /**
     * These hold the views of the most recently built row; each getView call overwrites them, so
     * they hold nothing for earlier rows.
     */
    private TextView titleView;
    private TextView timeView;
    private TextView valueView;
    private TextView unitView;

    private RelativeLayout titleLayout;
    private RelativeLayout deleteLayout;

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<HBA1CData> data;
    private Handler handler;

    public HbA1cAdapter(Context context, ArrayList<HBA1CData> data, Handler handler) {
        this.context = context;
        this.data = data;
        inflater = LayoutInflater.from(context);
        this.handler = handler;
    }

    /**
     * Formats a Unix time in seconds as weekday and month/day in the device's time zone. For
     * example, 86400 becomes 86400000 ms and, in an English locale with a UTC zone, "Fri  01/02".
     * The fixed fallback string is returned only if formatting throws; a null argument fails on
     * unboxing, before the try.
     */
    public static String formatDate(Long timeStamp) {
        String result = "1987-01-01 00:00:00";
        Date d = new Date(timeStamp * 1000);
        SimpleDateFormat time = new SimpleDateFormat("E  MM/dd");
        time.setTimeZone(TimeZone.getDefault());
        try {
            result = time.format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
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
        final HBA1CData item = data.get(position);
        // A new row is inflated on every call and the recycled view is ignored, so each row gets
        // its own click listener bound to its own position and item.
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
                LoadingDialog.show(context, context.getString(R.string.uploading),false);
                // The delete runs off the main thread because TrendsDataSync makes a blocking
                // network call; position and item are captured when the row is bound, so the
                // handler receives the index the row had when it was drawn.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //执行删除操作
                        TrendsDataSync dataSync = new TrendsDataSync(context);
                        dataSync.deleteHba1c(item.getServer_UUID(), position, handler);
                    }
                }).start();
            }
        });

        titleLayout.setVisibility(item.isShowTitle() ? View.VISIBLE : View.GONE);
        titleView.setText(item.getTitleValue());
        // The trailing space separates the number from the percent sign set in the unit view
        // below.
        valueView.setText(item.getAoneCValue() + " ");
        unitView.setText("%");
        timeView.setText(formatDate(item.getMeasureDateTime()));
        return view;
    }
}
