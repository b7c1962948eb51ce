/*
 * Loads, orients, resizes and saves photo bitmaps. Decoding from a Uri goes through one
 * content-resolver helper that returns null on any failure; a first pass reads only the bounds to
 * pick a power-of-two sample size, then a full decode follows and the result is fitted into the
 * requested box. Saving runs on an AsyncTask that creates the folder, writes a JPEG at quality 90
 * and reports the file Uri, or null, on the main thread.
 */
package lib.image.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {

    /**
     * Clockwise degrees (0, 90, 180 or 270) that turn the file's pixels upright, from its EXIF
     * orientation; 0 when there is none.
     */
    public static int getExifRotation(File file) {
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // A file that cannot be read counts as upright.
            return 0;
        }
    }

    /**
     * Decodes the image at a power-of-two sample that keeps it at least reqWidth x reqHeight, then
     * scales it down to fit within that box, keeping its aspect. Null when it can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the size, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        decodeStream(context, uri, options);
        // A size that is not positive means the stream could not be opened or read as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // A null decode passes through fitInto as null.
        return fitInto(decodeStream(context, uri, options), reqWidth, reqHeight);
    }

    public static Bitmap decodeNoSampledBitmapFromUri(Context context, Uri uri) {
        // Full-size decode with no options; a null Uri gives null without reaching the resolver.
        return uri == null ? null : decodeStream(context, uri, null);
    }

    public static Bitmap decodeSampledBitmapFromResourceId(Context context, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // Unlike the Uri path, nothing checks the size or fits the result afterwards, so the
        // bitmap is only sampled and can be larger than the box.
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * Turns the bitmap clockwise by the given degrees; 0 returns it unchanged.
     */
    public static Bitmap rotateBitmapForPortrait(Bitmap bitmap, int degrees) {
        // 360 and -360 also return the same object, so callers cannot count on getting a new
        // bitmap.
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The source bitmap is not recycled here; a 90 or 270 turn swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap as a JPEG to folderName/fileName on external storage in the background and
     * hands the file's Uri, or null when it could not be written, to the listener on the main
     * thread. recycle frees the bitmap once written.
     */
    public static void saveBitmapToFilePath(Context context, Bitmap bitmap, String folderName, String fileName,
                                            SaveBitmapTask.SaveBitmapListener listener, boolean recycle) {
        // folderName is taken relative to the external storage root; the task creates it if it is
        // missing.
        File folder = new File(Environment.getExternalStorageDirectory(), folderName);
        new SaveBitmapTask(bitmap, new File(folder, fileName), listener, recycle).execute();
    }

    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A requested size that is not positive means no sampling at all.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // Doubles while one more halving still keeps both sides at or above the request. Example:
        // 4000x3000 for 1000x1000 passes at 2 (2000x1500) but fails at 4 (1000x750, height too
        // small), so the sample is 2.
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private static Bitmap fitInto(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        // The smaller ratio makes both sides fit: 2000x1500 into 1000x1000 takes min(0.5, 0.67) =
        // 0.5 and gives 1000x750.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // createScaledBitmap can hand back the same object when the size is unchanged; only a
        // distinct input is freed, since only the scaled bitmap is returned.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // openInputStream may return null, which gives null here as well.
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * AsyncTask instances run only once, so each save builds a new task.
     */
    public static class SaveBitmapTask extends AsyncTask<Void, Void, Uri> {
        public interface SaveBitmapListener {
            void onSaveBitmapFinished(Uri uri);
        }

        private Bitmap bitmap;
        private File file;
        private SaveBitmapListener listener;
        private boolean recycle;

        SaveBitmapTask(Bitmap bitmap, File file, SaveBitmapListener listener, boolean recycle) {
            this.bitmap = bitmap;
            this.file = file;
            this.listener = listener;
            this.recycle = recycle;
        }

        @Override
        protected Uri doInBackground(Void... voids) {
            File folder = file.getParentFile();
            // Returns null when the folder is missing and cannot be created; this happens before
            // the try, so the bitmap is not recycled in that case.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return null;
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // compress reports false when it cannot write the bitmap, which also ends in null.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    return null;
                }
                return Uri.fromFile(file);
            } catch (IOException e) {
                return null;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                // Runs after every write attempt, whether it worked or not, so with recycle set
                // the caller must not use the bitmap again.
                if (recycle) {
                    bitmap.recycle();
                }
            }
        }

        @Override
        protected void onPostExecute(Uri uri) {
            // The Uri, or null on failure, is delivered on the main thread.
            if (listener != null) {
                listener.onSaveBitmapFinished(uri);
            }
        }
    }
}
