/*
 * A View that shows a photo with an optional filter, plus a paint layer and a sticker layer, and
 * sends touches and undo or redo to whichever editor is open. editorType picks the target:
 * openEditor hands control to StickerViewGroup or PaintView, and closeEditor or cancelEditor
 * returns to NONE after replaying the main controller's current action. The main ActionController,
 * set from outside, holds composite snapshots of the filter index, sticker data and paint paths
 * built by createMainCurrentAction. A snapshot is pushed when the controller is set and each time
 * an editor is closed. onDraw shows either the paint view or the filtered photo, then the stickers
 * on top when they are enabled.
 */
package lib.image.processing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import lib.image.action.Action;
import lib.image.action.ActionController;
import lib.image.processing.filter.FilterAction;
import lib.image.processing.filter.FilterManager;
import lib.image.processing.paint.PaintAction;
import lib.image.processing.paint.PaintManager;
import lib.image.processing.paint.PaintView;
import lib.image.processing.sticker.StickerManager;
import lib.image.processing.sticker.StickerViewGroup;
import lib.image.processing.sticker.StickerViewGroupAction;
import lib.image.util.BitmapUtils;

public class PhotoProcessingView extends View {
    private static final String TAG = PhotoProcessingView.class.getSimpleName();

    /**
     * NONE means no editor is open; touches use the default View handling and undo or redo go to
     * the main controller.
     */
    public enum EditorType {
        NONE, FILTER,STICKER, PAINT
    }

    // Basic Components/Data
    private BitmapDrawable filteredBitmapDrawable;
    /**
     * The undecoded-filter source; every filter is applied to it, so filters replace each other
     * instead of stacking.
     */
    private Bitmap originalImageBitmap;
    private FilterManager.FilterType imageFilterType;

    // View And View Components
    private PaintView paintView;
    private StickerViewGroup stickerViewGroup;

    // Action
    private ActionController mainActionController;


    // For Check
    private EditorType editorType;
    private boolean filterViewEnable;
    /**
     * When false, stickers are not drawn at all, even while the sticker editor is open.
     */
    private boolean stickerViewEnable;
    /**
     * When true, the paint view is drawn in place of the filtered photo.
     */
    private boolean paintViewEnable;


    public PhotoProcessingView(Context context) {
        super(context);
        init();
    }

    public PhotoProcessingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        editorType = EditorType.NONE;
        imageFilterType = FilterManager.FilterType.NONE;
        // Both editors get this view as their parent so they can invalidate it after changes.
        paintView = new PaintView(getContext(), this, null);
        stickerViewGroup = new StickerViewGroup(getContext(), this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Created here when setImageUri ran before layout, because it returns early while width or
        // height is zero.
        if (filteredBitmapDrawable == null) {
            filteredBitmapDrawable = new BitmapDrawable(getResources(), originalImageBitmap);
        }
        // Bounds span the whole view, so the bitmap is stretched to fill it.
        filteredBitmapDrawable.setBounds(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(paintViewEnable) drawBlurPaint(canvas);
        else drawFilteredPhoto(canvas);
        if(stickerViewEnable) drawStickerViewGroup(canvas);
    }

    private void drawFilteredPhoto(Canvas canvas) {
        if (filteredBitmapDrawable != null) {
            filteredBitmapDrawable.draw(canvas);
        }
    }

    private void drawBlurPaint(Canvas canvas) {
        if (paintView == null) return;
        // save and restore keep any transform or clip left by the paint view from affecting the
        // sticker layer drawn next.
        canvas.save();
        paintView.draw(canvas);
        canvas.restore();
    }

    private void drawStickerViewGroup(Canvas canvas) {
        if (stickerViewGroup == null) return;
        stickerViewGroup.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // FILTER and NONE fall through to the default View handling.
        switch (editorType){
            case FILTER:
                break;
            case STICKER:
                 return stickerViewGroup.onTouchEvent(event);
            case PAINT:
                 return paintView.onTouchEvent(event);
            case NONE:
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setFilterViewEnable(boolean filterViewEnable) {
        this.filterViewEnable = filterViewEnable;
    }

    public void setStickerViewEnable(boolean stickerViewEnable) {
        this.stickerViewEnable = stickerViewEnable;
    }

    public void setPaintViewEnable(boolean paintViewEnable) {
        this.paintViewEnable = paintViewEnable;
    }

    public void setImageFilterType(FilterManager.FilterType type) {
        imageFilterType = type;
        // Always filters the original bitmap, then makes a mutable ARGB_8888 copy for the
        // drawable.
        Bitmap filteredBitmap = FilterManager.getFilterManager().createNormalFilteredBitmap(getContext(), originalImageBitmap, type);
        filteredBitmap = filteredBitmap.copy(Bitmap.Config.ARGB_8888, true);
        filteredBitmapDrawable = new BitmapDrawable(getResources(), filteredBitmap);
        filteredBitmapDrawable.setBounds(0, 0, getWidth(), getHeight());
        invalidate();
    }

    public void setImageFilterTypeIndex(int index) {
        // Index form is the one stored in main snapshots through FilterAction.
        FilterManager.FilterType filterType = FilterManager.getFilterManager().getFilterType(getContext(), index);
        setImageFilterType(filterType);
    }

    public FilterManager.FilterType getImageFilterType() {
        return imageFilterType;
    }

    public void setImageUri(Uri imageUri) {
        originalImageBitmap = BitmapUtils.decodeNoSampledBitmapFromUri(getContext(), imageUri);

        // Before layout the drawable is left for onSizeChanged to build.
        if (getHeight() == 0 || getWidth() == 0) {
            return;
        }

        filteredBitmapDrawable = new BitmapDrawable(getResources(), originalImageBitmap);
        filteredBitmapDrawable.setBounds(0, 0, getWidth(), getHeight());
        invalidate();
    }

    public void recycle() {
        if (filteredBitmapDrawable != null && filteredBitmapDrawable.getBitmap() != null
                && !filteredBitmapDrawable.getBitmap().isRecycled()) {
            filteredBitmapDrawable.getBitmap().recycle();
            // References are nulled after recycling so later null checks skip them.
            filteredBitmapDrawable = null;
        }
        if (originalImageBitmap != null && !originalImageBitmap.isRecycled()) {
            originalImageBitmap.recycle();
            originalImageBitmap = null;
        }
        paintView.recycle();
    }

    public void setMainActionController(ActionController actionController) {
        mainActionController = actionController;
        // The initial state is pushed at once, so the first editor session can be undone back to
        // it.
        mainActionController.addAction(createMainCurrentAction());
    }

    public Bitmap getMixedBitmap() {
        setDrawingCacheEnabled(true);
        // The drawing cache holds the view at its own size, including filter, paint and stickers
        // as drawn.
        return getDrawingCache(false);
    }

    public Bitmap getMixedBitmap(int width, int height) {
        // Non-positive sizes fall back to the unscaled capture.
        if (width <= 0 || height <= 0)
            return getMixedBitmap();
        setDrawingCacheEnabled(true);
        return Bitmap.createScaledBitmap(getDrawingCache(false), width, height, false);
    }

    public void addStickerBitmap(StickerManager.StickerType stickerType, int position){
        // The type and position are turned into a resource id; the sticker group then centres the
        // new sticker and selects it.
        stickerViewGroup.addStickerBitmap(StickerManager.getStickerManager().getContentStickerId(stickerType, position));
    }


    public void setPaintSize(PaintManager.PaintSize paintSize){
        if(paintView == null)
            return;
        paintView.setPaintSize(paintSize);
    }

    public void setPaintStyle(PaintManager.PaintStyle paintStyle){
        if(paintView == null)
            return;
        paintView.setPaintStyle(paintStyle);
    }

    public PaintManager.PaintSize getPaintSize(){
        if(paintView == null)
            return null;
        return paintView.getPaintSize();
    }

    public PaintManager.PaintStyle getPaintStyle(){
        if(paintView == null)
            return null;
        return paintView.getPaintStyle();
    }

    public EditorType getEditorType() {
        return editorType;
    }



    /**
     * Returns whether the listener was attached; stickerViewGroup is created in init, so this is
     * false only if it was never set.
     */
    public boolean setStickerViewGroupActionDownListener(StickerViewGroup.ActionDownListener listener) {
        if (stickerViewGroup != null) {
            stickerViewGroup.setActionDownListener(listener);
            return true;
        }
        return  false;
    }

    public boolean setStickerViewGroupActionControllerListener(ActionController.ActionChangeListener listener) {
        if (stickerViewGroup != null) {
            stickerViewGroup.setActionControllerListener(listener);
            return true;
        }
        return  false;
    }

    public void setPaintViewActionChangeListener(ActionController.ActionChangeListener listener) {
        if (paintView == null) return;
        paintView.setPaintViewActionChangeListener(listener);
    }

    public void editUndo() {
        // NONE undoes whole-editor snapshots in the main controller, STICKER and PAINT undo inside
        // that editor's own history, and FILTER does nothing.
        switch (editorType){
            case NONE:
                if(mainActionController!=null)
                mainActionController.undo();
                break;
            case STICKER:
                if(stickerViewGroup!=null)
                    stickerViewGroup.undo();
                break;
            case PAINT:
                if(paintView!=null)
                    paintView.undo();
                break;
        }

    }

    public void editRedo() {
        switch (editorType){
            case NONE:
                if(mainActionController!=null)
                    mainActionController.redo();
                break;
            case STICKER:
                if(stickerViewGroup!=null)
                    stickerViewGroup.redo();
                break;
            case PAINT:
                if(paintView!=null)
                    paintView.redo();
                break;
        }
    }

    public void openEditor(EditorType newEditorType) {
        // The type is set first so touches reach the new editor; the paint editor gets the current
        // filtered drawable as its base image.
        editorType = newEditorType;
        switch (editorType){
            case FILTER:
                break;
            case STICKER:
                stickerViewGroup.openEditor();
                break;
            case PAINT:
                paintView.setPhotoBitmap(filteredBitmapDrawable);
                paintView.openEditor();
                break;
        }
    }
    /**
     * The open editor reverts itself, then the main controller re-runs its current action to
     * restore the last committed state.
     */
    public void cancelEditor() {
        switch (editorType){
            case STICKER:
                stickerViewGroup.cancelEditor();
                break;
            case PAINT:
                paintView.cancelEditor();
                break;
        }
        if (mainActionController != null) {
            mainActionController.executeCurrentAction();
        }
        editorType = EditorType.NONE;
    }

    public void closeEditor() {
        // The snapshot is taken while the editor still holds its final state, before its own
        // closeEditor clears its history.
        finishEditAction();
        switch (editorType){
            case STICKER:
                stickerViewGroup.closeEditor();
                break;
            case PAINT:
                paintView.closeEditor();
                break;
        }
        if (mainActionController != null) {
            mainActionController.executeCurrentAction();
        }
        editorType = EditorType.NONE;
    }

    private void finishEditAction() {
        if (mainActionController != null) {
            mainActionController.addAction(createMainCurrentAction());
        }
    }

    /**
     * Combines the filter index, a copy of the sticker data and, when a paint view exists, its
     * current paths into one action so a single undo restores all three.
     */
    private Action createMainCurrentAction() {
        PhotoProcessingViewAction photoProcessingViewAction = new PhotoProcessingViewAction();

        int filterTypeIndex = FilterManager.getFilterManager().getFilterTypeIndex(getContext(), imageFilterType);
        photoProcessingViewAction.addAction(new FilterAction(this, filterTypeIndex));

        photoProcessingViewAction.addAction(new StickerViewGroupAction(stickerViewGroup, stickerViewGroup.copyStickerViewDataList()));
        if (paintView != null) {
            photoProcessingViewAction.addAction(new PaintAction(paintView.getCurrentPathEntities(), this, paintView));
        }
        return photoProcessingViewAction;
    }
}
