/*
 * A custom view on the result page that lists insulin records and lets the user select them and
 * adjust each dose. The host calls bindActivity to supply the activity, the read-only flag and the
 * analytics tracker, then fills the list with setInsulins or addInsulin. Until the list has items,
 * only the add prompt is shown. Selection and dose taps change the Data_TB_RecordMeds objects in
 * place, and getInsulinsMaps or getInsulinsMaps2 later pick out the selected or linked records.
 * Tapping add or edit opens AddInsulinActivity for a result on the bound activity.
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

public class ResultPageAddInsulinLayout extends RelativeLayout {

    private TextView insulinText = null;
    private TextView addInsulinText = null;
    private RelativeLayout addInsulinLayout = null;
    private RelativeLayout editLayout = null;
    private ListView insulinList = null;
    private TextView editText = null;
    /**
     * The adapter reads this list and the click handlers change its records. setInsulins replaces
     * it with the caller's own list object rather than a copy, so selection and dose changes show
     * up in the records the caller holds.
     */
    public ArrayList<Data_TB_RecordMeds> insulins = new ArrayList<Data_TB_RecordMeds>();
    private Context context = null;
    private Activity activity = null;
    private InsulinAdapter adapter = null;
    /**
     * When true, the add and edit taps only show the cannot-edit message instead of opening the
     * insulin page.
     */
    private boolean readOnly = false;
    private MessageDialog messageDialog = null;
    /**
     * Set only in bindActivity. The edit tap and the row and dose handlers send events through it,
     * so bindActivity must run before the user can tap.
     */
    private Tracker tracker;

    /**
     * Only this constructor inflates layout_addinsulin and wires the child views. In the layout
     * editor preview, isInEditMode is true, so the view is added but context and the child lookups
     * are left unset.
     */
    public ResultPageAddInsulinLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(
                R.layout.layout_addinsulin, null);
        this.addView(view);
        if (!this.isInEditMode()) {
            this.context = context;
            initViews(view);
        }
    }

    public ResultPageAddInsulinLayout(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
        if (!this.isInEditMode()) {
            this.context = context;
        }
    }

    public ResultPageAddInsulinLayout(Context context) {
        super(context);
        if (!this.isInEditMode()) {
            this.context = context;
        }
    }

    /**
     * Looks up the child views, starts in the empty state with only the add prompt visible, and
     * wires the add and edit taps.
     */
    private void initViews(View view) {
        insulinText = (TextView) view.findViewById(R.id.insulin_txt);
        addInsulinText = (TextView) view.findViewById(R.id.addinsulin_txt);
        addInsulinLayout = (RelativeLayout) view
                .findViewById(R.id.addinsulin_rel);
        insulinList = (ListView) view.findViewById(R.id.insulin_list);
        editLayout = (RelativeLayout) view.findViewById(R.id.edit_rel);
        editText = (TextView) view.findViewById(R.id.edit);

        editText.setText(getResources().getString(R.string.add_food));

        insulinList.setDividerHeight(0);

        addInsulinLayout.setVisibility(View.VISIBLE);
        insulinList.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);

        insulinText.setTypeface(MyApplication.typefaceMedium);
        addInsulinText.setTypeface(MyApplication.typefaceMedium);
        editText.setTypeface(MyApplication.typefaceLight);

        addInsulinLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(readOnly){
                    showMessage(getResources().getString(R.string.cannot_edit_prescription));
                }else{
                    Intent intent = new Intent();
                    intent.setClass(context, AddInsulinActivity.class);
                    intent.putExtra("isFromResultPage", true);
                    // Both taps start AddInsulinActivity on the bound activity, so the result
                    // comes back to that activity's onActivityResult with request code 102. The
                    // activity field stays null until bindActivity has been called.
                    activity.startActivityForResult(intent, 102);
                }
            }
        });

        editLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The edit tap is logged before the read-only check, so it is tracked even when
                // editing is refused.
                tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Result_EditInsulin").build());
                if(readOnly){
                    showMessage(getResources().getString(R.string.cannot_edit_prescription));
                }else{
                    Intent intent = new Intent();
                    intent.setClass(context, AddInsulinActivity.class);
                    intent.putExtra("isFromResultPage", true);
                    activity.startActivityForResult(intent, 102);
                }
            }
        });
    }

    /**
     * 获取activity
     */
    public Activity bindActivity(Activity activity, boolean readOnly) {
        // Stores the host activity, which starts AddInsulinActivity and owns the message dialog,
        // and the read-only flag. The tracker comes from the application object, so the activity's
        // application must be a MyApplication or the cast throws ClassCastException.
        this.activity = activity;
        this.readOnly = readOnly;
        MyApplication application = (MyApplication) activity.getApplication();
        tracker = application.getTracker();
        return this.activity;
    }

    /**
     * 添加胰岛素数据
     */
    public void addInsulin(Data_TB_RecordMeds meds) {
        // Appends one record and switches to the list state. A new adapter is built over the whole
        // list on every call, so every row is rebuilt: a third call shows three rows.
        addInsulinLayout.setVisibility(View.GONE);
        insulinList.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.VISIBLE);

        insulins.add(meds);

        adapter = new InsulinAdapter(insulins);
        insulinList.setAdapter(adapter);
    }

    /**
     * 显示提示框
     */
    public void showMessage(String message) {
        // A fresh dialog is made on each call. It is kept in the field so that the OK listener can
        // dismiss the instance it belongs to.
        messageDialog = new MessageDialog(activity);
        messageDialog.setMessage(message);
        messageDialog.setPositiveButton(getResources().getString(R.string.OK),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }
                });
        messageDialog.show();
    }

    /**
     * 填充数据
     */
    public void setInsulins(ArrayList<Data_TB_RecordMeds> medicines) {
        // Keeps the caller's list object itself, so later selection and dose changes affect the
        // caller's records.
        this.insulins = medicines;

        // An empty list restores the initial state with only the add prompt. Otherwise the list
        // and the edit row are shown and a new adapter is bound.
        if (insulins.size() == 0) {
            addInsulinLayout.setVisibility(View.VISIBLE);
            insulinList.setVisibility(View.GONE);
            editLayout.setVisibility(View.GONE);
        } else {
            addInsulinLayout.setVisibility(View.GONE);
            insulinList.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.VISIBLE);

            adapter = new InsulinAdapter(insulins);
            insulinList.setAdapter(adapter);
        }
    }

    /**
     * 获得有服务端关联或已选中的药品
     */
    public ArrayList<Data_TB_RecordMeds> getInsulinsMaps() {
        // Keeps records that are selected or that have a non-empty server-side mapping UUID. For
        // example, a record with isSelect 0 and a server UUID is still returned.
        // getServiceMedMapUUID must not return null, because equals is called on it.
        ArrayList<Data_TB_RecordMeds> list = new ArrayList<Data_TB_RecordMeds>();
        for (int i = 0; i < insulins.size(); i++) {
            if (!insulins.get(i).getServiceMedMapUUID().equals("")
                    || insulins.get(i).getIsSelect() == 1) {
                list.add(insulins.get(i));
            }
        }
        return list;
    }

    /**
     * 获得有客户端关联或已选中的药品
     */
    public ArrayList<Data_TB_RecordMeds> getInsulinsMaps2() {
        // Uses the same filter as getInsulinsMaps but tests the client-side mapping UUID. A record
        // that is unselected and linked only on the server side is therefore left out here.
        ArrayList<Data_TB_RecordMeds> list = new ArrayList<Data_TB_RecordMeds>();
        for (int i = 0; i < insulins.size(); i++) {
            if (!insulins.get(i).getClientMedMapUUID().equals("")
                    || insulins.get(i).getIsSelect() == 1) {
                list.add(insulins.get(i));
            }
        }
        return list;
    }

    /**
     * 胰岛素选择的adapter
     */
    class InsulinAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        private ArrayList<Data_TB_RecordMeds> medicines = null;

        private TextView medNameText = null;
        private TextView doseText = null;
        private TextView mgText = null;
        private ImageView selectImage = null;
        private ImageView addButton = null;
        private ImageView removeButton = null;
        private RelativeLayout itemLayout = null;
        private RelativeLayout clickableLayout = null;

        /**
         * Each view that getView hands out is appended to these lists and tagged with its row
         * position, so the lists grow with every getView call. The click handlers scan them for a
         * given tag to update every inflated copy of that row.
         */
        private ArrayList<RelativeLayout> clickableLayouts = new ArrayList<RelativeLayout>();
        private ArrayList<ImageView> selectImages = new ArrayList<ImageView>();
        private ArrayList<ImageView> addButtons = new ArrayList<ImageView>();
        private ArrayList<ImageView> removeButtons = new ArrayList<ImageView>();
        private ArrayList<RelativeLayout> itemLayouts = new ArrayList<RelativeLayout>();
        private ArrayList<TextView> doseTexts = new ArrayList<TextView>();

        /**
         * Holds the given list itself. The handlers index insulins with the same position, which
         * points at the same records while insulins is the list this adapter was built from.
         */
        public InsulinAdapter(ArrayList<Data_TB_RecordMeds> medicines) {
            super();
            this.medicines = medicines;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return medicines.size();
        }

        @Override
        public Object getItem(int position) {
            return medicines.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, so each tagged
            // view stays tied to one position.
            convertView = inflater.inflate(R.layout.item_insulin_selected,
                    parent, false);

            itemLayout = (RelativeLayout) convertView.findViewById(R.id.item);
            medNameText = (TextView) convertView.findViewById(R.id.medname);
            selectImage = (ImageView) convertView.findViewById(R.id.select_img);
            doseText = (TextView) convertView.findViewById(R.id.meddose);

            mgText = (TextView) convertView.findViewById(R.id.mg);
            addButton = (ImageView) convertView.findViewById(R.id.insulin_add);
            removeButton = (ImageView) convertView.findViewById(R.id.insulin_remove);
            clickableLayout = (RelativeLayout) convertView.findViewById(R.id.clickable_rel);

            // Tags hold the row position as an Integer. The handlers read it back through toString
            // and parseInt to match views to a record.
            addButton.setTag(position);
            removeButton.setTag(position);
            selectImage.setTag(position);
            itemLayout.setTag(position);
            doseText.setTag(position);
            clickableLayout.setTag(position);

            clickableLayouts.add(clickableLayout);
            doseTexts.add(doseText);
            selectImages.add(selectImage);
            itemLayouts.add(itemLayout);
            addButtons.add(addButton);
            removeButtons.add(removeButton);

            medNameText.setText(medicines.get(position).getBrandName());
            doseText.setText(medicines.get(position).getNumber() + "");

            medNameText.setTypeface(MyApplication.typefaceLight);
            doseText.setTypeface(MyApplication.typefaceLight);
            mgText.setTypeface(MyApplication.typefaceLight);

            // isSelect 0 draws a white, unselected row with the dose buttons invisible but still
            // taking space. Any other value draws the blue, selected row with the buttons visible.
            int visibility = View.VISIBLE;
            if (medicines.get(position).getIsSelect() == 0) {
                itemLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_white));
                selectImage.setImageDrawable(getResources().getDrawable(R.drawable.med_select0));
                visibility = View.INVISIBLE;
            } else {
                itemLayout.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
                selectImage.setImageDrawable(getResources().getDrawable(R.drawable.med_select1));
            }

            addButton.setVisibility(visibility);
            removeButton.setVisibility(visibility);

            clickableLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Result_InsulinName").build());
                    // Toggles isSelect on the record and repaints every tracked copy of this row.
                    // 0 becomes 1 with a blue background, the selected icon and visible dose
                    // buttons. Any other value becomes 0, which reverses all three.
                    if (insulins.get(position).getIsSelect() == 0) {
                        insulins.get(position).setIsSelect(1);
                        for (int i = 0; i < itemLayouts.size(); i++) {
                            if (Integer.parseInt(itemLayouts.get(i).getTag().toString()) == position) {
                                itemLayouts
                                        .get(i)
                                        .setBackground(
                                                getResources()
                                                        .getDrawable(
                                                                R.drawable.shape_corner_blue));
                            }
                        }
                        for (int i = 0; i < selectImages.size(); i++) {
                            if (Integer.parseInt(selectImages.get(i).getTag().toString()) == position) {
                                selectImages
                                        .get(i)
                                        .setImageDrawable(
                                                getResources()
                                                        .getDrawable(
                                                                R.drawable.med_select1));
                            }
                        }
                        // The add and remove loops are bounded by selectImages.size(). That size
                        // equals the size of the other lists because getView appends to all six
                        // together.
                        for (int i = 0; i < selectImages.size(); i++) {
                            if (Integer.parseInt(addButtons.get(i).getTag().toString()) == position) {
                                addButtons.get(i).setVisibility(View.VISIBLE);
                            }
                        }
                        for (int i = 0; i < selectImages.size(); i++) {
                            if (Integer.parseInt(removeButtons.get(i).getTag()
                                    .toString()) == position) {
                                removeButtons.get(i).setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        insulins.get(position).setIsSelect(0);
                        for (int i = 0; i < itemLayouts.size(); i++) {
                            if (Integer.parseInt(itemLayouts.get(i).getTag()
                                    .toString()) == position) {
                                itemLayouts
                                        .get(i)
                                        .setBackground(
                                                getResources()
                                                        .getDrawable(
                                                                R.drawable.shape_corner_white));
                            }
                        }
                        for (int i = 0; i < selectImages.size(); i++) {
                            if (Integer.parseInt(selectImages.get(i).getTag()
                                    .toString()) == position) {
                                selectImages
                                        .get(i)
                                        .setImageDrawable(
                                                getResources()
                                                        .getDrawable(
                                                                R.drawable.med_select0));
                            }
                        }
                        for (int i = 0; i < selectImages.size(); i++) {
                            if (Integer.parseInt(addButtons.get(i).getTag()
                                    .toString()) == position) {
                                addButtons.get(i).setVisibility(View.INVISIBLE);
                            }
                        }
                        for (int i = 0; i < selectImages.size(); i++) {
                            if (Integer.parseInt(removeButtons.get(i).getTag()
                                    .toString()) == position) {
                                removeButtons.get(i)
                                        .setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            });

            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds the dose text tagged with this row and raises it by one while it is
                    // below 200. For example, "5.0" becomes 6.0, is written back as "6.0" and is
                    // stored on the record. A value of 200 or more is left unchanged.
                    for (int i = 0; i < doseTexts.size(); i++) {
                        tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("ChangeInsulinDose").build());
                        if (Integer.parseInt(doseTexts.get(i).getTag()
                                .toString()) == position) {
                            if (!doseTexts.get(i).getText().toString()
                                    .equals("")) {
                                if (Float.parseFloat(doseTexts.get(i).getText()
                                        .toString()) < 200) {
                                    float number = Float.parseFloat(doseTexts
                                            .get(i).getText().toString()) + 1;
                                    doseTexts.get(i)
                                            .setText(
                                                    number + "");
                                    insulins.get(position).setNumber(number);
                                } else if (Float.parseFloat(doseTexts.get(i)
                                        .getText().toString()) == 200) {

                                } else if (Float.parseFloat(doseTexts.get(i)
                                        .getText().toString()) > 200) {

                                }
                            } else {
                                // An empty dose text is set to "1" in the view only; the record's
                                // number is not touched on this branch.
                                doseTexts.get(i).setText("1");
                            }
                        }
                    }
                }
            });

            removeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Lowers the matching row's dose by one while it is above zero, then rounds to
                    // one decimal place. A result at or below zero is clamped: "0.5" gives -0.5
                    // and ends as "0.0" with 0 stored, while "3.46" gives 2.46 and shows "2.5".
                    for (int i = 0; i < doseTexts.size(); i++) {
                        tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("ChangeInsulinDose").build());
                        if (Integer.parseInt(doseTexts.get(i).getTag()
                                .toString()) == position) {
                            if (!doseTexts.get(i).getText().toString()
                                    .equals("")) {
                                if (Float.parseFloat(doseTexts.get(i).getText()
                                        .toString()) > 0) {
                                    float number = Float.parseFloat(doseTexts
                                            .get(i).getText().toString()) - 1;
                                    // fixed '.' separator so the result can be parsed back
                                    DecimalFormat df = new DecimalFormat("0.0",
                                            new DecimalFormatSymbols(Locale.US));
                                    String numberFormat = df.format(number);

                                    // Parsing the formatted string rather than number keeps the
                                    // stored value equal to the one shown, for example 2.5 instead
                                    // of 2.46.
                                    if (Float.parseFloat(numberFormat) > 0) {
                                        doseTexts.get(i).setText(numberFormat);
                                        insulins.get(position).setNumber(
                                                Float.parseFloat(numberFormat));
                                    } else {
                                        doseTexts.get(i).setText("0.0");
                                        insulins.get(position).setNumber(0f);

                                    }
                                } else if ((Float.parseFloat(doseTexts.get(i)
                                        .getText().toString())) == 0) {

                                } else if (Float.parseFloat(doseTexts.get(i)
                                        .getText().toString()) < 0) {
                                }
                            }
                        }
                    }
                }
            });

            return convertView;
        }
    }
}
