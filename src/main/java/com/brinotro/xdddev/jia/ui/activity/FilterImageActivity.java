/*
 * Lets the user try six colour filters and quarter turns on each picture, previewing them on a
 * scaled-down copy and writing full-size files only when finished. onCreate collects the pictures
 * into mEntries: in list mode they are parsed from JSON strings, otherwise a single picture is
 * built from a path or from a content Uri copied to a file. showEntry redraws the current picture
 * whenever mPosition or the picture's filterIndex or rotation changes. Edits stay on each
 * ImageEntry until done() renders every changed picture in a background task and sets its
 * actualPath. returnEntries then hands the entries back; cancel returns only the image source.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.entity.ImageEntry;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.system.ImageManager;
import com.brinotro.xdddev.jia.task.AbstractTask;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.BaseActivity;
import com.brinotro.xdddev.jia.util.ImageUtil;
import com.brinotro.xdddev.jia.util.FileUtil;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Applies a colour filter (and a turn) to one picture ("image_path" or "uri") or to a list of
 * ImageEntry JSON strings ("com.brinotro.xdd.filter_image_list", starting at
 * "com.brinotro.xdddev.jia.Int"). One picture comes back as ImageEntry JSON in
 * "com.brinotro.xdddev.jia.String", a list as the edited list (pictures may have been removed).
 * Cancelling returns "image_source".
 */
public class FilterImageActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private static final String EXTRA_FILTER_LIST = "com.brinotro.xdd.filter_image_list";

    /**
     * Button labels in filter order. A label's position here is the filterIndex stored on an entry
     * and read by filterMatrix, so reordering this array changes what a saved index means.
     */
    private static final int[] FILTER_NAMES = { R.string.filter_name_original, R.string.filter_name_gray, R.string.filter_name_old, R.string.filter_name_warm, R.string.filter_name_cool, R.string.filter_name_vivid };

    /**
     * Longest side in pixels of the bitmap decoded for the preview. The written file is decoded at
     * the larger OUTPUT_SIZE, so the preview only approximates the saved picture.
     */
    private static final int PREVIEW_SIZE = 1080;
    private static final int OUTPUT_SIZE = 1600;

    /**
     * The pictures being edited. Each one carries its own filterIndex and rotation, so moving
     * between pictures keeps every picture's choices.
     */
    private final List<ImageEntry> mEntries = new ArrayList<ImageEntry>();
    /**
     * True when started with the list extra. It decides which result extra is written and whether
     * delete is offered.
     */
    private boolean mListMode;
    /**
     * Index into mEntries of the picture on screen. It is held within 0..size-1 after onCreate and
     * after each delete.
     */
    private int mPosition;
    /**
     * Read from "image_source" with a default of -1 and echoed unchanged in both the done result
     * and the cancel result.
     */
    private int mImageSource;
    // The caller asks for the app's mark on the saved pictures.
    private boolean mWatermark;

    private ImageView mPreview;
    private TextView mPositionText;
    /**
     * Decoded preview of the current picture together with the path it came from. Rotating or
     * changing the filter re-renders from this bitmap; the file is decoded again only when the
     * shown entry's originalPath differs.
     */
    private Bitmap mPreviewSource;
    private String mPreviewSourcePath;
    private final List<Button> mFilterButtons = new ArrayList<Button>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_image);
        // Stops here when the base class reports that the views could not be set up, since every
        // later step looks views up.
        if (mInitViewFail) {
            return;
        }
        Intent intent = getIntent();
        mImageSource = intent.getIntExtra("image_source", -1);
        mWatermark = intent.getBooleanExtra("shuiyin", false);

        ArrayList<String> list = intent.getStringArrayListExtra(EXTRA_FILTER_LIST);
        if (list != null) {
            mListMode = true;
            // Null parse results are skipped, so a string that cannot be parsed drops that picture
            // and shifts the index of every later one.
            for (ImageEntry ie : ImageEntry.parseFilterStringList(list)) {
                if (ie != null) {
                    mEntries.add(ie);
                }
            }
            // The starting picture; a value outside the list is reset to 0 below.
            mPosition = intent.getIntExtra("com.brinotro.xdddev.jia.Int", 0);
        } else {
            String path = intent.getStringExtra("image_path");
            if (path == null) {
                Uri uri = intent.getParcelableExtra("uri");
                if (uri != null) {
                    // A content Uri is copied into a timestamped file in the temp directory so the
                    // rest of the code works on a file path. If the copy yields null, the picture
                    // counts as not loaded.
                    path = FileUtil.copyFromUri(getContentResolver(), uri,
                            new File(ImageManager.getTempDirectory(), "IMG_" + System.currentTimeMillis() + ".jpg"));
                }
            }
            if (path != null) {
                ImageEntry ie = new ImageEntry();
                ie.id = ImageEntry.ID_INVALID;
                // Both paths start out equal; only done() points actualPath at an edited copy.
                ie.originalPath = ie.actualPath = path;
                ie.timeStamp = System.currentTimeMillis();
                mEntries.add(ie);
            }
        }
        // Any source can leave the list empty: an empty list, missing extras or a failed copy. In
        // each case the user is told and the screen closes with a cancel result.
        if (mEntries.isEmpty()) {
            Toast.makeText(this, R.string.cannot_loading_picture, Toast.LENGTH_LONG).show();
            cancel();
            return;
        }
        // For example, a list of 3 with a starting index of 5 opens at the first picture.
        if (mPosition < 0 || mPosition >= mEntries.size()) {
            mPosition = 0;
        }

        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.filter_image_title);
        titleBar.setTitleActionBarListener(this);
        titleBar.setTitleActionBar(1, getString(R.string.common_cancel), 0, getString(R.string.filter_title), getString(R.string.common_done));

        mPreview = (ImageView) findViewById(R.id.filter_image_preview);
        mPositionText = (TextView) findViewById(R.id.filter_image_position);
        // initButtons must run before showEntry, because showEntry reads mFilterButtons to mark
        // the selected filter.
        initButtons();
        showEntry();
    }

    private void initButtons() {
        findViewById(R.id.filter_image_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPosition > 0) {
                    mPosition--;
                    showEntry();
                }
            }
        });
        findViewById(R.id.filter_image_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPosition < mEntries.size() - 1) {
                    mPosition++;
                    showEntry();
                }
            }
        });
        findViewById(R.id.filter_image_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageEntry ie = mEntries.get(mPosition);
                // Each tap adds a quarter turn clockwise, and the modulo keeps the value at 0, 90,
                // 180 or 270. For example, 270 + 90 becomes 0.
                ie.rotation = (ie.rotation + 90) % 360;
                showEntry();
            }
        });
        View delete = findViewById(R.id.filter_image_delete);
        // Only a list can lose pictures; a single picture is dropped by cancelling.
        delete.setVisibility(mListMode ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting the only remaining picture goes straight to done(), which hands back an
                // empty list instead of cancelling.
                mEntries.remove(mPosition);
                if (mEntries.isEmpty()) {
                    done();
                    return;
                }
                // Deleting the last item moves the position back one. For example, deleting item 3
                // of 3 leaves position 2, which is clamped to 1.
                if (mPosition >= mEntries.size()) {
                    mPosition = mEntries.size() - 1;
                }
                showEntry();
            }
        });

        LinearLayout filters = (LinearLayout) findViewById(R.id.filter_image_filters);
        for (int i = 0; i < FILTER_NAMES.length; i++) {
            // Copied into a final local so each listener keeps its own filter index.
            final int index = i;
            Button button = new Button(this);
            button.setText(FILTER_NAMES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only records the choice on the current entry; nothing is written to a file
                    // until done().
                    mEntries.get(mPosition).filterIndex = index;
                    showEntry();
                }
            });
            filters.addView(button);
            mFilterButtons.add(button);
        }
    }

    private void showEntry() {
        ImageEntry ie = mEntries.get(mPosition);
        // The arrows and counter are hidden when there is a single picture. INVISIBLE, unlike
        // GONE, keeps their space in the layout.
        boolean several = mEntries.size() > 1;
        findViewById(R.id.filter_image_prev).setVisibility(several ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.filter_image_next).setVisibility(several ? View.VISIBLE : View.INVISIBLE);
        // For example, position 1 of 4 shows "2/4".
        mPositionText.setText(several ? (mPosition + 1) + "/" + mEntries.size() : "");
        for (int i = 0; i < mFilterButtons.size(); i++) {
            mFilterButtons.get(i).setSelected(i == ie.filterIndex);
            mFilterButtons.get(i).setTextColor(i == ie.filterIndex ? getResources().getColor(R.color.common_theme_color)
                    : getResources().getColor(R.color.black));
        }
        if (mPreviewSource == null || !ie.originalPath.equals(mPreviewSourcePath)) {
            mPreviewSource = ImageUtil.getLargeBitmap(ie.originalPath, PREVIEW_SIZE, ImageUtil.ImageSizeType.MAX_SIZE);
            mPreviewSourcePath = ie.originalPath;
        }
        // A decode failure clears the preview and shows a toast, but the entry stays in the list.
        if (mPreviewSource == null) {
            mPreview.setImageBitmap(null);
            activityToast.show(R.string.cannot_loading_picture, Toast.LENGTH_SHORT);
        } else {
            // The preview is always rendered without the mark; the mark appears only in written
            // files.
            mPreview.setImageBitmap(render(mPreviewSource, ie.filterIndex, ie.rotation, false));
        }
    }

    /**
     * Builds the colour transform for a filterIndex; 0 and any unknown index give the identity
     * matrix. Index 1 removes saturation. Index 2 also scales the channels (red 1, green 0.95,
     * blue 0.82) for a brown tint. Index 3 raises red and lowers blue, index 4 does the reverse,
     * and index 5 raises saturation to 1.6.
     */
    private static ColorMatrix filterMatrix(int index) {
        ColorMatrix cm = new ColorMatrix();
        switch (index) {
            case 1:
                cm.setSaturation(0);
                break;
            case 2:
                cm.setSaturation(0);
                ColorMatrix sepia = new ColorMatrix();
                sepia.setScale(1f, 0.95f, 0.82f, 1f);
                // postConcat applies the channel scale after the grey conversion, so the tint
                // colours the grey values.
                cm.postConcat(sepia);
                break;
            case 3:
                cm.setScale(1.1f, 1f, 0.85f, 1f);
                break;
            case 4:
                cm.setScale(0.88f, 1f, 1.12f, 1f);
                break;
            case 5:
                cm.setSaturation(1.6f);
                break;
            default:
                break;
        }
        return cm;
    }

    /**
     * The picture turned by rotation degrees, through the filter, with the app's mark when asked.
     */
    private Bitmap render(Bitmap source, int filterIndex, int rotation, boolean watermark) {
        Bitmap turned = source;
        // The turn is done first, into a new bitmap. At 90 or 270 degrees this swaps width and
        // height, and the canvas below takes the turned size.
        if (rotation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            turned = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        // The filter is drawn into a fresh bitmap and the source is never drawn on, so the cached
        // preview source stays unfiltered for the next render.
        Bitmap result = Bitmap.createBitmap(turned.getWidth(), turned.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(filterMatrix(filterIndex)));
        canvas.drawBitmap(turned, 0, 0, paint);
        if (watermark) {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(Color.WHITE);
            text.setAlpha(200);
            // The text size is a thirtieth of the width, but at least 16 px. For example, a width
            // of 1600 gives 53 px.
            text.setTextSize(Math.max(16, result.getWidth() / 30));
            text.setShadowLayer(2, 1, 1, Color.BLACK);
            text.setTextAlign(Paint.Align.RIGHT);
            String mark = getString(R.string.app_name) + " "
                    + new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(new Date());
            // The text is right-aligned, with its end and its baseline half a text size in from
            // the bottom-right corner.
            float margin = text.getTextSize() / 2;
            canvas.drawText(mark, result.getWidth() - margin, result.getHeight() - margin, text);
        }
        return result;
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                // The left button acts as back, so it cancels.
                onBackPressed();
                break;
            case RIGHT:
                done();
                break;
            default:
                break;
        }
    }

    /**
     * Writes every changed picture to a new file in the background, then returns the entries.
     */
    private void done() {
        // The task runs off the UI thread and sets actualPath on the shared entries, which
        // returnEntries reads once the completion reports success.
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                for (int i = 0; i < mEntries.size(); i++) {
                    // Checking between pictures lets a stop take effect before the next picture is
                    // decoded.
                    checkCancel();
                    ImageEntry ie = mEntries.get(i);
                    // An unchanged picture (original filter, no turn, no mark) is not rewritten.
                    // Its actualPath is reset to the original, which also replaces any edited path
                    // carried in from the caller's JSON.
                    if (ie.filterIndex == 0 && ie.rotation % 360 == 0 && !mWatermark) {
                        ie.actualPath = ie.originalPath;
                        continue;
                    }
                    // Decodes again from originalPath, not from the preview, so each output starts
                    // from the untouched original instead of stacking on an earlier result.
                    Bitmap source = ImageUtil.getLargeBitmap(ie.originalPath, OUTPUT_SIZE, ImageUtil.ImageSizeType.MAX_SIZE);
                    if (source == null) {
                        // One unreadable picture ends the whole run. Entries handled before it
                        // keep their new actualPath, but no result is returned.
                        throw new XddException(90001);
                    }
                    // Adding the loop index keeps file names distinct when two pictures are
                    // written in the same millisecond.
                    File file = new File(ImageManager.getTempDirectory(), "FILTER_" + System.currentTimeMillis() + "_" + i + ".jpg");
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // Written as JPEG at quality 90. The finally block closes the stream even
                        // if compressing throws.
                        render(source, ie.filterIndex, ie.rotation, mWatermark).compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } finally {
                        out.close();
                    }
                    // actualPath changes only after the file has been written and closed.
                    ie.actualPath = file.getAbsolutePath();
                }
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                closeProgressBar();
                // On success the entries are returned. Code 50000 ends without a message. Any
                // other code goes to onException with the save-failed text as fallback, and the
                // screen stays open.
                if (code == 0) {
                    returnEntries();
                } else if (code != 50000) {
                    onException(code, e, R.string.err_save_file_failed);
                }
            }
        });
        registerThread(thread);
        // The thread is passed to the progress bar that is shown while it runs.
        startProgressBar(R.string.common_processing, thread);
    }

    private void returnEntries() {
        Intent data = new Intent();
        // In list mode every remaining entry is serialised in its current order, so deleted
        // pictures are absent. In single mode only the first entry is returned, under the String
        // extra.
        if (mListMode) {
            ArrayList<String> list = new ArrayList<String>();
            for (ImageEntry ie : mEntries) {
                list.add(ie.toJson());
            }
            data.putStringArrayListExtra(EXTRA_FILTER_LIST, list);
        } else {
            data.putExtra("com.brinotro.xdddev.jia.String", mEntries.get(0).toJson());
        }
        data.putExtra("image_source", mImageSource);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always cancels and discards every edit, without asking.
        cancel();
    }

    private void cancel() {
        Intent data = new Intent();
        data.putExtra("image_source", mImageSource);
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
