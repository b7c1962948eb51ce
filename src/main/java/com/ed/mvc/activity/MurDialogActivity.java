/*
 * Composes a post made of text and photos that share one key. Each picked image is shown as a
 * thumbnail, recorded in the murmur_sendPic table under this_index and queued on the
 * UploadToPhotoCloud process. That process's callbacks then fill in the uploaded image id or drop
 * the row. Sending writes the text row to murmur_textandpic under the same key, hands the key and
 * the same upload process to a MurMur_Sender, sets result 1 and closes. this_index and photoLinks
 * are the state every step shares, so the text row and the photo rows must be written with the
 * same this_index.
 */
package com.ed.mvc.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.galsarex.config.AppConfig;
import com.galsarex.db.iPartDB;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.gd_tool.PhotoGDEdit;
import com.galsarex.murmur.MurMur_Sender;
import com.galsarex.murmur.UploadEvent;
import com.galsarex.murmur.UploadToPhotoCloud;
import com.galsarex.part.IpartActivity;
import com.galsarex.photo.Pbox;
import com.galsarex.record.Error_log;
import com.ed.mvc.controller.ImagePickerController;
import com.ed.mvc.tool.OpenGallery;
import com.ed.mvc.tool.PermissionTool;
import com.kbeanie.multipicker.api.ImagePicker;

import galsarex.com.eddate.R;

import java.io.File;
import java.util.ArrayList;

public class MurDialogActivity extends IpartActivity {

    private EditText edt_message;
    private iPartDB db;
    /**
     * Key that links the text row and the photo rows of this post. It holds seconds since the
     * epoch and is filled in by initView or addPhoto while it is still zero.
     */
    private int this_index = 0;

    private LinearLayout div_photos;
    private Gallery gallery;
    private UploadToPhotoCloud process;
    private MurMur_Sender sender;

    /**
     * Last image URI received from a result or returned for the camera. The 1978 result falls back
     * to it when the returned intent is null.
     */
    private Uri chioceImage;
    /**
     * Creation time in epoch seconds, taken once when the activity is constructed and written into
     * each row this screen stores.
     */
    private int createTime = (int)(System.currentTimeMillis() / 1000);
    /**
     * File paths of the thumbnails currently shown. Its size limits picking and sending, and
     * upload results for paths no longer in it are ignored.
     */
    private ArrayList<String> photoLinks = new ArrayList<>();

    private ImagePicker imagePicker;
    private ImagePickerController imagePickerController;
    private OpenGallery openGallery;

    /**
     * Callbacks from the upload process, keyed by local file path.
     */
    UploadEvent uploadEvent = new UploadEvent() {
        @Override
        public void onPhotoUploadSuccess(String box_path, String image_id, String image_suffix) {
            // A thumbnail removed before its upload finished has already had its row deleted, so
            // the result is dropped rather than recreating the row.
            if (!photoLinks.contains(box_path)) {
                return;
            }
            ContentValues initialValues = new ContentValues();
            RareFunction.debug("AiOut", "box.getIndex_key():" + this_index, 2);
            RareFunction.debug("AiOut", "box.getImagePath():" + box_path, 2);
            RareFunction.debug("AiOut", "json.getString(\"image_id\"):" + image_id, 2);
            RareFunction.debug("AiOut", "json.getString(\"image_suffix\"):" + image_suffix, 2);
            initialValues.put("data_id", this_index);
            initialValues.put("file_path", box_path);
            initialValues.put("image_id", image_id);
            initialValues.put("image_suffix", image_suffix);
            initialValues.put("backet_id", "");
            initialValues.put("time", createTime);
            // replace rewrites the row that addNewImage inserted for this path, now with the
            // server image id and suffix.
            db.replace("murmur_sendPic", initialValues);
        }

        @Override
        public void onPhotoUploadFail(String path) {
            // A failed upload deletes the photo's row, but its thumbnail and its entry in
            // photoLinks stay.
            db.delete("murmur_sendPic", "file_path", new String[]{path});
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.z_ed_dialog_postmur);
        imagePicker = new ImagePicker(self);
        imagePickerController = new ImagePickerController(this);
        openGallery = new OpenGallery(this);
        initView();
    }

    void initView() {
        db = new iPartDB(self);
        // When the key is still unset, it becomes the current time in seconds.
        if (this_index == 0) {
            this_index = (int)(System.currentTimeMillis() / 1000);
        }
        // Every upload reports to uploadEvent, and the same process object is later passed to the
        // sender.
        process = new UploadToPhotoCloud(uploadEvent);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        div_photos = (LinearLayout) findViewById(R.id.div_photos);
        edt_message = (EditText) findViewById(R.id.edt_message);
        findViewById(R.id.choose_photo).setOnClickListener(choose_photo);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    OnClickListener choose_photo = new OnClickListener() {
        public void onClick(View v) {
            // More than 8 paths means 9 are already chosen, so a tenth pick is refused. The
            // message's placeholder is filled with 9.
            if (photoLinks.size() > 8) {
                Toast.makeText(self, StringParser.iPairStrFormat(getString(R.string.ezdating_string00000214), "9"), Toast.LENGTH_SHORT).show();
            } else {
                // If the photo permission check fails, this click does nothing further.
                if (PermissionTool.isPhotoGrantedPermission(self)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(self);
                    builder.setTitle(R.string.ezdating_string00000027);
                    builder.setItems(R.array.upload_picture_choice, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 opens the camera with request 7001, but only if camera
                            // permission is granted. Item 1 opens the gallery with request 7002.
                            // Both results return through onActivityResult.
                            switch (which) {
                                case 0:
                                    if (PermissionTool.isCameraGrantedPermission(self)) {
                                        imagePickerController.openCamera(7001, false);
                                    }
                                    break;
                                case 1:
                                    openGallery.openGalleryIntent(7002, imagePicker, false);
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

    private void send() {
        // Refuses posts with more than 9 photos. Here the message's "##" placeholder is filled
        // with 9 by plain text replacement.
        if (photoLinks.size() > 9) {
            Toast.makeText(self, getString(R.string.ezdating_string00000214).replaceAll("##", "9"), Toast.LENGTH_SHORT).show();
        } else if (photoLinks.size() == 0) {
            Toast.makeText(self, R.string.ezdating_string00000128, Toast.LENGTH_SHORT).show();
        } else {
            // If the text row cannot be stored, nothing is sent and no message is shown.
            if (save_text()) {
                // A non-empty pending promotion asks the user whether to attach it. Otherwise the
                // post is sent at once without one.
                if (
                    AppConfig.promotion != null
                    && !"".equals(AppConfig.promotion)
                    && photoLinks.size() > 0) {
                    try {
                        final DialogBuilder talk = new DialogBuilder(self, 0);
                        talk.setMessage("")
                                .setYesClick(getString(R.string.ezdating_string00000148), new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        talk.dismiss();
                                        // The accept path passes the promotion to the sender, then
                                        // clears it so it is not offered again.
                                        sender = new MurMur_Sender(self, this_index, process, AppConfig.promotion);
                                        sender.start();
                                        setResult(1);
                                        AppConfig.promotion = null;
                                        finish();
                                        overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
                                    }
                                })
                                .setNoClick(getString(R.string.ezdating_string00000005), new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        talk.dismiss();
                                        // Declining sends without the promotion but leaves
                                        // AppConfig.promotion set.
                                        sender = new MurMur_Sender(self, this_index, process, null);
                                        sender.start();
                                        setResult(1);
                                        finish();
                                        overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
                                    }
                                }).show();
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e);
                    }
                } else {
                    ga.sendEvent("我的自拍", "快速發佈自拍", null, 1);
                    // The sender receives this_index and the upload process that holds this post's
                    // queued photos.
                    sender = new MurMur_Sender(this, this_index, process, null);
                    sender.start();
                    setResult(1);
                    finish();
                    overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
                }
            }
        }
    }

    /**
     * Writes or overwrites the single text row for this post, keyed by this_index, and reports
     * whether the write succeeded.
     */
    private boolean save_text() {
        if (db == null) {
            db = new iPartDB(this);
        }
        long isOk = 0;
        ContentValues initialValues = new ContentValues();
        initialValues.put("data_id", this_index);
        // Stores the trimmed message text, or an empty string when the field or its text is
        // absent.
        if (edt_message != null && edt_message.getText() != null) {
            initialValues.put("msgdata", edt_message.getText().toString().trim());
        } else {
            initialValues.put("msgdata", "");
        }
        // pri_set is stored as 9 for every post from this screen.
        initialValues.put("pri_set", 9);
        initialValues.put("time", createTime);
        isOk = db.replace("murmur_textandpic", initialValues);

        // A replace result of zero or below counts as failure, which stops send.
        if (isOk > 0)
            return true;
        else
            return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The picker controller gets the first look at every result, and anything it handles ends
        // here.
        if (imagePickerController.shouldHandle(requestCode, resultCode, intent))
            return;

        // For 3111, success passes the data to imagePicker, and any other result cancels the open
        // gallery request.
        if (requestCode == 3111) {
            if (resultCode == RESULT_OK) {
                imagePicker.submit(intent);
            } else {
                openGallery.chooseCencel();
            }
            return;
        }
        switch (requestCode) {
            case 7001:
                try {
                    // With a null intent this line throws, and the catch only logs, so no photo is
                    // added.
                    chioceImage = intent.getData();
                    // The URI must resolve to a file path, because thumbnails, database rows and
                    // uploads all work on paths. An unresolved URI only shows a message.
                    String reallyPath = RareFunction.getRealPathFromURI(self, chioceImage);
                    if (reallyPath != null) {
                        addPhoto(reallyPath);
                    } else {
                        RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000326));
                    }
                } catch (Exception e) {
                    Error_log.ipart_ErrProcess(e, "REQUEST_PHOTO");
                }
                break;
            case 7002:
                try {
                    // A null intent shows the same message as an unresolved path.
                    if (intent != null) {
                        chioceImage = intent.getData();
                        String reallyPath = RareFunction.getRealPathFromURI(self, chioceImage);
                        if (reallyPath != null) {
                            addPhoto(reallyPath);
                        } else {
                            RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000326));
                        }
                    } else {
                        RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000326));
                    }

                } catch (Exception e) {
                    Error_log.ipart_ErrProcess(e, "REQUEST_PHOTO");
                }
                break;
            case 1978:
                // When the editor returns no intent, the last stored chioceImage is used instead.
                if (intent != null) {
                    chioceImage = intent.getData();
                }
                // The path is not checked for null here, so addPhoto decides by whether bytes can
                // be read from it.
                addPhoto(RareFunction.getRealPathFromURI(self, chioceImage));
                break;
        }
    }

    /**
     * Records a new photo row with an empty image id and suffix. The upload is queued only when
     * the insert succeeds, so each queued upload has a row for uploadEvent to update.
     */
    void addNewImage(Pbox box) {
        AppConfig.CAMERA_WORK = false;
        ContentValues initialValues = new ContentValues();
        initialValues.put("data_id", box.index_key);
        initialValues.put("file_path", box.path);
        initialValues.put("image_id", "");
        initialValues.put("image_suffix", "");
        initialValues.put("time", createTime);
        if (db.insert("murmur_sendPic", initialValues) < 0) {
            RareFunction.debug("AiOut", "insert fail", 3);
        } else {
            RareFunction.debug("AiOut", "insert OK", 3);
            process.add(box);
        }
    }

    void addPhoto(String path) {
        // Files whose bytes cannot be read are skipped without any message.
        if (RareFunction.getByteArrayFromUrl(path) != null) {
            final Pbox box = new Pbox(path);
            // Sets the key if a photo arrives while it is still zero.
            if (this_index == 0) {
                this_index = (int) (System.currentTimeMillis() / 1000);
            }
            box.index_key = this_index;
            addNewImage(box);
            // The path joins photoLinks even when the insert in addNewImage failed, so that photo
            // still counts toward the limit and is shown.
            photoLinks.add(path);

            final View convertView = LayoutInflater.from(self).inflate(R.layout.z_ed_listitem_murphoto, null);
            // Tapping a thumbnail removes it from photoLinks, from the layout and from the
            // database.
            convertView.setTag(path);
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    photoLinks.remove(path);
                    div_photos.removeView(convertView);
                    // all photos of this post share one data_id, so remove only this file's row
                    db.delete("murmur_sendPic", "file_path", new String[]{path});
                }
            });
            ImageView photo = (ImageView) convertView.findViewById(R.id.photo);
            // Center-crops each image to fill the square thumbnail.
            MultiTransformation multi = new MultiTransformation<Bitmap>(new CenterCrop());
            RequestOptions options = RequestOptions.bitmapTransform(multi);
            Glide.with(photo.getContext()).load(new File(path)).apply(options).into(photo);
            // Thumbnails are square with sides of grally_width, each spaced by a left margin of
            // grally_margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(self.getResources().getDimensionPixelSize(R.dimen.grally_width), getResources().getDimensionPixelSize(R.dimen.grally_width));
            lp.setMargins(self.getResources().getDimensionPixelSize(R.dimen.grally_margin), 0, 0, 0);
            convertView.setLayoutParams(lp);
            div_photos.addView(convertView);
        }
    }

    /**
     * Opens an image in an editor. If a specific external package is installed, it gets
     * ACTION_EDIT, answered on 1978. Otherwise the in-app PhotoGDEdit runs with 1979 as both extra
     * and request code.
     */
    void callEdit(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        try {
            if (RareFunction.CheckPackageExist(self, "com.google.android.apps.plus")) {
                intent.setDataAndType(uri, "image/*");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setPackage("com.google.android.apps.plus");
                self.startActivityForResult(intent, 1978);
            } else {
                Intent i = new Intent(self, PhotoGDEdit.class);
                i.putExtra("requestCode", 1979);
                i.putExtra("BmpPath", RareFunction.getRealPathFromURI(self, uri));
                startActivityForResult(i, 1979);
            }
        } catch (Exception e) {
            e.printStackTrace();
            intent.setDataAndType(uri, "image/*");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent i = new Intent(self, PhotoGDEdit.class);
            i.putExtra("requestCode", 1979);
            i.putExtra("BmpPath", RareFunction.getRealPathFromURI(self, uri));

            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, intent);
            chooser.putExtra(Intent.EXTRA_TITLE, "Chioce");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{i});
            startActivity(chooser);
        }
    }

    /**
     * Opens the system image picker over external storage images, with the result arriving under
     * the given request code.
     */
    void takePicture(int Requestcode) {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, Requestcode);
    }

    private void openCamera(int requestCode) {
        // Keeps the URI returned for the camera capture in chioceImage.
        chioceImage = RareFunction.openCamera(self, requestCode);
    }
}
