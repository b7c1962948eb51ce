/*
 * Opens the image named by the launching Intent's data, decodes it against a size bound of at most
 * 960 pixels, turns it upright by its EXIF rotation and shows it in a CropView under a toolbar.
 * onCreate stops as soon as a loading step has finished the activity with a toast. The rotate
 * button turns the image a further -90 degrees per tap. The crop menu item crops and saves through
 * BitmapUtils; a non-null saved Uri is returned as RESULT_OK. Back and the toolbar navigation both
 * ask before leaving.
 */
package lib.image.crop;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import lib.image.R;
import lib.image.util.BitmapUtils;
import lib.image.util.FileUtils;

/**
 * 附加功能
 * 透過 Intent 傳遞參數, 使用 putExtra() 方法
 * 1.(String)	"saveFolderName":	設定儲存資料夾, 未填預設 "SweetRing"
 * 2.(String)	"saveFileName":		設定儲存檔名, 未填預設 "${System.currentTimeMillis()}.jpg"
 * 3.(Color)	"toolbarBackgroundColor":	設定 ToolBar 背景顏色
 * 4.(Color)	"titleTextColor":	設定 ToolBar 字體顏色
 */
public class CropActivity extends AppCompatActivity implements View.OnClickListener,
		BitmapUtils.SaveBitmapTask.SaveBitmapListener, Toolbar.OnMenuItemClickListener {
	private static final String TAG = CropActivity.class.getSimpleName();

	/**
	 * Request code matched in onActivityResult to forward a result as this activity's own.
	 */
	private static final int REQUEST_CODE_PHOTO_PROCESS = 5;

	/**
	 * Both sizes are 960, so getMaxImageSize yields 960 or a smaller texture limit.
	 */
	private static final int SIZE_DEFAULT = 960;
	private static final int SIZE_LIMIT = 960;

	private File sourceFile;
	private Bitmap imageBitmap;
	private ProgressDialog progressDialog;
	private CropView cropView;
	private float currentRotation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// parseUri and preparePhotoBitmap signal failure only by calling finish(), so
		// isFinishing() is checked after each; otherwise a null file or bitmap would reach the
		// next step or the layout.
		parseUri();
		if (isFinishing()) {
			return;
		}

		preparePhotoBitmap();
		if (isFinishing()) {
			return;
		}

		setContentView(R.layout.activity_crop);
		layoutContentView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers an activity that finished before any bitmap was decoded.
		if (imageBitmap != null && !imageBitmap.isRecycled()) {
			imageBitmap.recycle();
		}
		imageBitmap = null;
	}

	private void parseUri() {
		if (getIntent() == null || getIntent().getData() == null) {
			showFormatNotSupportToast();
			return;
		}
		// The EXIF read and the decode below work from a File, so the Uri must resolve to a path;
		// a null path counts as an unsupported image.
		String path = FileUtils.getPath(this, getIntent().getData());
		if (path == null) {
			showFormatNotSupportToast();
			return;
		}
		sourceFile = new File(path);
	}

	private void preparePhotoBitmap() {
		if (sourceFile == null) {
			showFormatNotSupportToast();
			return;
		}

		// Rotation is read from the original file, then applied to the decoded bitmap.
		int rotation = BitmapUtils.getExifRotation(sourceFile);
		int maxSize = getMaxImageSize();
		Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromUri(this, Uri.fromFile(sourceFile), maxSize, maxSize);
		if (bitmap == null) {
			showFormatNotSupportToast();
			return;
		}

		// 根據角度旋轉 Bitmap
		imageBitmap = BitmapUtils.rotateBitmapForPortrait(bitmap, rotation);
	}

	private void layoutContentView() {
		// 初始化 ToolBar（含標題及 menu 顯示）
		layoutToolbar();

		// 裁切框
		layoutCropView();

		// 圖片旋轉鈕
		layoutRotateImageButton();
	}

	private void layoutToolbar() {
		Toolbar toolbar = (Toolbar)findViewById(R.id.crop_toolbar);
		toolbar.inflateMenu(R.menu.menu_crop);
		// Toolbar colors come from integer extras, with resource colors when an extra is absent.
		toolbar.setBackgroundColor(getIntent().getIntExtra("toolbarBackgroundColor", getResources().getColor(R.color.toolbar_bg_color)));
		toolbar.setTitle(getString(R.string.crop_title));
		toolbar.setTitleTextColor(getIntent().getIntExtra("titleTextColor", getResources().getColor(R.color.primary_text_default_material_light)));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showExitDialog();
			}
		});
		toolbar.setOnMenuItemClickListener(this);
	}

	private void layoutCropView() {
		cropView = (CropView)findViewById(R.id.crop_cropView);
		cropView.setImageBitmap(imageBitmap);
		cropView.setGestureEnable(true);
	}

	private void layoutRotateImageButton() {
		// 圖片旋轉鈕
		findViewById(R.id.crop_rotateImageButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.crop_rotateImageButton) {
			onRotateImageButtonClicked();
		}
	}

	private void onRotateImageButtonClicked() {
		// Kept as a running total, not wrapped: taps give -90, -180, -270, -360 and so on, and the
		// total is passed each time.
		currentRotation -= 90;
		cropView.setImageRotate(currentRotation);
	}

	private void showProgressDialog() {
		// A new dialog on every call; onSaveBitmapFinished dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("處理中...");
		progressDialog.show();
	}

	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Writable only when mounted read-write; the readable check also accepts
		// MEDIA_MOUNTED_READ_ONLY.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	private int getMaxTextureSize() {
		int[] maxSize = new int[1];
		// The array starts at 0, and a 0 result is treated in getMaxImageSize as no usable limit.
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
		return maxSize[0];
	}

	private int getMaxImageSize() {
		int textureLimit = getMaxTextureSize();
		if (textureLimit == 0) {
			return SIZE_DEFAULT;
		} else {
			// A texture limit of 4096 gives 960; a limit of 512 gives 512.
			return Math.min(textureLimit, SIZE_LIMIT);
		}
	}

	private void showFormatNotSupportToast() {
		Toast.makeText(this, "請使用其它照片", Toast.LENGTH_SHORT).show();
		// Calls finish() straight after queueing the toast, which the isFinishing() checks in
		// onCreate depend on.
		finish();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// True marks the crop item as handled; any other item is reported unhandled.
		if (item.getItemId() == R.id.menuCrop_cropFinish) {
			onCropMenuItemClicked();
			return true;
		}
		return false;
	}

	private void onCropMenuItemClicked() {
		showProgressDialog();

		File saveFile = (File)getIntent().getSerializableExtra("saveFile");
		// The crop is taken before the save settings are read; the save reports back through
		// onSaveBitmapFinished.
		Bitmap croppedBitmap = cropView.cropImage(true);
		if (saveFile == null) {
			saveFile = new File(getCacheDir(), "crop." + Bitmap.CompressFormat.JPEG.name());
		}
		String saveFolderName = getIntent().getStringExtra("saveFolderName");
		String saveFileName = getIntent().getStringExtra("saveFileName");
		// A missing folder name becomes "SweetRing" and a missing file name the current time in
		// milliseconds plus ".jpg".
		BitmapUtils.saveBitmapToFilePath(this, croppedBitmap, saveFolderName == null ? "SweetRing" : saveFolderName, saveFileName == null ? System.currentTimeMillis() + ".jpg" : saveFileName, this, false);
	}

	@Override
	public void onSaveBitmapFinished(Uri uri) {
		// Dismissed in both cases; on a null Uri the activity stays open so the user can retry or
		// leave.
		progressDialog.dismiss();

		if (uri == null) {
			return;
		}

		setResult(RESULT_OK, new Intent().setData(uri));
		finish();
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	/**
	 * Confirming finishes without setting a result here, so the caller gets RESULT_CANCELED.
	 */
	private void showExitDialog() {
		ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.AlertDialog_AppCompat_Light);
		new AlertDialog.Builder(context).setCancelable(true)
			.setMessage("是否要離開照片編輯頁面?")
			.setTitle("離開")
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PHOTO_PROCESS) {
			onPhotoProcessingActivityResult(resultCode, data);
		}
	}

	// 進階編輯結束後的回傳結果
	private void onPhotoProcessingActivityResult(int resultCode, Intent data) {
		// Only RESULT_OK is forwarded, with its data unchanged; other results keep this screen
		// open.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

}
