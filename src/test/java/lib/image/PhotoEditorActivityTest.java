/*
 * Drives the photo editor, the crop screen and the photo-processing screen under Robolectric with
 * native graphics, feeding each a generated two-colour JPEG and checking the file it returns. Each
 * test builds the activity from an intent whose data is the photo and idles the main looper so the
 * image loads. It then simulates clicks and drags and presses the toolbar's finish item through
 * finishWithJpeg, which asserts RESULT_OK and decodes the JPEG at the result's path. Pixel checks
 * go through isColor, with a tolerance for JPEG colour shifts, and isSticker counts anything
 * neither red nor blue as sticker or stroke.
 */
package lib.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import lib.image.crop.CropActivity;
import lib.image.processing.PhotoProcessingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorActivityTest {
    /**
     * The colour of the test photo's left half; BLUE fills the right half, and pixels are compared
     * against both only within isColor's tolerance.
     */
    private static final int RED = 0xFFE02020;
    private static final int BLUE = 0xFF2020E0;

    @Before
    public void saveInline() {
        // Runs AsyncTask work on the calling thread, so a save started by a finish action has
        // completed before finishWithJpeg reads the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Started as the chat starts it (720 px, crop/filter/sticker/paint, the photo's own shape). */
    @Test
    public void editorAsTheChatStartsItSavesTheEditsAsAJpegOfSavadpi() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class)
                .setData(photo()).putExtra("savadpi", 720).putExtra("edittype", 15).putExtra("cropType", 1);
        ActivityController<PhotoEditorActivity> controller = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup();
        PhotoEditorActivity activity = controller.get();
        idle();
        View cropView = activity.findViewById(R.id.activityPhotoEditor_cropView);
        // Drags are measured from the crop view's centre, so the same offsets hit the same part of
        // the photo whatever size the view is laid out at.
        int cx = cropView.getWidth() / 2, cy = cropView.getHeight() / 2;
        drag(cropView, cx, cy, cx + 30, cy);
        activity.findViewById(R.id.activityPhotoEditor_stickersImageView).performClick();
        clickSticker(activity);
        activity.findViewById(R.id.activityPhotoEditor_paintImageView).performClick();
        // With the paint tool active, this draws an 80 px horizontal stroke 40 px above the
        // centre.
        drag(cropView, cx - 40, cy - 40, cx + 40, cy - 40);

        Bitmap saved = finishWithJpeg(activity, R.id.activityPhotoEditor_toolbar, R.id.menuPhotoEditor_actionFinish);
        assertEquals(720, Math.max(saved.getWidth(), saved.getHeight()));
        // After the sticker is placed at the centre, the point 50 px left of the saved image's
        // centre must be neither red nor blue.
        assertTrue(isSticker(saved.getPixel(saved.getWidth() / 2 - 50, saved.getHeight() / 2)));
        controller.destroy();
    }

    /** A sticker moved right of centre on a turned photo is saved where the screen shows it. */
    @Test
    public void stickerOnATurnedPhotoIsSavedWhereItIsShown() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class).setData(photo());
        ActivityController<PhotoEditorActivity> controller = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup();
        PhotoEditorActivity activity = controller.get();
        idle();
        // The rotation comes before the sticker, so the sticker's saved position has to be mapped
        // through the turned photo.
        activity.findViewById(R.id.activityPhotoEditor_rotateImageView).performClick();
        activity.findViewById(R.id.activityPhotoEditor_stickersImageView).performClick();
        clickSticker(activity);
        View cropView = activity.findViewById(R.id.activityPhotoEditor_cropView);
        int cx = cropView.getWidth() / 2, cy = cropView.getHeight() / 2;
        drag(cropView, cx, cy, cx + 100, cy);

        Bitmap saved = finishWithJpeg(activity, R.id.activityPhotoEditor_toolbar, R.id.menuPhotoEditor_actionFinish);
        float density = activity.getResources().getDisplayMetrics().density;
        // Converts screen pixels to saved pixels: the saved width over the crop view's shorter
        // side less 32 * density. For instance, a 400 px side at density 1 leaves 368 px, and a
        // 720 px saved width then gives about 1.96, so 100 screen px become about 196.
        float scale = saved.getWidth() / (Math.min(cropView.getWidth(), cropView.getHeight()) - 32 * density);
        // The point checked sits 100 screen px right and 30 down from the centre, both converted
        // with the same scale.
        assertTrue(isSticker(saved.getPixel((int) (saved.getWidth() / 2 + 100 * scale), (int) (saved.getHeight() / 2 + 30 * scale))));
        controller.destroy();
    }

    /** Crop: the photo dragged right leaves the red half under the crop's centre. */
    @Test
    public void cropActivityReturnsTheCropAsDragged() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).setData(photo());
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        idle();
        View cropView = activity.findViewById(R.id.crop_cropView);
        int cx = cropView.getWidth() / 2, cy = cropView.getHeight() / 2;
        drag(cropView, cx, cy, cx + 30, cy);

        Bitmap saved = finishWithJpeg(activity, R.id.crop_toolbar, R.id.menuCrop_cropFinish);
        // Only if the drag moved the image rightward is the point 10 px right of the centre still
        // inside the red half.
        assertTrue(isColor(saved.getPixel(saved.getWidth() / 2 + 10, saved.getHeight() / 2), RED));
    }

    @Test
    public void photoProcessingActivityReturnsTheFilteredPhoto() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoProcessingActivity.class).setData(photo());
        ActivityController<PhotoProcessingActivity> controller = Robolectric.buildActivity(PhotoProcessingActivity.class, intent).setup();
        PhotoProcessingActivity activity = controller.get();
        idle();
        activity.findViewById(R.id.photoProcessing_bottomMenuFilterButton).performClick();
        idle();
        RecyclerView filters = activity.findViewById(R.id.photoProcessing_bottomFilterRecyclerView);
        // Clicks the second filter row; the idle after opening the menu lets the RecyclerView bind
        // that row first.
        filters.findViewHolderForAdapterPosition(1).itemView.performClick();
        Toolbar toolbar = activity.findViewById(R.id.photoProcessing_toolbar);
        // Confirms the filter with the ok item before the done item saves the photo.
        toolbar.getMenu().performIdentifierAction(R.id.menuPhotoProcessingAction_okActionItem, 0);

        Bitmap saved = finishWithJpeg(activity, R.id.photoProcessing_toolbar, R.id.menuPhotoProcessing_doneActionItem);
        // A quarter of the width lies in the red half at any saved size, so the filtered pixel
        // there must stay near red.
        assertTrue(isColor(saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2), RED));
        controller.destroy();
    }

    /** A sticker from the first category at the centre and a stroke across the red and blue halves below it. */
    @Test
    public void photoProcessingActivitySavesAStickerAndAStroke() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoProcessingActivity.class).setData(photo());
        ActivityController<PhotoProcessingActivity> controller = Robolectric.buildActivity(PhotoProcessingActivity.class, intent).setup();
        PhotoProcessingActivity activity = controller.get();
        idle();
        View view = activity.findViewById(R.id.photoProcessing_photoProcessingView);
        Toolbar toolbar = activity.findViewById(R.id.photoProcessing_toolbar);
        activity.findViewById(R.id.photoProcessing_bottomMenuStickerButton).performClick();
        idle();
        clickItem(activity, R.id.photoProcessing_bottomStickerCategoryRecyclerView);
        clickItem(activity, R.id.photoProcessing_bottomStickerContentRecyclerView);
        toolbar.getMenu().performIdentifierAction(R.id.menuPhotoProcessingAction_okActionItem, 0);
        activity.findViewById(R.id.photoProcessing_bottomMenuPaintButton).performClick();
        // The stroke runs 20 px above the view's bottom edge, from 40 px left to 40 px right of
        // the centre.
        int cx = view.getWidth() / 2, y = view.getHeight() - 20;
        drag(view, cx - 40, y, cx + 40, y);
        toolbar.getMenu().performIdentifierAction(R.id.menuPhotoProcessingAction_okActionItem, 0);

        Bitmap saved = finishWithJpeg(activity, R.id.photoProcessing_toolbar, R.id.menuPhotoProcessing_doneActionItem);
        // These reads use the view's coordinates directly on the saved bitmap.
        assertTrue(isSticker(saved.getPixel(cx - 20, view.getHeight() / 2)));
        // One pixel left of the centre, on the stroke's row, must be covered by the stroke.
        assertTrue(isSticker(saved.getPixel(cx - 1, y)));
        // A point a quarter of the way down and inside the red half must still show the photo.
        assertTrue(isColor(saved.getPixel(cx - 40, view.getHeight() / 4), RED));
        controller.destroy();
    }

    /**
     * Idles first so the list has bound its rows, because findViewHolderForAdapterPosition returns
     * null for an unbound position. The click goes to the row's stickerAdapter_button, not to the
     * row itself.
     */
    private void clickItem(Activity activity, int list) {
        idle();
        RecyclerView items = activity.findViewById(list);
        items.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.stickerAdapter_button).performClick();
    }

    /** 400x300 JPEG, left half red, right half blue. */
    private Uri photo() throws Exception {
        // Draws red over x 0 to 200 on a blue fill, so the halves meet at the centre, then writes
        // the image as a quality-95 JPEG in the cache dir and returns its file URI.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BLUE);
        Paint paint = new Paint();
        paint.setColor(RED);
        new Canvas(bitmap).drawRect(0, 0, 200, 300, paint);
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return Uri.fromFile(file);
    }

    private void clickSticker(Activity activity) {
        // Picks the first sticker in the photo editor's own sticker list.
        clickItem(activity, R.id.activityPhotoEditor_StickerRecyclerView);
    }

    /**
     * Presses the toolbar item and idles so the save and finish can run. It then checks that the
     * activity is finishing with RESULT_OK and that the file at the result intent's path decodes
     * as a JPEG; decodeStream fills options.outMimeType.
     */
    private Bitmap finishWithJpeg(Activity activity, int toolbarId, int itemId) throws Exception {
        ((Toolbar) activity.findViewById(toolbarId)).getMenu().performIdentifierAction(itemId, 0);
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getData().getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(path), null, options);
        assertEquals("image/jpeg", options.outMimeType);
        return saved;
    }

    /**
     * Sends DOWN, then five MOVEs at equal steps 10 ms apart, then UP at +60 ms, so views that
     * track motion see a gradual drag. For example, x0 100 to x1 130 passes through 106, 112, 118,
     * 124 and 130.
     */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms and runs everything that falls due, so posted
        // and delayed work such as loading and layout completes.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
    }

    private static boolean isColor(int pixel, int color) {
        // Sums the absolute red, green and blue differences and accepts totals under 90; a JPEG
        // pixel off by 20, 10 and 15 scores 45 and matches.
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 90;
    }

    private static boolean isSticker(int pixel) {
        // The sticker and stroke colours are only known to differ from the photo, so any pixel far
        // from both halves counts.
        return !isColor(pixel, RED) && !isColor(pixel, BLUE);
    }
}
