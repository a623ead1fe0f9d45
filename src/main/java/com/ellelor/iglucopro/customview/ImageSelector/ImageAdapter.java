/*
 * refresh swaps in the image list and decides whether a camera cell leads the grid; when it does,
 * every image moves one position later. Picks are held in selectImages, which getSelectImages
 * returns directly. Each accepted tap redraws all cells and reports the image, whether it was
 * checked and the new count to the ItemCheckListener. The camera cell only calls
 * ImageAdapterListener.onCameraClick.
 */
package com.ellelor.iglucopro.customview.ImageSelector;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ellelor.iglucopro.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of pictures to pick from, with an optional camera cell first. At most maxCount pictures
 * are picked; when single, a new pick replaces the old one instead of being refused.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.Holder> {

    public interface ItemCheckListener {
        void onItemCheck(Image image, boolean isCheck, int selectedCount);
    }

    public interface ImageAdapterListener {
        void onCameraClick();
    }

    private Context context;
    private int maxCount;
    private boolean single;
    private boolean useCamera;
    private ArrayList<Image> images = new ArrayList<>();
    /**
     * contains and remove rely on Image's identity equals, so a pick matches only the same Image
     * instance, not another one with the same path.
     */
    private ArrayList<Image> selectImages = new ArrayList<>();
    private ItemCheckListener itemCheckListener;
    private ImageAdapterListener imageAdapterListener;

    public ImageAdapter(Context context, int maxCount, boolean single) {
        this.context = context;
        this.maxCount = maxCount;
        this.single = single;
    }

    /**
     * The list is kept as given, not copied, and the selection is left as it is.
     */
    public void refresh(ArrayList<Image> images, boolean useCamera) {
        this.images = images;
        this.useCamera = useCamera;
        notifyDataSetChanged();
    }

    public ArrayList<Image> getSelectImages() {
        return selectImages;
    }

    public void setItemCheckListener(ItemCheckListener itemCheckListener) {
        this.itemCheckListener = itemCheckListener;
    }

    public void setImageAdapterListener(ImageAdapterListener imageAdapterListener) {
        this.imageAdapterListener = imageAdapterListener;
    }

    @Override
    public int getItemCount() {
        // Example: 10 images with the camera cell give 11 cells, with images.get(0) at position 1.
        return images.size() + (useCamera ? 1 : 0);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_imageselector_image, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        if (useCamera && position == 0) {
            // Holders are recycled, so the camera cell clears the picture and check mark an image
            // cell may have left behind.
            holder.check.setVisibility(View.GONE);
            holder.image.setImageDrawable(null);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageAdapterListener != null) {
                        imageAdapterListener.onCameraClick();
                    }
                }
            });
            return;
        }
        // Positions are shifted back by one when the camera cell is present.
        final Image image = images.get(useCamera ? position - 1 : position);
        Glide.with(context).load(new File(image.getPath())).into(holder.image);
        holder.check.setVisibility(View.VISIBLE);
        holder.check.setImageResource(selectImages.contains(image) ? R.drawable.med_select1 : R.drawable.med_select0);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with maxCount 1 and single: tapping B while A is picked clears A and
                // picks B, reported as a check with count 1. Without single the same tap returns
                // early, with no redraw and no callback.
                boolean isCheck = !selectImages.contains(image);
                if (!isCheck) {
                    selectImages.remove(image);
                } else if (selectImages.size() < maxCount) {
                    selectImages.add(image);
                } else if (single) {
                    selectImages.clear();
                    selectImages.add(image);
                } else {
                    return;
                }
                // All cells are redrawn because replacing a pick in single mode unchecks a
                // different cell.
                notifyDataSetChanged();
                if (itemCheckListener != null) {
                    itemCheckListener.onItemCheck(image, isCheck, selectImages.size());
                }
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView check;

        Holder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.imageselector_image);
            check = (ImageView) itemView.findViewById(R.id.imageselector_check);
        }
    }
}
