/*
 * The medicine list lives in the static medicines field and the list view in the static
 * medicineList field, so the static removeMedicine can edit the list and refresh a card without an
 * instance. bindActivity must run before either row is tapped, because open() starts screens from
 * the bound activity. The add and edit rows both go through open(), which blocks read-only cards.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.datebase.Data_TB_RecordMeds;

import java.util.ArrayList;

/**
 * The medicine card of the manual-input and measurement result pages. It is the result page's card
 * with two differences, like AddInsulinLayout beside ResultPageAddInsulinLayout: the list is static,
 * shared by every instance, so the prescription screen can take a deleted medicine out of it; and
 * the edit row opens that prescription screen (request code 101) instead of the add screen (100).
 */
public class AddMedicineLayout extends ResultPageAddMedicineLayout {

    public static ArrayList<Data_TB_RecordMeds> medicines = new ArrayList<>();
    /**
     * Overwritten by each new instance, so removeMedicine refreshes only the most recently
     * constructed card.
     */
    private static ListView medicineList = null;

    private Activity activity;
    private boolean readOnly = false;

    public AddMedicineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor, nothing is wired and the shared state is left alone.
        if (isInEditMode()) {
            return;
        }
        medicineList = (ListView) findViewById(R.id.medicine_list);
        // Reapplies the current shared list, so a new card shows what earlier cards held.
        setMedicines(medicines);
        findViewById(R.id.medicine_rel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open(AddMedicineActivity.class, 100);
            }
        });
        findViewById(R.id.edit_rel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                open(MedicinePrescriptionActivity.class, 101);
            }
        });
    }

    private void open(Class<?> screen, int requestCode) {
        // A read-only card shows a message instead of opening either screen.
        if (readOnly) {
            showMessage(getResources().getString(R.string.cannot_edit_prescription));
            return;
        }
        // activity is null until bindActivity runs.
        Intent intent = new Intent(activity, screen);
        // The prescription screen takes the selection flags of the shared list by position.
        intent.putExtra("meds", medicines);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public Activity bindActivity(Activity activity, boolean readOnly) {
        this.activity = activity;
        this.readOnly = readOnly;
        // The base class receives the same activity and flag.
        return super.bindActivity(activity, readOnly);
    }

    /**
     * Replaces the shared list for every instance.
     */
    @Override
    public void setMedicines(ArrayList<Data_TB_RecordMeds> medicines) {
        // The list is stored by reference, not copied: the list passed in becomes the one
        // removeMedicine edits.
        AddMedicineLayout.medicines = medicines;
        super.setMedicines(medicines);
    }

    public int getMedicinesSize() {
        return medicines.size();
    }

    /**
     * Takes every entry with this brand and dose out of the shared list.
     */
    public static void removeMedicine(String brandName, float number) {
        // Iterating backwards keeps a removal at i from skipping the next entry, so every
        // duplicate goes.
        for (int i = medicines.size() - 1; i >= 0; i--) {
            // Floats are compared exactly, so 0.5 matches only 0.5.
            if (medicines.get(i).getBrandName().equals(brandName) && medicines.get(i).getNumber() == number) {
                medicines.remove(i);
            }
        }
        // Skipped when no card has been built or no adapter is set. The adapter must be a
        // BaseAdapter.
        if (medicineList != null && medicineList.getAdapter() != null) {
            ((BaseAdapter) medicineList.getAdapter()).notifyDataSetChanged();
        }
    }
}
