/*
 * Fills a horizontal scroll view with one row whose first child is an add button wired to the
 * caller's listener, followed by a square thumbnail for each media item. init must run before
 * addPhotoView, because it creates the row, sets the item size, and keeps the message the
 * thumbnails' dialog shows. A tap on a thumbnail opens a yes/no dialog whose answer is written
 * straight to that item's sensitive flag.
 */
package com.pelrano.views;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.pelrano.R;
import com.pelrano.models.MediaItem;
import com.pelrano.utils.Imager;

import java.util.ArrayList;

/**
 * A report's attachments in a scrolling row: an add button, then a thumbnail per media item.
 * Tapping a thumbnail asks the sensitive-content question again and stores the answer on the item.
 */
public class MediaPreviewLayout extends FadingHorizontalScrollView {

    /**
     * Created in init; addPhotoView appends to it, so it must exist first.
     */
    private LinearLayout itemsRow;
    private int itemSize;
    private String sensitiveContentMsg;

    public MediaPreviewLayout(Context context) {
        super(context);
    }

    public MediaPreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaPreviewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds the row with the add button and the thumbnails of the items already in the list.
     */
    public void init(ArrayList<MediaItem> items, View.OnClickListener addMediaClickListener, String sensitiveContentMsg) {
        this.sensitiveContentMsg = sensitiveContentMsg;
        // 72dp converted to pixels, for example 216 px at a density of 3; used as both the width
        // and the height of every item.
        itemSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());
        // Removing the previous row lets a repeated init rebuild the row instead of adding a
        // second one.
        removeAllViews();
        itemsRow = new LinearLayout(getContext());
        addView(itemsRow);

        ImageView addBtn = newItemView();
        addBtn.setScaleType(ImageView.ScaleType.CENTER);
        addBtn.setImageResource(android.R.drawable.ic_input_add);
        addBtn.setOnClickListener(addMediaClickListener);
        itemsRow.addView(addBtn);

        for (MediaItem item : items) {
            addPhotoView(getContext(), item);
        }
    }

    /**
     * Appends a thumbnail of the item's image, or a frame of its video.
     */
    public void addPhotoView(Context context, final MediaItem item) {
        ImageView imageView = newItemView();
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                askSensitive(item);
            }
        });
        itemsRow.addView(imageView);
        // The item's path may be a local file or a URL; loadImageFromFile decides which.
        Imager.loadImageFromFile(context, item.getPath(), imageView);
    }

    private ImageView newItemView() {
        ImageView view = new ImageView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize, itemSize);
        // The gap after each item is a ninth of its size in integer pixels, for example 24 px for
        // a 216 px item.
        params.setMarginEnd(itemSize / 9);
        view.setLayoutParams(params);
        view.setBackgroundColor(getResources().getColor(R.color.delimiter_gray));
        return view;
    }

    /**
     * Only a button press changes the flag; closing the dialog any other way leaves the item as it
     * was.
     */
    private void askSensitive(final MediaItem item) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom)
                .setMessage(sensitiveContentMsg)
                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        item.setSensitive(true);
                    }
                })
                .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        item.setSensitive(false);
                    }
                })
                .show();
    }
}
