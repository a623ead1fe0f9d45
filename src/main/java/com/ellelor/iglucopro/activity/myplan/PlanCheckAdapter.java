/*
 * Shows a fixed grid of 7 rows by 8 cells, where tapping a cell toggles whether its plan entry is
 * marked as planned. The caller's list of row lists is kept by reference. getView reads row
 * position, entries 0 to 7, to set each cell's image. It then attaches click listeners that flip
 * the entry's isPlaned flag between 1 and 0 and swap the image to match. Per-position arrays hold
 * the last views built for each row, so the listeners reach them by position. Edits land directly
 * in the caller's objects, so the caller reads the changed flags back from the same list.
 */
package com.ellelor.iglucopro.activity.myplan;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.datebase.Data_TB_MyPlan_Eidt;

import java.util.ArrayList;
import java.util.List;

public class PlanCheckAdapter extends BaseAdapter {
    private Context context;
    /**
     * Holds the caller's list itself, not a copy, so the toggles below change objects the caller
     * also sees.
     */
    private List<ArrayList<Data_TB_MyPlan_Eidt>> data = new ArrayList<>();
    /**
     * Eight arrays, one per column, each with a slot per row. Slot position holds the layout of
     * that row from the latest getView call for it.
     */
    private RelativeLayout[] itemLayouts1, itemLayouts2, itemLayouts3, itemLayouts4, itemLayouts5, itemLayouts6, itemLayouts7, itemLayouts8;
    /**
     * Same layout as the layout arrays. The click listeners read from and update these images by
     * position.
     */
    private ImageView[] itemImages1, itemImages2, itemImages3, itemImages4, itemImages5, itemImages6, itemImages7, itemImages8;
    /**
     * Scratch fields that are overwritten on every getView call. They refer to the current row
     * only while that call runs, which is why the listeners go through the arrays instead.
     */
    private RelativeLayout itemLayout1, itemLayout2, itemLayout3, itemLayout4, itemLayout5, itemLayout6, itemLayout7, itemLayout8;
    private ImageView itemImage1, itemImage2, itemImage3, itemImage4, itemImage5, itemImage6, itemImage7, itemImage8;
    private LayoutInflater inflater;

    /**
     * Precondition: data needs at least 7 lists, each with at least 8 entries. getCount is fixed
     * at 7 and getView reads indexes 0 to 7, so shorter input throws IndexOutOfBoundsException
     * when a row is drawn.
     */
    public PlanCheckAdapter(Activity activity, List<ArrayList<Data_TB_MyPlan_Eidt>> data) {
        this.context = activity;
        inflater = activity.getLayoutInflater();
        this.data = data;
        itemLayouts1 = new RelativeLayout[7];
        itemLayouts2 = new RelativeLayout[7];
        itemLayouts3 = new RelativeLayout[7];
        itemLayouts4 = new RelativeLayout[7];
        itemLayouts5 = new RelativeLayout[7];
        itemLayouts6 = new RelativeLayout[7];
        itemLayouts7 = new RelativeLayout[7];
        itemLayouts8 = new RelativeLayout[7];
        itemImages1 = new ImageView[7];
        itemImages2 = new ImageView[7];
        itemImages3 = new ImageView[7];
        itemImages4 = new ImageView[7];
        itemImages5 = new ImageView[7];
        itemImages6 = new ImageView[7];
        itemImages7 = new ImageView[7];
        itemImages8 = new ImageView[7];

    }

    @Override
    public int getCount() {
        // Fixed at 7 rather than data.size(), matching the arrays of length 7. Any position of 7
        // or more would run past them.
        return 7;
    }

    @Override
    public Object getItem(int position) {
        // No per-row object or id is exposed; state is read back from the list passed to the
        // constructor.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and any recycled convertView is ignored. So no cell
        // image from another row carries over; the images are rebuilt from the data below.
        convertView = inflater.inflate(R.layout.item_myplan_gray, null);
        itemLayout1 = (RelativeLayout) convertView.findViewById(R.id.rel_1);
        itemLayout2 = (RelativeLayout) convertView.findViewById(R.id.rel_2);
        itemLayout3 = (RelativeLayout) convertView.findViewById(R.id.rel_3);
        itemLayout4 = (RelativeLayout) convertView.findViewById(R.id.rel_4);
        itemLayout5 = (RelativeLayout) convertView.findViewById(R.id.rel_5);
        itemLayout6 = (RelativeLayout) convertView.findViewById(R.id.rel_6);
        itemLayout7 = (RelativeLayout) convertView.findViewById(R.id.rel_7);
        itemLayout8 = (RelativeLayout) convertView.findViewById(R.id.rel_8);
        itemImage1 = (ImageView) convertView.findViewById(R.id.image_1);
        itemImage2 = (ImageView) convertView.findViewById(R.id.image_2);
        itemImage3 = (ImageView) convertView.findViewById(R.id.image_3);
        itemImage4 = (ImageView) convertView.findViewById(R.id.image_4);
        itemImage5 = (ImageView) convertView.findViewById(R.id.image_5);
        itemImage6 = (ImageView) convertView.findViewById(R.id.image_6);
        itemImage7 = (ImageView) convertView.findViewById(R.id.image_7);
        itemImage8 = (ImageView) convertView.findViewById(R.id.image_8);

        // Stores this row's views at its position so the listeners below, which capture the final
        // position, reach the same row when tapped.
        itemLayouts1[position] = itemLayout1;
        itemLayouts2[position] = itemLayout2;
        itemLayouts3[position] = itemLayout3;
        itemLayouts4[position] = itemLayout4;
        itemLayouts5[position] = itemLayout5;
        itemLayouts6[position] = itemLayout6;
        itemLayouts7[position] = itemLayout7;
        itemLayouts8[position] = itemLayout8;

        itemImages1[position] = itemImage1;
        itemImages2[position] = itemImage2;
        itemImages3[position] = itemImage3;
        itemImages4[position] = itemImage4;
        itemImages5[position] = itemImage5;
        itemImages6[position] = itemImage6;
        itemImages7[position] = itemImage7;
        itemImages8[position] = itemImage8;

        // Initial image for each cell: isPlaned() is an int flag. A value of 1 shows
        // carry_out_plan, and any other value clears the image by passing resource 0. Cell k reads
        // entry k-1 of the row.
        if (data.get(position).get(0).isPlaned() == 1) {
            itemImages1[position].setImageResource(R.drawable.carry_out_plan);
        } else {
            itemImages1[position].setImageResource(0);
        }
        if (data.get(position).get(1).isPlaned() == 1) {
            itemImages2[position].setImageResource(R.drawable.carry_out_plan);
        } else {
            itemImages2[position].setImageResource(0);
        }
        if (data.get(position).get(2).isPlaned() == 1) {
            itemImages3[position].setImageResource(R.drawable.carry_out_plan);
        } else {
            itemImages3[position].setImageResource(0);
        }
        if (data.get(position).get(3).isPlaned() == 1) {
            itemImages4[position].setImageResource(R.drawable.carry_out_plan);
        } else {
            itemImages4[position].setImageResource(0);
        }
        if (data.get(position).get(4).isPlaned() == 1) {
            itemImages5[position].setImageResource(R.drawable.carry_out_plan);
        } else {
            itemImages5[position].setImageResource(0);
        }
        if (data.get(position).get(5).isPlaned() == 1) {
            itemImages6[position].setImageResource(R.drawable.carry_out_plan);
        } else {
            itemImages6[position].setImageResource(0);
        }
        if (data.get(position).get(6).isPlaned() == 1) {
            itemImages7[position].setImageResource(R.drawable.carry_out_plan);
        } else {
            itemImages7[position].setImageResource(0);
        }
        if (data.get(position).get(7).isPlaned() == 1) {
            itemImages8[position].setImageResource(R.drawable.carry_out_plan);
        } else {
            itemImages8[position].setImageResource(0);
        }


        // Each listener toggles its own entry. With position 2 and entry 0 at 1, a tap sets it to
        // 0 and clears image_1 of row 2. A second tap sets it back to 1 and shows carry_out_plan.
        // The data changes alongside the image, so the next getView draws the same state.
        itemLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("hss1", "position = " + position + " tag = " + data.get(position).get(0).isPlaned());
                if (data.get(position).get(0).isPlaned() == 1) {
                    data.get(position).get(0).setPlaned(0);
                    itemImages1[position].setImageResource(0);
                } else {
                    data.get(position).get(0).setPlaned(1);
                    itemImages1[position].setImageResource(R.drawable.carry_out_plan);
                }
            }
        });
        itemLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("hss2", "position = " + position + " tag = " + data.get(position).get(1).isPlaned());
                if (data.get(position).get(1).isPlaned() == 1) {
                    data.get(position).get(1).setPlaned(0);
                    itemImages2[position].setImageResource(0);
                } else {
                    data.get(position).get(1).setPlaned(1);
                    itemImages2[position].setImageResource(R.drawable.carry_out_plan);
                }
            }
        });
        itemLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("hss3", "position = " + position + " tag = " + data.get(position).get(2).isPlaned());
                if (data.get(position).get(2).isPlaned() == 1) {
                    data.get(position).get(2).setPlaned(0);
                    itemImages3[position].setImageResource(0);
                } else {
                    data.get(position).get(2).setPlaned(1);
                    itemImages3[position].setImageResource(R.drawable.carry_out_plan);
                }
            }
        });
        itemLayout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.get(position).get(3).isPlaned() == 1) {
                    data.get(position).get(3).setPlaned(0);
                    itemImages4[position].setImageResource(0);
                } else {
                    data.get(position).get(3).setPlaned(1);
                    itemImages4[position].setImageResource(R.drawable.carry_out_plan);
                }
            }
        });
        itemLayout5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.get(position).get(4).isPlaned() == 1) {
                    data.get(position).get(4).setPlaned(0);
                    itemImages5[position].setImageResource(0);
                } else {
                    data.get(position).get(4).setPlaned(1);
                    itemImages5[position].setImageResource(R.drawable.carry_out_plan);
                }
            }
        });
        itemLayout6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.get(position).get(5).isPlaned() == 1) {
                    data.get(position).get(5).setPlaned(0);
                    itemImages6[position].setImageResource(0);
                } else {
                    data.get(position).get(5).setPlaned(1);
                    itemImages6[position].setImageResource(R.drawable.carry_out_plan);
                }
            }
        });
        itemLayout7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.get(position).get(6).isPlaned() == 1) {
                    data.get(position).get(6).setPlaned(0);
                    itemImages7[position].setImageResource(0);
                } else {
                    data.get(position).get(6).setPlaned(1);
                    itemImages7[position].setImageResource(R.drawable.carry_out_plan);
                }
            }
        });
        // The eighth cell uses entry 7, the highest index read here, so every row list needs at
        // least 8 entries.
        itemLayout8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.get(position).get(7).isPlaned() == 1) {
                    data.get(position).get(7).setPlaned(0);
                    itemImages8[position].setImageResource(0);
                } else {
                    data.get(position).get(7).setPlaned(1);
                    itemImages8[position].setImageResource(R.drawable.carry_out_plan);
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Rows report as disabled, so the list itself does not select or click them. Taps still
        // reach the cell layouts through their own listeners.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

}
