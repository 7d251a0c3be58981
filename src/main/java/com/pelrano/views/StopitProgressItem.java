package com.pelrano.views;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrano.R;

/**
 * One upload's row: the file name, the share uploaded as a bar and as a percentage.
 */
public class StopitProgressItem extends LinearLayout {

    private String fileName;
    private final TextView nameTxt;
    private final TextView percentTxt;
    private final ProgressBar progressBar;

    public StopitProgressItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.item_upload_progress, this);
        nameTxt = findViewById(R.id.progress_item_name);
        percentTxt = findViewById(R.id.progress_item_percent);
        progressBar = findViewById(R.id.progress_item_bar);
        // Shows 0% until the first update.
        setProgress(0, 0);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        nameTxt.setText(fileName);
    }

    public boolean isEqual(String fileName) {
        // Null-safe, so two null names count as equal.
        return TextUtils.equals(this.fileName, fileName);
    }

    /**
     * Shows bytesDone of bytesTotal as a whole percentage; an unknown total shows 0.
     */
    public void setProgress(long bytesDone, long bytesTotal) {
        // Multiplied before dividing so small shares aren't lost. 1536 of 4096 bytes gives 153600
        // / 4096 = 37, truncated, not rounded.
        int percent = bytesTotal > 0 ? (int) (bytesDone * 100 / bytesTotal) : 0;
        progressBar.setProgress(percent);
        percentTxt.setText(percent + "%");
    }
}
