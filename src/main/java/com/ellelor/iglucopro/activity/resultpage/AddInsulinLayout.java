/*
 * Shows a result-page panel that is either an "add insulin" prompt or a list of insulin entries,
 * each of which can be selected and have its dose stepped up or down. The entries live in a static
 * list that every instance and the static removeInsulin share. setInsulins or addInsulin fill that
 * list and switch the panels, and getInsulinsMaps returns only the selected entries. bindActivity
 * must run before any click, because the click handlers start activities for result and send
 * analytics through it. Only the two-argument constructor inflates the layout and wires the views.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.Data_TB_RecordMeds;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class AddInsulinLayout extends RelativeLayout {

    /**
     * Stored only outside edit mode; the panel click handlers use it to build intents, and the
     * adapter uses it to get its inflater.
     */
    private Context context;

    private Tracker tracker;

    private TextView insulinTitle = null;
    private TextView addInsulinText = null;
    private RelativeLayout addInsulinPanel = null;
    private RelativeLayout editPanel = null;
    private ListView insulinListView = null;
    private TextView editButton = null;

    /**
     * Static, so all instances and removeInsulin see one list; setInsulins swaps in the caller's
     * list object, and addInsulin appends to whichever list is current.
     */
    public static ArrayList<Data_TB_RecordMeds> insulinList = new ArrayList<>();
    /**
     * Static so removeInsulin can refresh it; it stays null until addInsulin or a non-empty
     * setInsulins runs, so removeInsulin requires one of those first.
     */
    private static InsulinAdapter adapter = null;

    private Activity activity;

    /**
     * Set from bindActivity's flag; when true, both panels show a message instead of opening an
     * editor.
     */
    private boolean editDisabled = false;

    private MessageDialog dialog;

    /**
     * Inflates nothing and never calls initViews, so every panel and list field stays null with
     * this constructor.
     */
    public AddInsulinLayout(Context context) {
        super(context);
        if (!isInEditMode()) {
            this.context = context;
        }
    }

    public AddInsulinLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with a null root, so the layout's root layout params are ignored and addView
        // gives it default ones.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_addinsulin,
                null);
        addView(view);
        // In the layout editor preview the layout is still added, but views, typefaces and
        // listeners are not set up.
        if (!isInEditMode()) {
            this.context = context;
            initViews(view);
        }
    }

    public AddInsulinLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!this.isInEditMode()) {
            this.context = context;
        }
    }

    private void initViews(View view) {
        insulinTitle = (TextView) view.findViewById(R.id.insulin_txt);
        addInsulinText = (TextView) view.findViewById(R.id.addinsulin_txt);
        addInsulinPanel = (RelativeLayout) view.findViewById(R.id.addinsulin_rel);
        insulinListView = (ListView) view.findViewById(R.id.insulin_list);
        editPanel = (RelativeLayout) view.findViewById(R.id.edit_rel);
        editButton = (TextView) view.findViewById(R.id.edit);

        insulinListView.setDividerHeight(0);

        // Starting state: only the prompt is visible until setInsulins or addInsulin supplies
        // entries.
        addInsulinPanel.setVisibility(VISIBLE);
        insulinListView.setVisibility(GONE);
        editPanel.setVisibility(GONE);

        insulinTitle.setTypeface(MyApplication.typefaceMedium);
        addInsulinText.setTypeface(MyApplication.typefaceMedium);
        editButton.setTypeface(MyApplication.typefaceLight);


        addInsulinPanel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The prompt's request is refused with a message when editing is disabled, before
                // any activity is started.
                if (editDisabled) {
                    showMessage(getResources().getString(
                            R.string.cannot_edit_prescription));
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(context, AddInsulinActivity.class);
                // Request code 102; the result comes back to the bound activity, not to this view.
                activity.startActivityForResult(intent, 102);
            }

        });

        editPanel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The event is sent before the editDisabled check, so blocked clicks are still
                // counted.
                tracker.send(new HitBuilders.EventBuilder().setCategory("click_event")
                        .setAction("Result_EditInsulin").build());

                if (editDisabled) {
                    showMessage(getResources().getString(
                            R.string.cannot_edit_prescription));
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(context, InsulinPrescriptionActivity.class);

                // The whole list, selected and unselected, goes in as a Serializable extra, since
                // ArrayList picks that putExtra overload; request code 103.
                intent.putExtra("meds", insulinList);
                activity.startActivityForResult(intent, 103);
            }

        });

    }

    /**
     * Matches on brand name and exact float equality of the dose, e.g. "X" with 4.0 matches an
     * entry holding 4.0f but not 4.05f; then the shared adapter is told to redraw.
     */
    public static void removeInsulin(String itemName, float itemDose) {
        for (int i = 0; i < insulinList.size(); i++) {
            if (insulinList.get(i).getBrandName().equals(itemName)
                    && insulinList.get(i).getNumber() == itemDose) {
                insulinList.remove(i);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the activity and the disabled flag, takes the tracker from the application object,
     * and returns the same activity it was given.
     */
    public Activity bindActivity(Activity activity, boolean IsFromPrescription) {
        this.activity = activity;
        this.editDisabled = IsFromPrescription;
        MyApplication application = (MyApplication) activity.getApplication();
        tracker = application.getTracker();
        return activity;
    }

    /**
     * Appends to the shared list and builds a new adapter on each call instead of notifying the
     * old one, then switches to the list view.
     */
    public void addInsulin(Data_TB_RecordMeds insulin) {
        addInsulinPanel.setVisibility(View.GONE);
        insulinListView.setVisibility(View.VISIBLE);
        editPanel.setVisibility(View.VISIBLE);
        insulinList.add(insulin);
        adapter = new InsulinAdapter(insulinList);
        insulinListView.setAdapter(adapter);
    }

    /**
     * A new dialog is built on the bound activity each time; the OK listener dismisses whatever
     * dialog the field holds at that moment.
     */
    public void showMessage(String message) {
        dialog = new MessageDialog(activity);
        dialog.setMessage(message);
        dialog.setButton(
                getResources().getString(R.string.OK),
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Assigns the caller's list itself, so later selection and dose changes alter that same list;
     * an empty list shows the prompt and keeps any earlier adapter.
     */
    public void setInsulins(ArrayList<Data_TB_RecordMeds> insulinList) {
        this.insulinList = insulinList;
        if (insulinList.size() == 0) {
            addInsulinPanel.setVisibility(View.VISIBLE);
            insulinListView.setVisibility(View.GONE);
            editPanel.setVisibility(View.GONE);
        } else {
            addInsulinPanel.setVisibility(View.GONE);
            insulinListView.setVisibility(View.VISIBLE);
            editPanel.setVisibility(View.VISIBLE);
            adapter = new InsulinAdapter(insulinList);
            insulinListView.setAdapter(adapter);
        }

    }

    /**
     * Keeps the list order and includes only entries with isSelect equal to 1; it returns an empty
     * list when none are selected.
     */
    public ArrayList<Data_TB_RecordMeds> getInsulinsMaps() {
        ArrayList<Data_TB_RecordMeds> map = new ArrayList<>();
        for (int i = 0; i < insulinList.size(); i++) {
            if (insulinList.get(i).getIsSelect() == 1) {
                map.add(insulinList.get(i));
            }
        }
        return map;
    }

    /**
     * Counts every entry, selected or not.
     */
    public int getInsulinsSize() {
        return insulinList.size();
    }

    /**
     * Builds a fresh row on every getView and appends that row's views to parallel lists. A
     * position can be drawn more than once, so each listener scans those lists and updates every
     * view whose tag equals its position.
     */
    class InsulinAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Data_TB_RecordMeds> insulins;
        private RelativeLayout clickableLayout;
        private RelativeLayout itemLayout;
        private TextView medNameText;
        private ImageView selectImage;
        private TextView medDoseText;
        private TextView mgText;
        private ImageView addButton;
        private ImageView removeButton;
        /**
         * The lists grow on every getView call and stay index-aligned, because each call appends
         * exactly one view to each of them.
         */
        private ArrayList<RelativeLayout> clickableLayouts = new ArrayList<RelativeLayout>();
        private ArrayList<ImageView> selectImages = new ArrayList<ImageView>();
        private ArrayList<ImageView> addButtons = new ArrayList<ImageView>();
        private ArrayList<ImageView> removeButtons = new ArrayList<ImageView>();
        private ArrayList<TextView> doseTexts = new ArrayList<TextView>();
        private ArrayList<RelativeLayout> itemLayouts = new ArrayList<RelativeLayout>();

        public InsulinAdapter(ArrayList<Data_TB_RecordMeds> insulins) {

            this.inflater = LayoutInflater.from(context);
            this.insulins = insulins;
        }

        @Override
        public int getCount() {
            return insulins.size();
        }

        @Override
        public Object getItem(int position) {
            return insulins.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // convertView is ignored, so each call inflates a new row.
            view = inflater.inflate(R.layout.item_insulin_selected, parent, false);
            itemLayout = (RelativeLayout) view.findViewById(R.id.item);
            medNameText = (TextView) view.findViewById(R.id.medname);
            selectImage = (ImageView) view.findViewById(R.id.select_img);
            medDoseText = (TextView) view.findViewById(R.id.meddose);
            mgText = (TextView) view.findViewById(R.id.mg);
            addButton = (ImageView) view.findViewById(R.id.insulin_add);
            removeButton = (ImageView) view.findViewById(R.id.insulin_remove);
            clickableLayout = (RelativeLayout) view
                    .findViewById(R.id.clickable_rel);


            // each view carries its row position so the listeners can find the row's views
            addButton.setTag(position);
            removeButton.setTag(position);
            selectImage.setTag(position);
            itemLayout.setTag(position);
            medDoseText.setTag(position);
            clickableLayout.setTag(position);

            clickableLayouts.add(clickableLayout);
            doseTexts.add(medDoseText);
            selectImages.add(selectImage);
            itemLayouts.add(itemLayout);
            addButtons.add(addButton);
            removeButtons.add(removeButton);

            medNameText.setText(insulins.get(position).getBrandName());
            // The dose is shown with Float's default text form, e.g. 4f becomes "4.0".
            medDoseText.setText(insulins.get(position).getNumber() + "");
            medNameText.setTypeface(MyApplication.typefaceLight);
            medDoseText.setTypeface(MyApplication.typefaceLight);
            mgText.setTypeface(MyApplication.typefaceLight);


            // An unselected row is white with the empty marker; INVISIBLE hides the plus and minus
            // buttons but keeps their space.
            if (insulins.get(position).getIsSelect() == 0) {
                itemLayout.setBackground(getResources().getDrawable(
                        R.drawable.shape_corner_white));
                selectImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.med_select0));
                addButton.setVisibility(INVISIBLE);
                removeButton.setVisibility(INVISIBLE);
            } else {
                itemLayout.setBackground(getResources().getDrawable(
                        R.drawable.shape_corner_blue));
                selectImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.med_select1));
                addButton.setVisibility(VISIBLE);
                removeButton.setVisibility(VISIBLE);
            }



            clickableLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Flips isSelect on the shared static list, which is the list both addInsulin
                    // and setInsulins built this adapter from.
                    if (insulinList.get(position).getIsSelect() == 0) {
                        insulinList.get(position).setIsSelect(1);

                        for (int i = 0; i < itemLayouts.size(); i++) {
                            if ((int) itemLayouts.get(i).getTag() == position) {
                                itemLayouts.get(i).setBackground(
                                        getResources().getDrawable(
                                                R.drawable.shape_corner_blue));
                            }
                        }
                        for (int i = 0; i < selectImages.size(); i++) {
                            if ((int) selectImages.get(i).getTag() == position) {
                                selectImages.get(i).setImageDrawable(
                                        getResources().getDrawable(
                                                R.drawable.med_select1));
                            }
                        }
                        // The bound is the selectImages size, which equals the addButtons size
                        // because getView appends to both together.
                        for (int i = 0; i < selectImages.size(); i++) {
                            if ((int) addButtons.get(i).getTag() == position) {
                                addButtons.get(i).setVisibility(View.VISIBLE);
                            }
                        }
                        for (int i = 0; i < selectImages.size(); i++) {
                            if ((int) removeButtons.get(i).getTag() == position) {
                                removeButtons.get(i).setVisibility(
                                        View.VISIBLE);
                            }
                        }
                    } else {
                        // Deselecting reverses the four visual changes and clears the flag that
                        // getInsulinsMaps reads.
                        insulinList.get(position).setIsSelect(0);
                        for (int i = 0; i < itemLayouts.size(); i++) {
                            if ((int) itemLayouts.get(i).getTag() == position) {
                                itemLayouts.get(i).setBackground(
                                        getResources().getDrawable(
                                                R.drawable.shape_corner_white));
                            }
                        }
                        for (int i = 0; i < selectImages.size(); i++) {
                            if ((int) selectImages.get(i).getTag() == position) {
                                selectImages.get(i).setImageDrawable(
                                        getResources().getDrawable(
                                                R.drawable.med_select0));
                            }
                        }
                        for (int i = 0; i < selectImages.size(); i++) {
                            if ((int) addButtons.get(i).getTag() == position) {
                                addButtons.get(i).setVisibility(View.INVISIBLE);
                            }
                        }
                        for (int i = 0; i < selectImages.size(); i++) {
                            if ((int) removeButtons.get(i).getTag() == position) {
                                removeButtons.get(i).setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                }
            });
            addButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // An empty text shows "1" without changing the entry. A value below 200 goes
                    // up by one and is stored, e.g. 199.5 becomes 200.5. A value of 200 or more is
                    // left as it is.
                    for (int i = 0; i < doseTexts.size(); i++) {
                        if ((int) doseTexts.get(i).getTag() == position) {
                            if (!doseTexts.get(i).getText().toString()
                                    .equals("")) {
                                if (Float.parseFloat(doseTexts.get(i).getText()
                                        .toString()) < 200) {
                                    float number = Float.parseFloat(doseTexts
                                            .get(i).getText().toString()) + 1;
                                    doseTexts.get(i).setText(number + "");
                                    // The sum is not rounded, so 2.5 shows as "3.5".
                                    insulinList.get(position).setNumber(number);
                                } else if (Float.parseFloat(doseTexts.get(i)
                                        .getText().toString()) > 200) {
                                } else {
                                }
                            } else {
                                doseTexts.get(i).setText("1");
                            }
                        }
                    }
                }
            });


            removeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps down only when the text is non-empty and above zero.
                    for (int i = 0; i < doseTexts.size(); i++) {
                        if ((int) doseTexts.get(i).getTag() == position) {
                            if (!doseTexts.get(i).getText().toString()
                                    .equals("")) {
                                if (Float.parseFloat(doseTexts.get(i).getText()
                                        .toString()) > 0) {
                                    float number = Float.parseFloat(doseTexts
                                            .get(i).getText().toString()) - 1;
                                    DecimalFormat decimalFormat = new DecimalFormat(
                                            "0.0", DecimalFormatSymbols.getInstance(Locale.US));
                                    String formatted = decimalFormat
                                            .format(number);
                                    // Results at or below zero clamp to 0.0, e.g. 0.5 minus 1
                                    // formats to "-0.5" and is replaced by "0.0"; 3.0 becomes
                                    // "2.0".
                                    if (Float.parseFloat(formatted) > 0) {
                                        doseTexts.get(i).setText(formatted);
                                        insulinList.get(position).setNumber(Float.parseFloat(formatted));
                                    } else {
                                        doseTexts.get(i).setText("0.0");
                                        insulinList.get(position).setNumber(0f);
                                    }
                                } else {
                                    // At 0.0 or below, the text is parsed but the result is
                                    // discarded, so neither the text nor the entry changes.
                                    Float.parseFloat(doseTexts.get(i).getText()
                                            .toString());
                                }
                            }
                        }
                    }
                }
            });

            // The new row is returned each time; its listeners capture the position it was built
            // for.
            return view;
        }

    }

}
