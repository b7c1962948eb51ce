/*
 * Keeps an ordered list of stickers drawn over a parent view and turns gestures from a
 * StickerGestureDetector into selecting, dragging, rotating, scaling and deleting them. Touches go
 * from onTouchEvent to the detector and back through the onSticker* callbacks, which update
 * currentStickerIndex and the stickers, then invalidate the parent so draw repaints. Each finished
 * change is stored as a full snapshot of sticker data in a private ActionController, so undo and
 * redo rebuild the whole list. openEditor must run before editing: it enables gestures and seeds
 * the history with the opening state, while closeEditor saves the stickers into
 * stickerViewDataList and disables gestures.
 */
package lib.image.processing.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import lib.image.action.Action;
import lib.image.action.ActionController;
import lib.image.processing.view.EditableView;
import lib.image.processing.view.GestureView;

public class StickerViewGroup implements EditableView, GestureView, StickerGestureDetector.StickerGestureDetectorListener {

    private static final String TAG = StickerViewGroup.class.getSimpleName();

    private Context context;
    private View parentView;

    private StickerGestureDetector stickerGestureDetector;
    private ActionDownListener listener;

    /**
     * Drawing order: later entries are painted above earlier ones, which is why every hit test
     * walks from the end so the topmost sticker wins.
     */
    private List<StickerView> stickerViews;
    /**
     * State saved by closeEditor and restored by openEditor, but only when it is not empty.
     */
    private List<StickerView.StickerViewData> stickerViewDataList;
    /**
     * Sticker history capped at 50 entries; each entry is a StickerViewAction holding copied data
     * for every sticker.
     */
    private ActionController stickerActionController;

    /**
     * Index into stickerViews of the selected sticker, or -1 for none; only the selected sticker
     * gets handles drawn and handle touches tested.
     */
    private int currentStickerIndex = -1;

    /**
     * Set on action down when the touch lands on the drag handle, so the following scroll rotates
     * and scales instead of moving the sticker.
     */
    private boolean isActionRotateScale;
    /**
     * Marks that a scroll changed a sticker, so action up records a single history entry per
     * gesture rather than one per scroll event.
     */
    private boolean isStickerUpdate;
    private boolean gestureEnable;

    public StickerViewGroup(Context context, View parentView) {
        this.context = context;
        this.parentView = parentView;
        init();
    }

    private void init() {
        stickerGestureDetector = new StickerGestureDetector(context, this);
        stickerViews = new ArrayList<>();
        stickerViewDataList = new ArrayList<>();

        stickerActionController = new ActionController(50);
        // Seeds the history with an empty snapshot so a base state exists before openEditor runs.
        stickerActionController.addAction(new StickerViewAction(new ArrayList<StickerView.StickerViewData>()));
    }

    @Override
    public void closeEditor() {
        // The history is cleared after the save, so changes made in this session can no longer be
        // undone once closed.
        stickerViewDataList.clear();
        stickerViewDataList.addAll(copyStickerViewDataList());
        stickerActionController.clearAllActions();
        currentStickerIndex = -1;
        gestureEnable = false;
    }

    @Override
    public void openEditor() {
        // With nothing saved, the current stickers are left as they are instead of being wiped.
        if(!stickerViewDataList.isEmpty())
            setStickerViews(stickerViewDataList);
        currentStickerIndex = -1;
        stickerActionController.clearAllActions();
        // After clearing, the opening state becomes the first history entry, which cancelEditor
        // relies on.
        stickerActionController.addAction(new StickerViewAction(copyStickerViewDataList()));
        gestureEnable = true;
    }

    @Override
    public void cancelEditor() {
        // Runs the first stored action, which after openEditor is the opening snapshot, then
        // closeEditor saves that restored state.
        stickerActionController.executeAction(0);
        closeEditor();
    }

    public void resetIndex() {
        currentStickerIndex = -1;
        if(parentView != null)
            parentView.invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (stickerViews == null || stickerViews.isEmpty())
            return;
        for (StickerView stickerView : stickerViews)
            stickerView.draw(canvas);
        // Handles are drawn after every sticker, so the selected sticker's decorations stay above
        // any overlapping sticker.
        if(currentStickerIndex < 0)
            return;
        for (int i=0; i< stickerViews.size(); i++)
            if(i == currentStickerIndex)
                stickerViews.get(currentStickerIndex).drawDecorations(canvas);
    }



    @Override
    public void undo() {
        stickerActionController.undo();
        // Undo rebuilds every StickerView through setStickerViews, so the old index may point to
        // another sticker or past the end; it is cleared.
        currentStickerIndex = -1;
    }

    @Override
    public void redo() {
        stickerActionController.redo();
        currentStickerIndex = -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Touches are ignored until openEditor sets gestureEnable.
        return gestureEnable && stickerGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onStickerActionDown(MotionEvent event){
        if (listener != null) listener.onStickerViewGroupActionDown();

        isActionRotateScale = false;
        // Only the first pointer's position is used.
        int x = (int) MotionEventCompat.getX(event, 0);
        int y = (int) MotionEventCompat.getY(event, 0);

        // check if touch on rotate and scale
        if(currentStickerIndex > -1){
            StickerView stickerView = stickerViews.get(currentStickerIndex);

            // The drag handle is checked before the body hit test, so touching it keeps the
            // current selection and arms rotate and scale.
            if(stickerView.getRotateScaleDragTouchAreaRect().contains(x, y)){
                isActionRotateScale = true;
                return;
            }
            // A touch on the delete handle keeps the selection; the removal itself happens in
            // onStickerSingleTapUp.
            if(stickerView.getRotateScaleDeleteTouchAreaRect().contains(x, y)){
                return;
            }
        }

        // select sticker on top
        for (int index = stickerViews.size()-1; index > -1; index--) {
            StickerView stickerView = stickerViews.get(index);
            // setPath fills the region from the sticker's outline clipped to its bounding rect, so
            // contains tests the rotated shape rather than the box.
            Region region = new Region();
            Region clip = new Region(stickerView.getRotateScaleStickerAreaRect());
            region.setPath(stickerView.getRotateScaleStickerAreaPath(), clip);
            if (region.contains(x, y)) {
                currentStickerIndex = index;
                break;
            }
        }
    }

    @Override
    public void onStickerActionScroll(MotionEvent e1, MotionEvent e2, int distanceX, int distanceY){
        // With nothing selected, a scroll only selects the sticker under its start point e1 and
        // moves nothing on that event.
        if(currentStickerIndex < 0){
            // select sticker on top
            int x = (int) MotionEventCompat.getX(e1, 0);
            int y = (int) MotionEventCompat.getY(e1, 0);

            for (int index = stickerViews.size()-1; index > -1; index--) {
                StickerView stickerView = stickerViews.get(index);
                Region region = new Region();
                Region clip = new Region(stickerView.getRotateScaleStickerAreaRect());
                region.setPath(stickerView.getRotateScaleStickerAreaPath(), clip);
                if (region.contains(x, y)) {
                    currentStickerIndex = index;
                    break;
                } else {
                    // Each miss resets the selection, so it ends at -1 unless a sticker is hit.
                    currentStickerIndex = -1;
                }
            }
            return;
        }

        // Rotation and scale are absolute values computed from the current finger position, not
        // added to earlier ones.
        if(isActionRotateScale){
            startScaleAndRotate(e2);
            isStickerUpdate = true;
            if(parentView!=null) parentView.invalidate();
            return;
        }

        // offset
        if(!stickerViews.isEmpty()){
            stickerViews.get(currentStickerIndex).offset(-distanceX, -distanceY);
            isStickerUpdate = true;
            if(parentView!=null) parentView.invalidate();
        }
    }

    @Override
    public void onStickerActionUp(){
        if(isStickerUpdate){
            // One snapshot per gesture that changed anything; taps and scrolls that only select
            // add no entry.
            stickerActionController.addAction(createStickerCurrentAction());
            isStickerUpdate = false;
        }
    }

    @Override
    public void onStickerSingleTapUp(int x, int y) {
        // check if touch on delete
        if (currentStickerIndex > -1) {
            StickerView stickerView = stickerViews.get(currentStickerIndex);

            // A tap on the delete handle removes the selected sticker and records that removal in
            // the history.
            if (stickerView.getRotateScaleDeleteTouchAreaRect().contains(x, y)) {
                removeCurrentStickerBitmap();
                if(parentView!=null) parentView.invalidate();
                return;
            }

            // A tap on the drag handle leaves the selection unchanged.
            if (stickerView.getRotateScaleDragTouchAreaRect().contains(x, y)) {
                return;
            }
        }

        // Otherwise the topmost sticker under the tap is selected, or the selection is cleared
        // when none is hit.
        for (int index = stickerViews.size()-1; index > -1; index--) {
            StickerView stickerView = stickerViews.get(index);
            Region region = new Region();
            Region clip = new Region(stickerView.getRotateScaleStickerAreaRect());
            region.setPath(stickerView.getRotateScaleStickerAreaPath(), clip);
            if (region.contains(x, y)) {
                currentStickerIndex = index;
                break;
            } else {
                currentStickerIndex = -1;
            }
        }
        if(parentView!=null) parentView.invalidate();
    }



    public void addStickerBitmap(int stickerResId){
        // Adding is refused once 10 stickers exist; a short toast is shown and nothing changes.
        if(stickerViews.size()>=10){
            Toast.makeText(context, "貼圖上限為10張", Toast.LENGTH_SHORT).show();
            return;
        }
        StickerView stickerView = new StickerView(context, stickerResId);
        Rect rect = stickerView.getOriginalStickerRect();
        // Centres the sticker in the parent: a 1080x1920 parent and a sticker centred at (100,100)
        // give an offset of (440,860), moving the centre to (540,960).
        int offsetX = parentView.getWidth() / 2 - rect.centerX();
        int offsetY = parentView.getHeight() / 2 - rect.centerY();
        stickerView.offset(offsetX, offsetY );
        stickerViews.add(stickerView);
        // The new sticker is topmost and becomes selected.
        currentStickerIndex = stickerViews.size()-1;
        // Snapshot taken after adding, so undo removes the new sticker.
        stickerActionController.addAction(createStickerCurrentAction());
        if(parentView!=null) parentView.invalidate();
    }


    private void removeCurrentStickerBitmap(){
        // Removing shifts later indices, so the selection is cleared instead of kept.
        stickerViews.remove(currentStickerIndex);
        ((ArrayList<StickerView>) stickerViews).trimToSize();
        currentStickerIndex = -1;
        stickerActionController.addAction(createStickerCurrentAction());
    }

    /**
     * Discards all current StickerView objects and builds new ones from the data in order; used by
     * openEditor and by history actions on undo and redo.
     */
    public void setStickerViews(List<StickerView.StickerViewData> stickerViewDataList){
        stickerViews.clear();
        if(stickerViewDataList.size()>0){
            for (StickerView.StickerViewData stickerViewData :
                    stickerViewDataList) {
                stickerViews.add(new StickerView(context, stickerViewData));
            }
        }
        if(parentView != null)
            parentView.invalidate();
    }

    /**
     * Builds a new list from each sticker's copyStickerViewData in drawing order; it is empty when
     * there are no stickers.
     */
    public List<StickerView.StickerViewData> copyStickerViewDataList(){
        List<StickerView.StickerViewData> stickerViewDataList = new ArrayList<>();
        if(stickerViews.size()>0){
            for (StickerView stickerView:
                    stickerViews) {
                stickerViewDataList.add(stickerView.copyStickerViewData());
            }
        }
        return stickerViewDataList;
    }



    /**
     * Angle and scale compare the vector from the original rect's centre to the finger with the
     * vector to its bottom-right corner: for rect (0,0,200,200) and finger (300,100), the corner
     * vector (100,100) is at 45° with length 141.4 and the finger vector (200,0) is at 0° with
     * length 200, giving rotation -45° and scale about 1.41.
     */
    private void startScaleAndRotate(MotionEvent e2){
        StickerView currentSticker = stickerViews.get(currentStickerIndex);
        Rect rect = currentSticker.getOriginalStickerRect();
        float cx = rect.exactCenterX();
        float cy = rect.exactCenterY();

        float x = MotionEventCompat.getX(e2, 0);
        float y = MotionEventCompat.getY(e2, 0);

        double[] bp = {rect.right - cx, rect.bottom - cy};
        double[] lp = {x - cx, y - cy};
        double la = getVectorDegrees(lp) - getVectorDegrees(bp);
        double lineAngle = Math.toDegrees(la);
        double lb = getVectorLength(bp);
        double lineLengh = getVectorLength(lp);
        double scale = lineLengh/lb;

        currentSticker.setRotation((float) lineAngle);
        currentSticker.setScaleFactor((float) scale);
    }

    private double getVectorLength(double[] v) {
        return Math.hypot(v[0], v[1]);
    }


    /**
     * Returns the angle in radians from atan2(y, x), from -π to π; the caller converts the
     * difference to degrees.
     */
    private double getVectorDegrees(double[] v) {
        return Math.atan2(v[1], v[0]);
    }

    private Action createStickerCurrentAction(){
        return new StickerViewAction(copyStickerViewDataList());
    }



    /**
     * History entry whose execute replaces all stickers with the stored list.
     */
    class StickerViewAction implements Action{
        private List<StickerView.StickerViewData> dataList = new ArrayList<>();

        /**
         * The list is copied into the action's own list, so later changes to the caller's list do
         * not change this entry.
         */
        public StickerViewAction(List<StickerView.StickerViewData> list){
            dataList.addAll(list);
        }

        @Override
        public void execute() {
            setStickerViews(dataList);
        }

    }

    public void setActionControllerListener(ActionController.ActionChangeListener actionChangeListener){
        stickerActionController.setActionChangeListener(actionChangeListener);
    }


    /**
     * Notified at the start of every action down, before any hit test.
     */
    public interface ActionDownListener{
        void onStickerViewGroupActionDown();
    }

    public void setActionDownListener(ActionDownListener listener){
        this.listener = listener;
    }


}
