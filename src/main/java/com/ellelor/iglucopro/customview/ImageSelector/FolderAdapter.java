/*
 * Binds each ImageFolder to a row inflated from item_imageselector_folder, showing the folder's
 * name, the size of its image list and, through Glide, the first image of that list as the cover.
 * A click passes the bound folder to the FolderSelectListener. The adapter keeps the caller's list
 * as given, so the caller must call a notify method after changing it.
 */
package com.ellelor.iglucopro.customview.ImageSelector;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ellelor.iglucopro.R;

import java.io.File;
import java.util.ArrayList;

/**
 * List of picture folders: the newest picture, the name and the count of each.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.Holder> {

    public interface FolderSelectListener {
        void onFolderSelect(ImageFolder folder);
    }

    private Context context;
    /**
     * The caller's list object itself, not a copy.
     */
    private ArrayList<ImageFolder> folders;
    private FolderSelectListener folderSelectListener;

    public FolderAdapter(Context context, ArrayList<ImageFolder> folders) {
        this.context = context;
        this.folders = folders;
    }

    public void setFolderSelectListener(FolderSelectListener folderSelectListener) {
        this.folderSelectListener = folderSelectListener;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_imageselector_folder, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // final so that the click listener refers to this row's folder.
        final ImageFolder folder = folders.get(position);
        holder.name.setText(folder.getName());
        holder.count.setText(String.valueOf(folder.getImages().size()));
        // A folder with no images gets no Glide load call.
        if (!folder.getImages().isEmpty()) {
            Glide.with(context).load(new File(folder.getImages().get(0).getPath())).into(holder.image);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so it may be set after rows are
                // bound; with no listener a click does nothing.
                if (folderSelectListener != null) {
                    folderSelectListener.onFolderSelect(folder);
                }
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        TextView count;

        Holder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.imageselector_folder_image);
            name = (TextView) itemView.findViewById(R.id.imageselector_folder_name);
            count = (TextView) itemView.findViewById(R.id.imageselector_folder_count);
        }
    }
}
