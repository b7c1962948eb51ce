/*
 * Loads one image from the launching Intent's data Uri and lets the user crop, filter, add
 * stickers, paint on or rotate it inside a single CropView, then saves a JPEG and returns its Uri
 * as the activity result. The decode is bounded by 640 pixels per side, or by a smaller GL maximum
 * texture size. onCreate runs parseUri, then preparePhotoBitmap, then reads the Intent extras,
 * binds the views and builds the shared animator set; either of the first two steps can finish the
 * activity, so the later steps only run once a bitmap has loaded. Bottom buttons go through
 * onClick to per-mode handlers that set selection, panel visibility and the CropView mode, while
 * isFilterMode decides whether the layout slides up or back. Saving is asynchronous: the toolbar
 * action shows a progress dialog, and onSaveBitmapFinished dismisses it and finishes.
 */
package lib.image;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import lib.image.crop.CropView;
import lib.image.processing.filter.FilterAdapter;
import lib.image.processing.filter.FilterManager;
import lib.image.processing.paint.PaintManager;
import lib.image.processing.sticker.StickerAdapter;
import lib.image.processing.sticker.StickerAdapterData;
import lib.image.util.BitmapCache;
import lib.image.util.BitmapUtils;
import lib.image.util.FileUtils;

/**
 * The activity is itself the listener for button clicks, filter picks, sticker picks and the save
 * callback, so all editor events end up in this one instance.
 */
public class PhotoEditorActivity extends AppCompatActivity implements View.OnClickListener, FilterAdapter.onFilterItemClickListener, BitmapUtils.SaveBitmapTask.SaveBitmapListener, StickerAdapter.OnStickerItemClickListener {
    /**
     * SIZE_LIMIT caps the decode bound even when the GL texture limit is larger; SIZE_DEFAULT is
     * used when glGetIntegerv reports 0.
     */
    private final static int SIZE_LIMIT = 640;
    private final static int SIZE_DEFAULT = 640;

    /**
     * cropViewAnimator and filterValueAnimator are started together through animatorSet when a
     * panel mode is entered, and reversed one by one when leaving it.
     */
    private ValueAnimator cropViewAnimator;
    private ValueAnimator filterValueAnimator;
    private ValueAnimator stickerValueAnimator;
    private AnimatorSet animatorSet;

    private ProgressDialog progressDialog;

    /**
     * True only when parseUri resolved the Uri to a file path; it chooses the file-plus-EXIF
     * decode branch in preparePhotoBitmap.
     */
    private boolean isExifRotationEnable;
    /**
     * True while any raised-layout mode (filter, sticker or paint) is active, not only filter
     * mode; it keeps the slide animation from replaying or reversing twice.
     */
    private boolean isFilterMode;

    private File sourceFile;
    private Bitmap imageBitmap;

    private CropView cropView;
    /**
     * Absolute rotation passed to the CropView, lowered by 90 on each rotate click, so three
     * clicks give -270.
     */
    private int currentRotation;

    /**
     * These defaults match the defaults used when the Intent extras are read in onCreate:
     * edit_type 3 is 1|2, crop plus filter, and crop_type 2 is a square crop.
     */
    private int sava_dpi = 480;
    private int edit_type = 3;
    private int crop_type = 2;

    /**
     * Only sets buttons to VISIBLE, so a button whose bit is clear keeps its layout visibility;
     * for example edit_type 19 (16+2+1) shows rotate, filter and crop. Uses cropView, so it must
     * run after bindContentView.
     */
    private void checkEditType() {
        View cropimageView = findViewById(R.id.activityPhotoEditor_cropImageView);
        View filterimageView = findViewById(R.id.activityPhotoEditor_filterImageView);
        View sticker_imageView = findViewById(R.id.activityPhotoEditor_stickersImageView);
        View paint_imageView = findViewById(R.id.activityPhotoEditor_paintImageView);
        View rotate_imageView = findViewById(R.id.activityPhotoEditor_rotateImageView);
        // edit_type is a bit mask: 1 crop, 2 filter, 4 sticker, 8 paint, 16 rotate
        if ((edit_type & 1) == 1) {
            cropimageView.setVisibility(View.VISIBLE);
        }
        if ((edit_type & 2) == 2) {
            filterimageView.setVisibility(View.VISIBLE);
        }
        if ((edit_type & 4) == 4) {
            sticker_imageView.setVisibility(View.VISIBLE);
        }
        if ((edit_type & 8) == 8) {
            paint_imageView.setVisibility(View.VISIBLE);
        }
        if ((edit_type & 16) == 16) {
            rotate_imageView.setVisibility(View.VISIBLE);
        }
        // crop_type is matched against exact values rather than bits, so a combined value such as
        // 6 matches no branch and the CropView keeps its own crop type.
        if (crop_type == 1) {
            cropView.setCropTyp(CropView.CropType.NONE);
        } else if (crop_type == 2) {
            cropView.setCropTyp(CropView.CropType.SQUARE);
        } else if (crop_type == 4) {
            cropView.setCropTyp(CropView.CropType.HORIZONTAL_RECTANGLE);
        } else if (crop_type == 8) {
            cropView.setCropTyp(CropView.CropType.VERTICAL_RECTANGLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // parseUri and preparePhotoBitmap report failure by calling finish through
        // showFormatNotSupportToast, and these isFinishing checks stop onCreate before the layout
        // is bound to a missing bitmap.
        parseUri();
        if (isFinishing()) {
            return;
        }

        preparePhotoBitmap();
        if (isFinishing()) {
            return;
        }

        // The extras are read before binding so that checkEditType, which runs last, sees the
        // requested buttons and crop type.
        sava_dpi = getIntent().getIntExtra("savadpi", 480);
        edit_type = getIntent().getIntExtra("edittype", 3);
        crop_type = getIntent().getIntExtra("cropType", 2);
        setContentView(R.layout.activity_photo_editor);
        bindContentView();
        // Must follow bindContentView, because the two animators it combines are created in
        // bindPhotoEditorView and bindFilterRecyclerView.
        initAnimatorSet();
        checkEditType();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared FilterManager and BitmapCache singletons so the next editor session
        // does not start with this session's data.
        FilterManager.getFilterManager().clear();
        BitmapCache.getBitmapCache().clearCache();
    }

    private void parseUri() {
        // Without an Intent or data Uri there is nothing to load, so the activity shows the toast
        // and finishes; sourceFile stays null and isExifRotationEnable stays false.
        if (getIntent() == null || getIntent().getData() == null) {
            showFormatNotSupportToast();
            return;
        }

        String imagePath = FileUtils.getPath(this, getIntent().getData());
        // With no file path, sourceFile stays null, so preparePhotoBitmap decodes the Uri itself
        // without EXIF rotation.
        if (imagePath == null) {
            isExifRotationEnable = false;
            return;
        }

        // The flag and sourceFile are always set together here, which is what the file branch of
        // preparePhotoBitmap relies on.
        isExifRotationEnable = true;
        sourceFile = new File(imagePath);
    }

    private void preparePhotoBitmap() {
        if (isExifRotationEnable && sourceFile == null) {
            showFormatNotSupportToast();
            return;
        }

        // The same bound is passed as width and height, so the sampled decode is limited on both
        // sides; for example a 640 bound applies to a tall and a wide photo alike.
        int maxImageSize = getMaxImageSize();
        if (isExifRotationEnable) {
            // The EXIF rotation is read from the file and applied after decoding through
            // rotateBitmapForPortrait, so a photo stored sideways is shown upright.
            int exifRotation = BitmapUtils.getExifRotation(sourceFile);
            Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromUri(this, Uri.fromFile(sourceFile), maxImageSize, maxImageSize);
            if (bitmap == null) {
                showFormatNotSupportToast();
                return;
            }
            imageBitmap = BitmapUtils.rotateBitmapForPortrait(bitmap, exifRotation);
        } else {
            // The Uri branch has no EXIF step; a null decode still toasts and finishes, and
            // onCreate's isFinishing check then stops before any view uses imageBitmap.
            imageBitmap = BitmapUtils.decodeSampledBitmapFromUri(this, getIntent().getData(), maxImageSize, maxImageSize);
            if (imageBitmap == null) {
                showFormatNotSupportToast();
            }
        }
    }

    private void showFormatNotSupportToast() {
        Toast.makeText(this, R.string.sweetring_tstring00000469, Toast.LENGTH_SHORT).show();
        // Every failure path ends the activity here, which is why each caller returns right after
        // calling this method.
        finish();
    }

    /**
     * Reads the limit from the GL context current on this thread; if the call writes nothing, the
     * array keeps its initial 0, which getMaxImageSize treats as unknown.
     */
    private int getMaxTextureSize() {
        int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        return maxTextureSize[0];
    }

    /**
     * Worked values: a limit of 4096 gives 640, 512 gives 512, and 0 gives SIZE_DEFAULT, 640.
     */
    private int getMaxImageSize() {
        int maxTextureSize = getMaxTextureSize();
        if (maxTextureSize == 0) {
            return SIZE_DEFAULT;
        } else {
            return Math.min(maxTextureSize, SIZE_LIMIT);
        }
    }

    private void bindContentView() {
        // cropView is assigned first because bindPhotoEditorView and the paint seek bar listener
        // use it, and bindFilterRecyclerView builds its previews from the already decoded
        // imageBitmap.
        cropView = (CropView) findViewById(R.id.activityPhotoEditor_cropView);
        bindPhotoEditorView();
        bindToolbar();
        bindFilterRecyclerView();
        bindStickerRecyclerView();
        bindCropImageView();
        bindFilterButton();
        bindRotateButton();
        bindStickerButton();
        bindPaintButton();
    }

    private void bindPhotoEditorView() {
        cropView.setImageBitmap(imageBitmap);
        cropView.setGestureEnable(true);
        // Shifts the crop view up by 72 dp while a panel is open; at density 3.0 the animation
        // runs from 0 to -216 pixels.
        cropViewAnimator = ValueAnimator.ofFloat(0, -72 * getResources().getDisplayMetrics().density);
        cropViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float translateValue = (Float) animation.getAnimatedValue();
                cropView.setTranslationY(translateValue);
            }
        });
    }

    private void bindToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activityPhotoEditor_toolbar);
        // An empty title leaves only the navigation icon and the menu action in the toolbar.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.img_abc_ic_ab_back_mtrl_am_alpha);
        toolbar.inflateMenu(R.menu.menu_photo_editor);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon asks for confirmation, the same as the back button.
                showExitDialog();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Only the finish action is handled; returning false for any other item leaves it
                // unconsumed.
                if (menuItem.getItemId() == R.id.menuPhotoEditor_actionFinish) {
                    showProgressDialog();
                    // The crop is scaled so that its longer side is sava_dpi pixels (a square crop
                    // gives a sava_dpi square) before saving; the file name is the current time in
                    // milliseconds, so repeated saves do not collide.
                    Bitmap cropBitmap = cropView.cropFixedSizeSquareImage(sava_dpi);
                    // The result arrives later through onSaveBitmapFinished on this activity,
                    // which is passed as the listener, so the progress dialog stays up until the
                    // save reports back.
                    BitmapUtils.saveBitmapToFilePath(PhotoEditorActivity.this, cropBitmap, "GalsaRex", System.currentTimeMillis() + ".jpg", PhotoEditorActivity.this, false);
                    return true;
                }
                return false;
            }
        });
    }

    private void showProgressDialog() {
        // The dialog is created once and reused on later saves; it is not cancelable, so the user
        // cannot dismiss it while the save is running.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.sweetring_tstring00000444));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void bindCropImageView() {
        ImageView cropImageView = (ImageView) findViewById(R.id.activityPhotoEditor_cropImageView);
        cropImageView.setOnClickListener(this);
        // Crop is the starting mode, which matches isFilterMode starting false and gestures being
        // enabled in bindPhotoEditorView.
        cropImageView.setSelected(true);
    }

    private void bindFilterButton() {
        View filterImageView = findViewById(R.id.activityPhotoEditor_filterImageView);
        filterImageView.setOnClickListener(this);
        filterImageView.setSelected(false);
    }

    private void bindRotateButton() {
        View rotateImageView = findViewById(R.id.activityPhotoEditor_rotateImageView);
        rotateImageView.setOnClickListener(this);
        rotateImageView.setSelected(false);
    }

    private void bindPaintButton() {
        View paintImageView = findViewById(R.id.activityPhotoEditor_paintImageView);
        paintImageView.setOnClickListener(this);
        paintImageView.setSelected(false);
        View brushImageView = findViewById(R.id.iv_paint_brush);
        brushImageView.setOnClickListener(this);
        brushImageView.setSelected(false);
        View eraserImageView = findViewById(R.id.iv_paint_eraser);
        eraserImageView.setOnClickListener(this);
        eraserImageView.setSelected(false);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_paint);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress p maps to size p+1: 0 gives TINY, 1 SMALL, 2 MEDIUM, 3 LARGE, and any
                // other progress falls back to TINY; the label shows the size number.
                int size = progress + 1;
                if (size == 2) {
                    cropView.setPaintSize(PaintManager.PaintSize.SMALL);
                } else if (size == 3) {
                    cropView.setPaintSize(PaintManager.PaintSize.MEDIUM);
                } else if (size == 4) {
                    cropView.setPaintSize(PaintManager.PaintSize.LARGE);
                } else {
                    cropView.setPaintSize(PaintManager.PaintSize.TINY);
                }
                ((TextView) findViewById(R.id.tv_paint_num)).setText("" + size);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void bindStickerButton() {
        View stickersImageView = findViewById(R.id.activityPhotoEditor_stickersImageView);
        stickersImageView.setOnClickListener(this);
        stickersImageView.setSelected(false);
    }

    private void bindStickerRecyclerView() {
        RecyclerView stickerRecyclerView = (RecyclerView) findViewById(R.id.activityPhotoEditor_StickerRecyclerView);
        stickerRecyclerView.setHasFixedSize(true);
        stickerRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The adapter gets this activity as its listener, so picks arrive in
        // onStickerContentItemClicked.
        stickerRecyclerView.setAdapter(new StickerAdapter(this));
    }

    private void bindFilterRecyclerView() {
        final RecyclerView filterRecyclerView = (RecyclerView) findViewById(R.id.activityPhotoEditor_filterRecyclerView);
        filterRecyclerView.setHasFixedSize(true);
        filterRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The first previews are built from the uncropped imageBitmap; onFilterImageViewClick
        // rebuilds them from the current crop each time filter mode opens.
        filterRecyclerView.setAdapter(new FilterAdapter(FilterManager.getFilterManager().getBaseFilterDataList(this, imageBitmap), this));
        // Slides the filter strip from 228 dp below its place up to its place; at density 2.0 it
        // starts 456 pixels down.
        filterValueAnimator = ValueAnimator.ofFloat(228 * getResources().getDisplayMetrics().density, 0);
        filterValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float translateValue = (Float) animation.getAnimatedValue();
                filterRecyclerView.setTranslationY(translateValue);
            }
        });
        filterValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility follows isFilterMode: the strip is shown when an animation starts in
                // a panel mode and hidden when one ends outside it, so a reversing strip stays
                // visible until it has slid off.
                if (isFilterMode) {
                    findViewById(R.id.activityPhotoEditor_filterRecyclerView).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isFilterMode) {
                    findViewById(R.id.activityPhotoEditor_filterRecyclerView).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private void initAnimatorSet() {
        animatorSet = new AnimatorSet();
        // The interpolator set on the AnimatorSet applies to both children, including when they
        // are later reversed one by one.
        animatorSet.playTogether(cropViewAnimator, filterValueAnimator);
        animatorSet.setInterpolator(new FastOutSlowInInterpolator());
    }

    private void showExitDialog() {
        // The themed wrapper gives the dialog the light AppCompat style whatever the activity
        // theme is.
        ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.AlertDialog_AppCompat_Light);
        new AlertDialog.Builder(context).setCancelable(true).setMessage(R.string.sweetring_tstring00000468).setTitle(R.string.sweetring_tstring00000459).setPositiveButton(getString(R.string.sweetring_tstring00000207),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Finishing without setResult leaves the default RESULT_CANCELED for the
                        // caller.
                        finish();
                    }
                }).setNegativeButton(R.string.sweetring_tstring00000159, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        // One handler serves every bound button; clicks from any other id are ignored.
        int id = v.getId();
        if (id == R.id.activityPhotoEditor_cropImageView) {
            onCropImageViewClick();
        } else if (id == R.id.activityPhotoEditor_filterImageView) {
            onFilterImageViewClick();
        } else if (id == R.id.activityPhotoEditor_rotateImageView) {
            onRotateImageViewClick();
        } else if (id == R.id.activityPhotoEditor_stickersImageView) {
            onStickersImageViewClick();
        } else if (id == R.id.activityPhotoEditor_paintImageView) {
            onPaintImageViewClick();
        } else if (id == R.id.iv_paint_brush) {
            onBrushImageViewClick();
        } else if (id == R.id.iv_paint_eraser) {
            onEraserImageViewClick();
        }
    }

    /**
     * Crop mode is the only handler that turns gestures back on and restores the crop overlay with
     * setCropViewEnable.
     */
    private void onCropImageViewClick() {
        findViewById(R.id.activityPhotoEditor_cropImageView).setSelected(true);
        findViewById(R.id.activityPhotoEditor_filterImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_stickersImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_paintImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_filterRecyclerView).setVisibility(View.GONE);
        findViewById(R.id.activityPhotoEditor_StickerRecyclerView).setVisibility(View.GONE);
        findViewById(R.id.activityPhotoEditor_paintView).setVisibility(View.GONE);
        cropView.setLineVisible(true);
        cropView.setDarkFilterEnable(true);
        cropView.setGestureEnable(true);
        cropView.setCropViewEnable();
        // Reverses only when coming from a panel mode, so the layout is never reversed from the
        // position it is already resting in.
        if (isFilterMode) {
            cropViewAnimator.reverse();
            filterValueAnimator.reverse();
        }
        isFilterMode = false;
    }

    private void onFilterImageViewClick() {
        // The previews are rebuilt from the current crop region each time, so the thumbnails match
        // what the user has framed.
        Bitmap _filterBitmap = cropView.cropOriginalImage(false);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.activityPhotoEditor_filterRecyclerView);
        FilterAdapter adapter = (FilterAdapter) recyclerView.getAdapter();
        adapter.setFilterDatas(FilterManager.getFilterManager().getBaseFilterDataList(this, _filterBitmap));
        findViewById(R.id.activityPhotoEditor_cropImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_stickersImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_filterImageView).setSelected(true);
        findViewById(R.id.activityPhotoEditor_paintImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_filterRecyclerView).setVisibility(View.VISIBLE);
        findViewById(R.id.activityPhotoEditor_StickerRecyclerView).setVisibility(View.GONE);
        findViewById(R.id.activityPhotoEditor_paintView).setVisibility(View.GONE);
        cropView.setLineVisible(true);
        cropView.setDarkFilterEnable(true);
        cropView.setGestureEnable(false);
        cropView.setNoneViewEnable();
        // The set starts only on the first entry into a panel mode; switching between filter,
        // sticker and paint keeps the layout raised without restarting it.
        if (!isFilterMode) {
            animatorSet.start();
        }
        isFilterMode = true;
    }

    private void onStickersImageViewClick() {
        findViewById(R.id.activityPhotoEditor_cropImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_filterImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_stickersImageView).setSelected(true);
        findViewById(R.id.activityPhotoEditor_paintImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_filterRecyclerView).setVisibility(View.GONE);
        findViewById(R.id.activityPhotoEditor_StickerRecyclerView).setVisibility(View.VISIBLE);
        findViewById(R.id.activityPhotoEditor_paintView).setVisibility(View.GONE);
        cropView.setLineVisible(true);
        cropView.setDarkFilterEnable(true);
        // Gestures are turned off so touches go to the sticker mode instead of moving the image.
        cropView.setGestureEnable(false);
        cropView.setStickerViewEnable();
        if (!isFilterMode) {
            animatorSet.start();
        }
        isFilterMode = true;
    }

    private void onPaintImageViewClick() {
        findViewById(R.id.activityPhotoEditor_cropImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_filterImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_stickersImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_paintImageView).setSelected(true);
        findViewById(R.id.activityPhotoEditor_filterRecyclerView).setVisibility(View.GONE);
        findViewById(R.id.activityPhotoEditor_StickerRecyclerView).setVisibility(View.GONE);
        findViewById(R.id.activityPhotoEditor_paintView).setVisibility(View.VISIBLE);
        cropView.setLineVisible(true);
        cropView.setDarkFilterEnable(true);
        cropView.setGestureEnable(false);
        cropView.setPaintViewEnable();
        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_paint);
        // Resets the size bar to its first step each time paint mode opens.
        seekBar.setProgress(0);
        if (!isFilterMode) {
            animatorSet.start();
        }
        isFilterMode = true;
        // Paint mode always opens with the brush selected, which sets the BLUR style.
        onBrushImageViewClick();
    }

    private void onBrushImageViewClick() {
        Log.d("editor", "onBrushImageViewClick");
        findViewById(R.id.iv_paint_brush).setSelected(true);
        findViewById(R.id.iv_paint_eraser).setSelected(false);
        // The brush and eraser buttons keep exactly one of the two selected, matching the paint
        // style sent to the CropView.
        cropView.setPaintStyle(PaintManager.PaintStyle.BLUR);
    }

    private void onEraserImageViewClick() {
        Log.d("editor", "onEraserImageViewClick");
        findViewById(R.id.iv_paint_eraser).setSelected(true);
        findViewById(R.id.iv_paint_brush).setSelected(false);
        cropView.setPaintStyle(PaintManager.PaintStyle.ERASER);
    }

    /**
     * Rotate leaves no mode button selected and gestures off, and slides the layout back the same
     * way crop mode does.
     */
    private void onRotateImageViewClick() {
        findViewById(R.id.activityPhotoEditor_cropImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_filterImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_stickersImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_paintImageView).setSelected(false);
        findViewById(R.id.activityPhotoEditor_filterRecyclerView).setVisibility(View.GONE);
        findViewById(R.id.activityPhotoEditor_StickerRecyclerView).setVisibility(View.GONE);
        findViewById(R.id.activityPhotoEditor_paintView).setVisibility(View.GONE);
        cropView.setLineVisible(true);
        cropView.setDarkFilterEnable(true);
        cropView.setGestureEnable(false);
        cropView.setNoneViewEnable();
        if (isFilterMode) {
            cropViewAnimator.reverse();
            filterValueAnimator.reverse();
        }
        // The absolute angle is sent each time, so after two clicks the CropView receives -180.
        currentRotation -= 90;
        cropView.setImageRotate(currentRotation);
        isFilterMode = false;
    }

    @Override
    public void onFilterItemClicked(View view, int position) {
        CropView cropView = (CropView) findViewById(R.id.activityPhotoEditor_cropView);
        if (position == 0) {
            cropView.setFilterOriginalImageBitmap();
        } else {
            FilterManager filterManager = FilterManager.getFilterManager();
            Bitmap filterBitmap = filterManager.createNormalFilteredBitmap(this, imageBitmap, filterManager.getFilterType(this, position));
            cropView.setFilterImageBitmap(filterBitmap);
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onSaveBitmapFinished(Uri saveUri) {
        // progressDialog was created by showProgressDialog before the save started, and the saved
        // file's Uri goes back to the caller as the result data.
        progressDialog.dismiss();
        setResult(RESULT_OK, new Intent().setData(saveUri));
        finish();
    }

    @Override
    public void onStickerContentItemClicked(StickerAdapterData stickerData) {
        CropView cropView = (CropView) findViewById(R.id.activityPhotoEditor_cropView);
        // The sticker is added onto the image shown in the CropView, which the view looks up again
        // by id.
        cropView.addStickerBitmap(stickerData.getImageResource());
    }
}
