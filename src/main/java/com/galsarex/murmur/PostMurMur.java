/*
 * Builds a post from a message and up to nine images, and saves it to the local iPartDB before
 * handing it to a MurMur_Sender. Images arrive from share intents, the camera, the gallery,
 * PhotoExplorer, the photo editor and the handler, and each one passes through addNewImage. That
 * method adds a murmur_sendPic row, shows a thumbnail and queues the image on the
 * UploadToPhotoCloud process, whose callbacks later rewrite or delete that row. All rows for one
 * post share the seconds timestamp in this_index as data_id. The visibility option is a small bit
 * set that is read from and saved to SharedPreferences and edited in MurMurPrivateSetting.
 */
package com.galsarex.murmur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.db.iPartDB;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.part.IpartActivity;
import com.galsarex.photo.Pbox;
import com.galsarex.photo.PhotoExplorer;
import com.galsarex.record.Error_log;
import com.ed.mvc.controller.AccountKitController;
import com.ed.mvc.controller.ImagePickerController;
import com.ed.mvc.tool.OpenGallery;
import com.ed.mvc.tool.PermissionTool;
import com.kbeanie.multipicker.api.ImagePicker;

import galsarex.com.eddate.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.image.PhotoEditorActivity;

public class PostMurMur extends IpartActivity {
	/**
	 * Images currently attached to the post, in the order their thumbnails were added; the caps of
	 * nine are checked against its size.
	 */
	LinkedList<Pbox> imArr = new LinkedList<Pbox>();
	/**
	 * Upload queue created in init with uploadEvent as its callback; addNewImage feeds it, and
	 * onDestroy ends it only when no sender took over.
	 */
	UploadToPhotoCloud process;
	iPartDB db;
	/**
	 * Last image Uri picked or edited; the 1978 result falls back to it when the editor returns no
	 * data.
	 */
	Uri chioceImage;
	/**
	 * Seconds timestamp used as data_id for the text row and every picture row of this post; it is
	 * set once, when still 0, and then reused.
	 */
	int this_index = 0;
	int customRecordOption;
	private ImagePickerController imagePickerController;
	private ImagePicker imagePicker;
	private OpenGallery openGallery;
	private TextView private_text;
	MurMur_Sender sender;
	/**
	 * Bit set for visibility: bits 1, 2 and 4 pick one of three modes and bit 8 adds a flag, so
	 * the default 9 is 8|1.
	 */
	private byte publishOption = 9; // Temp publish Options
	/**
	 * Stored in the time column of every row this screen writes, so the text and its pictures
	 * carry the same value.
	 */
	private int createTime = (int) (System.currentTimeMillis() / 1000);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_me);
		// When checkMobileAuth returns true, the screen is backed out of through onBackPressed.
		if (new AccountKitController(self).checkMobileAuth()) {
			self.onBackPressed();
		}
		imagePicker = new ImagePicker(self);
		imagePickerController = new ImagePickerController(this);
		openGallery = new OpenGallery(this);
		UserConfig.getInstance().Load(self);
		Error_log.SaveTrack("發心情貼");

		findViewById(R.id.ibtn_photo).setOnClickListener(uploadClickListener);


		// init later sets a new listener on btn_home, which replaces this one and adds a slide
		// transition.
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A "promotion" extra is kept in the static AppConfig.promotion, which send later reads to
		// decide whether to show the promotion dialog.
		if (getIntent() != null) {
			if (getIntent().getExtras() != null) {
				if (getIntent().getExtras().containsKey("promotion")) {
					AppConfig.promotion = getIntent().getStringExtra("promotion");
				}
			}
		}

		db = new iPartDB(self);
		init();
	}

	void init() {
		if (this_index == 0)
			this_index = (int) (System.currentTimeMillis() / 1000);
		// The upload process must exist before any handle* call below, because addNewImage pushes
		// each accepted box into it.
		process = new UploadToPhotoCloud(uploadEvent);
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			String type = intent.getType();
			RareFunction.debug("AiOut", "action: " + action, 2);
			RareFunction.debug("AiOut", "type: " + type, 2);
			if (Intent.ACTION_SEND.equals(action) && type != null) {
				RareFunction.debug("ACTION_SEND", 4);
				if ("text/plain".equals(type)) {
					handleSendText(intent); // Handle text being sent
				} else if (type.startsWith("image/")) {
					handleSendImage(intent); // Handle single image being sent
				}
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
				RareFunction.debug("ACTION_SEND_MULTIPLE", 4);
				if (type.startsWith("image/")) {
					handleSendMultipleImages(intent); // Handle multiple images being sent
				}
			} else {
				// Handle other intents, such as being started from the home screen
				RareFunction.debug("oh no~~~~~~~~~~~~~~~~~~~~", 4);
			}
		}

		ImageButton ibtn = (ImageButton) findViewById(R.id.ibtn_photo);
		ibtn.setOnClickListener(uploadClickListener);

		ibtn = (ImageButton) findViewById(R.id.ibtn_addimg);
		ibtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] MEDIA_PROJECTIONS = {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID};
				// The thumbnail query only checks whether the device has any images: with at least
				// one row PhotoExplorer opens, and otherwise the system picker opens with 7002.
				Cursor mTempCursor = PostMurMur.this.self.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MEDIA_PROJECTIONS, null, null, null);
				if (mTempCursor != null) {
					if (mTempCursor.moveToFirst()) {
						Intent intent;
						byte i;
						//photo explorer
						i = 0;
						// The paths already attached are passed as dataSet, and the 117 result
						// replaces the whole selection with whatever the explorer returns.
						String[] strs = new String[imArr.size()];
						while (i < strs.length) {
							strs[i] = imArr.get(i).path;
							i++;
						}
						intent = new Intent(self, PhotoExplorer.class);
						intent.putExtra("select_limit", (byte) 9);
						intent.putExtra("dataSet", strs);
						self.startActivityForResult(intent, 117);
					} else {
						takePicture(7002);
					}
					mTempCursor.close();
					mTempCursor = null;
				} else {
					takePicture(7002);
				}
			}
		});


		//private option button
		private_text = (TextView) findViewById(R.id.private_text);
		setPrivate_text();
		ibtn = (ImageButton) findViewById(R.id.ibtn_private_option);
		// The last option confirmed with btn_ok is restored from this preference, with 9 as the
		// default when nothing was saved.
		SharedPreferences customPrivateSetting = getSharedPreferences("customPrivateSetFile", Context.MODE_PRIVATE);
		try {
			customRecordOption = customPrivateSetting.getInt("customPrivateSet", 9);
			publishOption = (byte) customRecordOption;
			setPrivate_text();

			// The icon depends on which of bits 1, 2 and 4 is set and on whether bit 8 is set. For
			// example, 9 gives case 1 with bit 8 and so mur_limit_1, while 4 gives
			// mur_limit_3_off. A value with more than one low bit, such as 3, matches no case and
			// leaves the icon unchanged.
			switch (publishOption & 7) {
				case 1://自己
					if ((publishOption & 8) == 8)//only star
						ibtn.setImageResource(R.drawable.mur_limit_1);
					else//not only star
						ibtn.setImageResource(R.drawable.mur_limit_1_off);
					break;
				case 2://对方
					if ((publishOption & 8) == 8)//only star
						ibtn.setImageResource(R.drawable.mur_limit_2);
					else//not only star
						ibtn.setImageResource(R.drawable.mur_limit_2_off);
					break;
				case 4://公开
					if ((publishOption & 8) == 8)//only star
						ibtn.setImageResource(R.drawable.mur_limit_3);
					else//not only star
						ibtn.setImageResource(R.drawable.mur_limit_3_off);
					break;
			}
		} catch (Exception e) {
			// If reading the preference throws, only customRecordOption falls back to 9;
			// publishOption keeps whatever value it had.
			customRecordOption = 9;
		}

		((TextView)findViewById(R.id.private_title)).setText(getString(R.string.ezdating_string00000183)+":");

		View div = findViewById(R.id.div_private_option);
		div.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current bits go to the settings screen, and its reply arrives as the result
				// code of request 9995.
				Intent intent = new Intent(self, MurMurPrivateSetting.class);
				intent.putExtra("optionVal", publishOption);
				startActivityForResult(intent, 9995);
			}
		});

		div = findViewById(R.id.btn_home);
		div.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
			}
		});

		div = findViewById(R.id.btn_ok);
		div.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The option is saved before sending, so the next post starts with it even if send
				// stops early on a validation error.
				customRecordOption = publishOption;
				customPrivateSetting.edit().putInt("customPrivateSet", customRecordOption).commit();
				send();
			}
		});
	}

	private View.OnClickListener uploadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A size above 8 means nine images are already attached, so a toast with the limit
			// filled in as 9 is shown instead of the picker dialog.
			if (imArr.size() > 8) {
				Toast.makeText(self, StringParser.iPairStrFormat(PostMurMur.this.getString(R.string.ezdating_string00000214), "9"), Toast.LENGTH_SHORT).show();
			} else {
				if (PermissionTool.isPhotoGrantedPermission(self)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setTitle(R.string.ezdating_string00000027);
					builder.setItems(R.array.upload_picture_choice, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 opens the camera with request 7001, only when camera
							// permission is granted. Item 1 opens the gallery with 7002 through
							// openGallery, whose result returns as request 3111.
							switch (which) {
								case 0:
									if (PermissionTool.isCameraGrantedPermission(self)) {
										imagePickerController.openCamera(7001, false);
									}
									break;
								case 1:
									openGallery.openGalleryIntent(7002, imagePicker,true);
									break;
							}
							dialog.dismiss();
						}
					});
					builder.show();
				}
			}
		}
	};

	/**
	 * Builds the option label in two parts: the mode, checking bit 4 before bit 2, and then a
	 * comma with an extra string when bit 8 is set. For example, 9 has neither 4 nor 2, so it
	 * gives string00000184 followed by "," and string00000186.
	 */
	private void setPrivate_text() {
		String message = "";
		//第一部分
		if ((publishOption & 4) == 4) {//公開
			message += self.getString(R.string.ezdating_string00000185);
		} else if ((publishOption & 2) == 2) {//對方
			message += self.getString(R.string.ezdating_string00000113);
		} else {//自己
			message += self.getString(R.string.ezdating_string00000184);
		}

		//第二部分
		message += ((publishOption & 8) > 0) ?
				"," + self.getString(R.string.ezdating_string00000186) : "";
		private_text.setText(message);
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 995 carries a file path in obj and adds it as an image; any exception from
			// building or adding the box is ignored.
			if (msg.what == 995) {
				try {
					Pbox box = new Pbox(msg.obj.toString());
					if (this_index == 0)
						this_index = (int) (System.currentTimeMillis() / 1000);
					box.index_key = this_index;
					addNewImage(box);
				} catch (Exception ex) {
				}
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		if (this_index == 0)
			this_index = (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * The upload process reports through these callbacks. Success rewrites the picture row with
	 * the server image_id and suffix under the same data_id, and failure deletes every row for
	 * that file_path.
	 */
	UploadEvent uploadEvent = new UploadEvent() {

		@Override
		public void onPhotoUploadSuccess(String filePath, String image_id, String image_suffix) {
			ContentValues values = new ContentValues();
			RareFunction.debug("AiOut", "box.getIndex_key():" + PostMurMur.this.this_index, 2);
			RareFunction.debug("AiOut", "box.getImagePath():" + filePath, 2);
			RareFunction.debug("AiOut", "json.getString(\"image_id\"):" + image_id, 2);
			RareFunction.debug("AiOut", "json.getString(\"image_suffix\"):" + image_suffix, 2);
			values.put("data_id", PostMurMur.this.this_index);
			values.put("file_path", filePath);
			values.put("image_id", image_id);
			values.put("image_suffix", image_suffix);
			// backet_id is always written as an empty string here.
			values.put("backet_id", "");
			values.put("time", createTime);
			PostMurMur.this.db.replace("murmur_sendPic", values);
		}

		@Override
		public void onPhotoUploadFail(String filePath) {
			PostMurMur.this.db.delete("murmur_sendPic", "file_path", new String[]{filePath});
		}

	};

	/**
	 * The first check allows up to nine images. A post with no image is refused with a toast, so
	 * text alone cannot be sent from here.
	 */
	private void send() {
		if (imArr.size() > 9) {
			Toast.makeText(self, getString(R.string.ezdating_string00000214).replaceAll("##", "9"), Toast.LENGTH_SHORT).show();
			return;
		} else if (imArr.size() == 0) {
			Toast.makeText(self, R.string.ezdating_string00000128, Toast.LENGTH_SHORT).show();
			return;
		}
		if (save_text()) {
			// A non-empty promotion triggers a dialog. The first button sends with the promotion
			// and clears it; the second sends with null and leaves AppConfig.promotion set.
			if (AppConfig.promotion != null && !"".equals(AppConfig.promotion) && imArr.size() > 0) {
				try {
					final DialogBuilder talk = new DialogBuilder(self, 0);
					talk.setMessage("")
							.setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									talk.dismiss();
									RareFunction.ToastMsg(PostMurMur.this.self, "galsarex_error00001839");
									sender = new MurMur_Sender(self, PostMurMur.this.this_index, process, AppConfig.promotion);
									sender.start();
									setResult(1);
									AppConfig.promotion = null;
									finish();
									overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
								}
							}).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							talk.dismiss();
							sender = new MurMur_Sender(self, PostMurMur.this.this_index, process, null);
							sender.start();
							setResult(1);
							finish();
							overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
						}
					}).show();
				} catch (Exception ex) {
					Error_log.ipart_ErrProcess(ex);
				}
			} else {
				ga.sendEvent("我的自拍", "發佈自拍", null, 1);
				// The sender gets this_index and the same upload process, so onDestroy leaves the
				// process running once sender is non-null. setResult(1) tells the caller that a
				// post was started.
				sender = new MurMur_Sender(this, this_index, process, null);
				sender.start();
				setResult(1);
				finish();
				overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
			}
		}
	}

	/**
	 * Writes the text row for this post and returns false on any rejection, which stops send.
	 * Messages over 500 characters are refused with a toast.
	 */
	private boolean save_text() {
		if (db == null)
			db = new iPartDB(this);
		EditText edt_msgdata = (EditText) findViewById(R.id.edt_message);
		if (edt_msgdata.getText() == null) {
			Toast.makeText(self, "ERROR", Toast.LENGTH_SHORT).show();
			return false;
		} else if (edt_msgdata.getText().toString().length() > 500) {
			Toast.makeText(self, "galsarex_error00001229", Toast.LENGTH_SHORT).show();
			return false;
		} else if ("".equals(edt_msgdata.getText().toString().trim()) && imArr.size() == 0) {
			return false;
		}

		// replace keeps a single murmur_textandpic row per data_id, storing the trimmed text, the
		// option bits and createTime.
		ContentValues cv = new ContentValues();
		cv.put("data_id", this_index);
		if (edt_msgdata != null && edt_msgdata.getText() != null)
			cv.put("msgdata", edt_msgdata.getText().toString().trim());
		else
			cv.put("msgdata", "");
		RareFunction.debug("Murmur pri_set = " + publishOption);
		cv.put("pri_set", publishOption);
		cv.put("time", createTime);

		// A replace result of 0 or less is taken as a failed write, which shows a toast and blocks
		// sending.
		if (db.replace("murmur_textandpic", cv) > 0) {
			return true;
		} else {
			Toast.makeText(self, "galsarex_error00000118", Toast.LENGTH_SHORT).show();
			return false;
		}
	}


	void handleSendText(Intent intent) {
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		EditText edt_msg = (EditText) findViewById(R.id.edt_message);
		if (sharedText != null) {
			// Update UI to reflect text being shared
			edt_msg.setText(String.valueOf(sharedText));
		}
	}

	void handleSendImage(Intent intent) {
		Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// A shared image is only taken while fewer than nine are attached. The limit toast also
		// shows when the stream extra is missing.
		if (imageUri != null && imArr.size() < 9) {
			// Update UI to reflect image being shared
			String path = RareFunction.getRealPathFromURI(self, imageUri);
			// A path inside the app's own data directory is skipped silently.
			if (isAppDataPath(path))
				return;
			Pbox box = new Pbox(path);
			if (this_index == 0)
				this_index = (int) (System.currentTimeMillis() / 1000);
			box.index_key = this_index;
			addNewImage(box);
		} else
			Toast.makeText(self, StringParser.iPairStrFormat(PostMurMur.this.getString(R.string.ezdating_string00000214), "9"), Toast.LENGTH_SHORT).show();
	}

	void handleSendMultipleImages(Intent intent) {
		ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (imageUris != null) {
			// Update UI to reflect multiple images being shared
			for (Uri imageUri : imageUris) {
				// Stops at the first image past the nine-image cap with a single toast. Paths
				// inside app data are skipped, and the rest are added in the shared order.
				if (imArr.size() >= 9) {
					Toast.makeText(self, StringParser.iPairStrFormat(PostMurMur.this.getString(R.string.ezdating_string00000214), "9"), Toast.LENGTH_SHORT).show();
					break;
				}
				String path = RareFunction.getRealPathFromURI(self, imageUri);
				if (isAppDataPath(path))
					continue;
				Pbox box = new Pbox(path);
				if (this_index == 0)
					this_index = (int) (System.currentTimeMillis() / 1000);
				box.index_key = this_index;
				addNewImage(box);
			}
		}
	}

	/**
	 * Resolves both paths with getCanonicalPath so ".." parts and symlinks are resolved before
	 * comparing. For example, with dataDir "/data/data/app", "/data/data/app/../app/x" becomes
	 * "/data/data/app/x" and matches, while "/data/data/app2/x" fails because the prefix includes
	 * the separator. A null path returns false, and an IOException returns true, so the path is
	 * skipped.
	 */
	private boolean isAppDataPath(String path) {
		if (path == null)
			return false;
		try {
			String canonical = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Sends the picked image to PhotoEditorActivity, and the edited result returns through request
	 * 1978.
	 */
	void callEdit(Uri uri) {
		chioceImage = uri;
		Intent edit = new Intent(self, PhotoEditorActivity.class);
		edit.setData(chioceImage);
		//Edit image
		startActivityForResult(edit, 1978);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		RareFunction.debug("requestCode:" + requestCode + "  resultCode:" + resultCode, 4);
		super.onActivityResult(requestCode, resultCode, data);
		// The picker controller and the 3111 gallery result get the first chance at each result,
		// and a handled result ends the method there.
		if (imagePickerController.shouldHandle(requestCode, resultCode, data)) {
			return;
		}
		if (3111 == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				imagePicker.submit(data);
			} else {
				openGallery.chooseCencel();
			}
			return;
		}
		switch (requestCode) {
			case 9995:
				// MurMurPrivateSetting returns the new option value as its result code. A screen left
				// unchanged (RESULT_CANCELED, 0) or a negative code leaves the option as it is.
				if (resultCode > 0) {
					publishOption = (byte) resultCode;
					setPrivate_text();
					ImageButton ibtn = (ImageButton) findViewById(R.id.ibtn_private_option);
					switch (resultCode & 7) {
						case 1: //自己
							if ((resultCode & 8) > 0)//only star
								ibtn.setImageResource(R.drawable.mur_limit_1);
							else//not only star
								ibtn.setImageResource(R.drawable.mur_limit_1_off);
							break;
						case 2://對方
							if ((resultCode & 8) > 0)//only star
								ibtn.setImageResource(R.drawable.mur_limit_2);
							else//not only star
								ibtn.setImageResource(R.drawable.mur_limit_2_off);
							break;
						case 4: //公開
							if ((resultCode & 8) > 0)//only star
								ibtn.setImageResource(R.drawable.mur_limit_3);
							else//not only star
								ibtn.setImageResource(R.drawable.mur_limit_3_off);
							break;
					}
				}
				break;
			// The camera result's data Uri goes straight to the editor; a null data intent throws
			// here and is logged.
			case 7001:
				try {
					chioceImage = data.getData();
					callEdit(chioceImage);
				} catch (Exception ex) {
					Error_log.ipart_ErrProcess(ex, "REQUEST_PHOTO");
				}
				break;
			case 7002:
				if (data != null) {
					try {
						chioceImage = data.getData();
						callEdit(data.getData());
					} catch (Exception ex) {
						Error_log.ipart_ErrProcess(ex, "REQUEST_PHOTO");
					}
				}
				break;
			// An album result with code 1001 carries the image path in the "bmp" extra.
			case 1979:
				if (resultCode == 1001) {
					try {
						String albumPath = data.getExtras().getString("bmp");
						Pbox box = new Pbox(albumPath);
						if (this_index == 0)
							this_index = (int) (System.currentTimeMillis() / 1000);
						box.index_key = this_index;
						addNewImage(box);
					} catch (Exception ex) {
						Error_log.ipart_ErrProcess(ex);
					}
				}
				break;
			// Prefers the editor's returned Uri over the stored chioceImage, resolves it to a
			// path, and also inserts it into the MediaStore gallery; a failure of that insert is
			// only logged.
			case 1978: {
				try {
					if (data != null)
						chioceImage = data.getData();
					String uri = RareFunction.getRealPathFromURI(self, chioceImage);

					try {
						MediaStore.Images.Media.insertImage(getContentResolver(), uri, null, null);
					} catch (Exception ex) {
						Error_log.ipart_ErrProcess(ex);
					}

					RareFunction.debug("returnUri: " + uri, 2);
					// A path containing "http" is downloaded on an AsyncTask, written to
					// AppConfig.CACHE_DIR as "PartI" plus the current milliseconds, and then
					// added. add2Screen posts its view change to the UI thread, which allows this
					// call from the background thread.
					if (uri.indexOf("http") > -1) {
						////url
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... voids) {
								byte[] bs = RareFunction.getByteArrayFromUrl(uri);
								if (bs != null) {
									String filePath = RareFunction.writeFile(bs, AppConfig.CACHE_DIR, String.valueOf("PartI" + System.currentTimeMillis()));
									Pbox box = new Pbox(filePath);
									if (PostMurMur.this.this_index == 0)
										PostMurMur.this.this_index = (int) (System.currentTimeMillis() / 1000);
									box.index_key = PostMurMur.this.this_index;
									addNewImage(box);
								}
								return null;
							}
						}.execute();
					} else {
						Pbox box = new Pbox(uri);
						if (this_index == 0)
							this_index = (int) (System.currentTimeMillis() / 1000);
						box.index_key = this_index;
						addNewImage(box);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
			case 117:
				// Result 44533 replaces the selection. All murmur_sendPic rows are deleted, every
				// child of uppic_layout except the last one is removed, imArr is cleared, and then
				// each returned path is added again.
				if (resultCode == 44533) {
					String[] arr = (String[]) data.getSerializableExtra("PhotoExplorerResult");
					if (arr != null) {
						try {
							db.delete("murmur_sendPic", null, null);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						LinearLayout  lay = ((LinearLayout) findViewById(R.id.uppic_layout));
						while (lay.getChildCount() > 1)
							lay.removeViewAt(0);
						imArr.clear();
					}
					for (byte index = 0; index < arr.length; index++) {
						Pbox box = new Pbox(arr[index]);
						if (this_index == 0)
							this_index = (int) (System.currentTimeMillis() / 1000);
						box.index_key = this_index;
						addNewImage(box);
					}
				} else if (resultCode == -9 || resultCode == 887 || resultCode == -2 || resultCode == -1) {
					finish();
				}
				break;
		}
	}

	void takePicture(int requestCode) {
		Intent pictureActionIntent = new Intent(Intent.ACTION_PICK, null);
		pictureActionIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(pictureActionIntent, requestCode);
	}

	private void openCamera(int requestCode) {
		this.chioceImage = RareFunction.openCamera(self, requestCode);
	}

	/**
	 * Only a successful insert shows the thumbnail and queues the upload. A failed insert is only
	 * logged, and the image is dropped.
	 */
	void addNewImage(Pbox box) {
		AppConfig.CAMERA_WORK = false;
		ContentValues values = new ContentValues();
		values.put("data_id", box.index_key);
		values.put("file_path", box.path);
		values.put("image_id", "");
		values.put("image_suffix", "");
		values.put("time", createTime);
		if (db.insert("murmur_sendPic", values) < 0) {
			RareFunction.debug("AiOut", "insert fail", 3);
		} else {
			RareFunction.debug("AiOut", "insert OK", 3);
			add2Screen(box);
			process.add(box);
		}
	}

	/**
	 * Builds a thumbnail view that removes its image when tapped, and returns the view before it
	 * is attached.
	 */
	View add2Screen(Pbox pbox) {
		LinearLayout  add = (LinearLayout) findViewById(R.id.uppic_layout);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.shareme_picitem, null);
		final ImageView img = (ImageView) v.findViewById(R.id.iv_item);
		ImageView btn = (ImageView) v.findViewById(R.id.iv_del);
		File file = new File(pbox.path);
		FileInputStream input = null;
		try {
			input = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inSampleSize 3 decodes at one third of the width and height, so about one ninth of the
		// pixels, before the image is cropped to a 150 square and rotated by the file's
		// orientation degrees.
		opts.inSampleSize = 3;
		int t=RareFunction.getBitmapDegrees(pbox.path);
		img.setImageBitmap(RareFunction.convertBitmapToCorrectOrientation(RareFunction.getRectBitmap(BitmapFactory.decodeStream(input, null, opts), 150),t));
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Tapping removes the image from imArr, from the layout and from murmur_sendPic by its
		// path; the box already queued on the upload process is left alone.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					imArr.remove(pbox);
					add.removeView(v);
					//delete from db
					db.delete("murmur_sendPic", "file_path", new String[]{pbox.path});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		// imArr only grows when this runnable runs on the UI thread, so its size counts a box only
		// after the post has been handled.
		self.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				add.addView(v);
				imArr.add(pbox);
			}
		});
		return v;
	}

	@Override
	protected void onDestroy() {
		// The upload process is ended only when no sender was started, because a started sender
		// was given this same process.
		if (sender == null && process != null) {
			process.CallEnd();
			process = null;
		}
		super.onDestroy();
	}
}
