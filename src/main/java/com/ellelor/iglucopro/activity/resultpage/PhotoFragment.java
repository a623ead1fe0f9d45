/*
 * A picker screen that scans the device's images into folders, shows one folder at a time in a
 * grid, and returns the first selected image's path to the calling activity. onViewCreated binds
 * views and listeners, builds the grid, then starts the scan. The scan callback stores the folders
 * and, on the UI thread, fills the folder list and opens the first folder. Checking items enables
 * or disables the confirm button, and confirming puts the path in a "path" extra with RESULT_OK
 * and finishes the activity. The folder list and the bottom bar take turns on screen, driven by
 * folderListShown.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.customview.ImageSelector.FolderAdapter;
import com.ellelor.iglucopro.customview.ImageSelector.Image;
import com.ellelor.iglucopro.customview.ImageSelector.ImageAdapter;
import com.ellelor.iglucopro.customview.ImageSelector.ImageFolder;
import com.ellelor.iglucopro.customview.ImageSelector.ImageScanner;
import com.ellelor.iglucopro.customview.LoadingDialog;

import java.util.ArrayList;

public class PhotoFragment extends Fragment{
    //完成 按钮 文件夹名称 + 列表
    private RelativeLayout confirmButton;
    private TextView folderNameText;
    private RelativeLayout folderButton;
    private RelativeLayout bottomBar;
    private RecyclerView imageRecycler;
    private RecyclerView folderRecycler;
    private TextView saveText, cancelLabel, cancelButton;
    private ImageView arrowIcon;
    private View rootView;

    private ImageAdapter imageAdapter;
    private GridLayoutManager gridLayoutManager;

    private ArrayList<ImageFolder> folders;
    private ImageFolder currentFolder;
    /**
     * folderListShown tracks whether the folder list is open. hasFolders turns true only after a
     * scan has produced at least one folder, and until then the folder button does nothing.
     */
    private boolean folderListShown, hasFolders;
    private final boolean multiSelect = true;
    private final int maxCount = 1;
    private final boolean showCamera = false;
    private boolean loaded = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Closes the loading dialog shown by returnSelectedImage when the fragment is destroyed.
        super.onDestroy();
        LoadingDialog.dismiss();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        bindListeners();
        setupImageGrid();
        loadFolders();
        // Leaves folderListShown at its initial false, so the first folder-button press opens the
        // list.
        hideFolderList();
        // Confirm starts disabled, and the item-check listener enables it once the selection count
        // is nonzero.
        updateConfirmState(0);
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedImage();
            }
        });
        folderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasFolders) {
                    if (!folderListShown) {
                        showFolderList();
                    } else {
                        collapseFolderList();
                    }
                }
            }
        });
    }

    private void updateConfirmState(int count) {
        confirmButton.setEnabled(count != 0);
    }

    private void bindViews(View view) {
        imageRecycler = (RecyclerView) view.findViewById(R.id.rv_image);
        folderRecycler = (RecyclerView) view.findViewById(R.id.rv_folder);
        confirmButton = (RelativeLayout) view.findViewById(R.id.btn_confirm);
        folderNameText = (TextView) view.findViewById(R.id.tv_folder_name);
        folderButton = (RelativeLayout) view.findViewById(R.id.btn_folder);
        bottomBar = (RelativeLayout) view.findViewById(R.id.rl_bottom_bar);
        saveText = (TextView) view.findViewById(R.id.save);
        cancelLabel = (TextView) view.findViewById(R.id.cancel);
        arrowIcon = (ImageView) view.findViewById(R.id.arrow);
        // cancelLabel and cancelButton are both R.id.cancel, the same view: one gets the typeface
        // and the other the click handler.
        cancelButton = (TextView) view.findViewById(R.id.cancel);
        folderNameText.setTypeface(MyApplication.typefaceMedium);
        saveText.setTypeface(MyApplication.typefaceMedium);
        cancelLabel.setTypeface(MyApplication.typefaceMedium);
        arrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down));
    }

    /**
     * Ignores a null folder and calls made before the adapter exists. Reselecting the current
     * folder does nothing, and any other folder scrolls the grid to the top and reloads it with
     * that folder's images and camera flag.
     */
    private void selectFolder(ImageFolder folder) {
        if (folder == null || imageAdapter == null) {
            return;
        }
        if (!folder.equals(currentFolder)) {
            currentFolder = folder;
            folderNameText.setText(folder.getName());
            imageRecycler.scrollToPosition(0);
            imageAdapter.refresh(folder.getImages(), folder.isUseCamera());
        }
    }

    private void setupImageGrid() {
        int spanCount;
        // 3 columns in portrait, 5 otherwise.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 3;
            gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        } else {
            spanCount = 5;
            gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        }
        imageRecycler.setLayoutManager(gridLayoutManager);
        imageAdapter = new ImageAdapter(getActivity(), 1, true);
        imageRecycler.setAdapter(imageAdapter);
        ((SimpleItemAnimator) imageRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        // onViewCreated starts the scan after this call, so folders is filled here only if an
        // earlier scan already stored them.
        if (folders != null && !folders.isEmpty()) {
            selectFolder(folders.get(0));
        }
        imageAdapter.setItemCheckListener(new ImageAdapter.ItemCheckListener() {
            @Override
            public void onItemCheck(Image image, boolean isCheck, int selectedCount) {
                updateConfirmState(selectedCount);
            }
        });
        imageAdapter.setImageAdapterListener(new ImageAdapter.ImageAdapterListener() {
            @Override
            public void onCameraClick() {}
        });
    }

    /**
     * Runs only with a non-empty folder list. Choosing a folder opens it and closes the list.
     */
    private void setupFolderList() {
        if (folders == null || folders.isEmpty()) {
            return;
        }
        hasFolders = true;
        folderRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        FolderAdapter adapter = new FolderAdapter(getActivity(), folders);
        adapter.setFolderSelectListener(new FolderAdapter.FolderSelectListener() {
            @Override
            public void onFolderSelect(ImageFolder f) {
                selectFolder(f);
                collapseFolderList();
            }
        });
        folderRecycler.setAdapter(adapter);
    }

    private void hideFolderList() {
        folderRecycler.setVisibility(View.GONE);
    }

    /**
     * The open folder list takes the bottom bar's place and the arrow points up, and
     * collapseFolderList reverses both. The flag guard makes repeated calls do nothing.
     */
    private void showFolderList() {
        if (!folderListShown) {
            folderListShown = true;
            folderRecycler.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
            arrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up));
        }
    }

    private void collapseFolderList() {
        if (folderListShown) {
            folderListShown = false;
            folderRecycler.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
            arrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down));
        }
    }

    /**
     * Only the first selected path is returned, and get(0) needs at least one selection, which the
     * confirm button's enabled state tracks. The loading dialog stays up until onDestroy dismisses
     * it.
     */
    private void returnSelectedImage() {
        if (imageAdapter == null) {
            return;
        }
        LoadingDialog.show(getActivity(), "", false);
        final ArrayList<Image> selectedImages = imageAdapter.getSelectImages();
        ArrayList<String> selectedImagePaths = new ArrayList<>();
        for (Image image : selectedImages) {
            selectedImagePaths.add(image.getPath());
        }
        Intent data = new Intent();
        data.putExtra("path", selectedImagePaths.get(0));
        getActivity().setResult(getActivity().RESULT_OK, data);
        getActivity().finish();
    }

    private void loadFolders() {
        // folders is stored before the activity check, so the scan result is kept even when the
        // picker has closed. runOnUiThread runs the view work at once when already on the UI
        // thread and queues it otherwise.
        ImageScanner.scan(getActivity(), new ImageScanner.ImageScanCallback() {
            @Override
            public void onScanned(ArrayList<ImageFolder> imageFolders) {
                PhotoFragment.this.folders = imageFolders;
                // The user may have left the picker before the scan ended.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (PhotoFragment.this.folders != null && !PhotoFragment.this.folders.isEmpty()) {
                            setupFolderList();
                            // The first folder's camera flag is cleared before it is selected, so
                            // the grid refresh receives false.
                            folders.get(0).setUseCamera(false);
                            selectFolder(folders.get(0));
                        }
                    }
                });
            }
        });
    }
}
