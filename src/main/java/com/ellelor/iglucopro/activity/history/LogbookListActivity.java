/*
 * Receives a serialized list of readings in the "bgResults" extra. logic() turns each reading into
 * a History_Data row of item type 2, in the blood sugar unit chosen now, and shows the rows
 * through HistoryAdapter. logic() relies on the listView that initLayout found. A tap goes through
 * LogbookListFragment.openReading, so the same rules choose which page opens.
 */
package com.ellelor.iglucopro.activity.history;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.history.model.History_Data;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;

import java.util.ArrayList;

/**
 * The readings of one logbook cell that holds several ("bgResults"), listed like the list logbook;
 * a tap opens a reading.
 */
public class LogbookListActivity extends BasicActivity {

    private ListView listView = null;
    /**
     * The adapter's rows; position n in the list is histories.get(n).
     */
    private ArrayList<History_Data> histories = new ArrayList<History_Data>();

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_logbooklist);
        listView = (ListView) findViewById(R.id.logbooklist_list);
        findViewById(R.id.logbooklist_back).setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogbookListFragment.openReading(LogbookListActivity.this, histories.get(position));
            }
        });
    }

    @Override
    protected void logic() {
        // The extra must be present, because the loop below iterates it directly.
        ArrayList<Data_TB_BGResult> bgResults = (ArrayList<Data_TB_BGResult>) getIntent().getSerializableExtra("bgResults");
        // The unit is read once, and every row gets the same value.
        String unit = SPManager.getUnit().getBloodSugar();
        for (Data_TB_BGResult bgResult : bgResults) {
            History_Data data = new History_Data();
            data.setItemType(2);
            data.setBgDataUUID(bgResult.getServiceBgDataUUID());
            data.setClientBgDataUUID(bgResult.getClientBgDataUUID());
            // The cast drops any fraction, so 123.7 becomes 123.
            data.setMeasureValue((int) bgResult.getMeasureValue());
            data.setMeasureTime(bgResult.getMeasureTime());
            data.setMeasureTimeTag(bgResult.getMeasureTimeTag());
            data.setMeasureType(bgResult.getMeasureType());
            data.setTakeMedsStatus(bgResult.getTakeMedsStatus());
            data.setTakeInsulinStatus(bgResult.getTakeInsulinStatus());
            data.setNote(bgResult.getNote());
            data.setUnit(unit);
            histories.add(data);
        }
        listView.setAdapter(new HistoryAdapter(this, histories));
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message message) {
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // super.onClick has already run by the time the back view finishes the activity.
        if (v.getId() == R.id.logbooklist_back) {
            finish();
        }
    }
}
