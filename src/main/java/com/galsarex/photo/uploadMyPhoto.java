/*
 * Shows the user's five profile photo slots, filled from a serialized profile in the launching
 * intent, and lets each slot be uploaded, replaced, deleted, locked or unlocked; slots 2 to 5 can
 * also be swapped into slot 1. A tap stores the slot number in pos and opens a menu. A new picture
 * goes from camera or gallery through PhotoEditorActivity (request 1978), is PUT to the upload
 * service, and the returned image_path is then posted to the path endpoint. Replies arrive on two
 * Handlers keyed by message code, and both read pos, photoStatus and path when the reply comes in,
 * so those fields must still describe the slot that started the request. The arrays photos,
 * server_photos and photo_open are indexed by pos - 1 and are updated from server replies.
 */
package com.galsarex.photo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.config.LogFile;
import com.galsarex.config.UserConfig;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_gson.ProfileInfoV2;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.ed.mvc.controller.ImagePickerController;
import com.ed.mvc.tool.OpenGallery;
import com.ed.mvc.tool.PermissionTool;
import com.valvavia.ED_Api;
import com.kbeanie.multipicker.api.ImagePicker;

import galsarex.com.eddate.R;

import java.io.File;
import java.io.IOException;

import lib.image.PhotoEditorActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class uploadMyPhoto extends IpartActivity {
	/**
	 * Slot being acted on, 1 to 5. Every slot listener sets it before calling action or action1,
	 * and the reply handlers read it again when a server answer arrives.
	 */
	int pos=1;
    /**
     * Records which menu action() built: 1 for a locked slot (two items) and 2 for an open slot
     * (three items). The status item uses it to pick the opposite state.
     */
    private int clickStatus;
	/**
	 * Display source per slot at index pos - 1. Null means empty, which sends a tap to the upload
	 * flow instead of the edit menu. It holds a full URL after a profile load or swap, or a local
	 * file path after an upload.
	 */
	String[] photos=new String[5];
	/**
	 * Server-relative paths starting with /images, read by the set-as-head swap. Deleting slot 1
	 * sets index 0 to shadow so the swap can tell there is no head photo.
	 */
	String[] server_photos=new String[5];
	/**
	 * Status sent with the next path post and copied into photo_open when the 4001 reply succeeds.
	 * 0 shows the slot's lock icon in initLock.
	 */
	private int photoStatus = 1;
	/**
	 * Per-slot status read from the profile. A value of 0 makes initLock show the lock icon for
	 * slots 2 to 5.
	 */
	private int photo_open[]=new int[5];
	/**
	 * Local file last passed to uploadPhoto. The 4001 reply stores it in photos and redraws it for
	 * the slot in pos.
	 */
	private String path;
	/**
	 * Part of the first non-placeholder profile URL that comes before /images. 4002 replies
	 * prepend it to the returned path to rebuild a loadable URL.
	 */
	private String imageDomain = null;
	private ImagePicker imagePicker;
	private ImagePickerController imagePickerController;
	private OpenGallery openGallery;

	/**
	 * The request codes resolve to 0x100 + 2 = 258 through 0x100 + 5 = 261. They must stay
	 * distinct from the literal codes 1978, 1979 and 3111 that onActivityResult also checks.
	 */
	private final static int REQUEST_BASE_CODE = 0x100;
	public final static int REQUEST_MY_PHOTO = REQUEST_BASE_CODE + 2;
	public final static int REQUEST_MY_ALBUM = REQUEST_BASE_CODE + 3;
	public final static int REQUEST_PHOTO = REQUEST_BASE_CODE + 4;
	public final static int REQUEST_ALBUM = REQUEST_BASE_CODE + 5;

	/**
	 * Most recent image URI handed to the editor or read from an activity result.
	 */
	Uri chioceImage=null;
	ProgressDialog m_progress = null;
	private ProfileInfoV2 profile;
	@Override
	public void finish() {
		AppConfig.CAMERA_WORK=false;
		super.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppConfig.CAMERA_WORK=true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload_myphoto);
		
		// One progress dialog is shared by the whole upload chain. It is shown in the 1978 branch
		// and dismissed by both handlers.
		if(m_progress==null)
			m_progress = new ProgressDialog(self);		
		m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
		// The default result -54 tells the caller nothing was uploaded. Handler case 71 replaces
		// it with 54 after a successful direct file upload.
		setResult(-54);		
		Error_log.SaveTrack("上傳大頭照");
		// The picker, controller and gallery helper must exist before any menu opens, because
		// upload_action and onActivityResult use them.
		imagePicker = new ImagePicker(self);
		imagePickerController = new ImagePickerController(this);
		openGallery = new OpenGallery(self);

		
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		
		// Without the profile extra, every slot stays null, so each tap leads to the upload flow.
		// photo_open also keeps its default 0, which makes initLock show the locks on slots 2 to
		// 5.
		if(getIntent().getExtras().containsKey("profile"))
		{
			profile=(ProfileInfoV2)getIntent().getSerializableExtra("profile");
			String[] photo=profile.photo;
			String[] photo_i=profile.photo_i;

			// Every slot starts at -1, so initLock can read indexes 1 to 4 even when the profile
			// lists fewer; the loop below fills the listed slots.
			for (int i = 0; i < photo_open.length; i++) {
				photo_open[i] = -1;
			}

			// photo and photo_i are parallel arrays. photo_i names the slot as photo1 to photo5,
			// and photo holds the URL at the same index.
			for(int i=0;i< photo.length;i++)
			{
				RareFunction.debug("profile url = " + photo[i]);
                // substring(5) drops the photo prefix, so photo3 gives 3 and index 2. The server
                // path keeps only what follows /images, so a URL ending in /images/a/b.jpg yields
                // /images/a/b.jpg. These two lines run outside the try below.
                server_photos[Integer.parseInt(photo_i[i].substring(5)) - 1] = "/images" + photo[i].split("/images")[1];
                photo_open[Integer.parseInt(photo_i[i].substring(5)) - 1] = profile.photo_open[i];

				if (photo[i].contains("shadow") == false && imageDomain == null) {
					imageDomain = photo[i].split("/images")[0];
				}

				// The try guards only the view updates. A failure for one slot is printed and the
				// loop moves on to the next entry.
				try {
					if (photo_i[i].equals("photo1")) {
						// A slot 1 URL that contains the placeholder literal leaves photos[0]
						// null. A tap on slot 1 then uploads instead of opening the replace/delete
						// menu.
						if(photo[i].indexOf("http://img.example/images/ifile/shadow")==-1) {
							photos[0] = photo[i];
							findViewById(R.id.tv_edit1).setVisibility(View.GONE);
							IpartImageCenter.LoadBmp(handler, (ImageView) findViewById(R.id.iv_photo1), photo[i], "uploadMyPhoto");
						}
						else
						{
							findViewById(R.id.tv_edit1).setVisibility(View.GONE);
						}
					}
					else if (photo_i[i].equals("photo2")) {
						photos[1] = photo[i];
						findViewById(R.id.tv_edit2).setVisibility(View.GONE);
						IpartImageCenter.LoadBmp(handler, (ImageView) findViewById(R.id.iv_photo2), photo[i], "uploadMyPhoto");
					}
					else if (photo_i[i].equals("photo3")) {
						photos[2] = photo[i];
						findViewById(R.id.tv_edit3).setVisibility(View.GONE);
						IpartImageCenter.LoadBmp(handler, (ImageView) findViewById(R.id.iv_photo3), photo[i], "uploadMyPhoto");
					}
					else if (photo_i[i].equals("photo4")) {
						photos[3] = photo[i];
						findViewById(R.id.tv_edit4).setVisibility(View.GONE);
						IpartImageCenter.LoadBmp(handler, (ImageView) findViewById(R.id.iv_photo4), photo[i], "uploadMyPhoto");
					}
					else if (photo_i[i].equals("photo5")) {
						photos[4] = photo[i];
						findViewById(R.id.tv_edit5).setVisibility(View.GONE);
						IpartImageCenter.LoadBmp(handler, (ImageView) findViewById(R.id.iv_photo5), photo[i], "uploadMyPhoto");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Called once, after every load for the profile has been queued.
			IpartImageCenter.Continue();			
		}		
		
		// Slot 1 uses action1, which has no lock or swap options. Slots 2 to 5 use action.
		findViewById(R.id.iv_photo1).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				pos=1;
				action1();
			}
		});
		findViewById(R.id.tv_edit1).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				pos=1;
				action1();				
			}
		});	
		findViewById(R.id.iv_photo2).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				pos=2;
				action();
			}
		});
		findViewById(R.id.tv_edit2).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				pos=2;
				action();				
			}
		});

		findViewById(R.id.iv_photo3).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				pos=3;
				action();
			}
		});
		findViewById(R.id.tv_edit3).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				pos=3;
				action();				
			}
		});	
		findViewById(R.id.iv_photo4).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				pos=4;
				action();
			}
		});
		findViewById(R.id.tv_edit4).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				pos=4;
				action();				
			}
		});	
		findViewById(R.id.iv_photo5).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				pos=5;
				action();
			}
		});
		findViewById(R.id.tv_edit5).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				pos=5;
				action();				
			}
		});
		// Runs after the profile is parsed so the lock icons reflect photo_open.
		initLock();			
	}
	
	/**
	 * Only slots 2 to 5 have lock views, so photo_open[0] is never read here. Any value other than
	 * 0, including the -1 default, hides the lock.
	 */
	void initLock()
	{
		if(photo_open[1]==0)
		{
			findViewById(R.id.lock2).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.lock2).setVisibility(View.GONE);
		}
		
		if(photo_open[2]==0)
		{
			findViewById(R.id.lock3).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.lock3).setVisibility(View.GONE);
		}				
		if(photo_open[3]==0)
		{
			findViewById(R.id.lock4).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.lock4).setVisibility(View.GONE);
		}					
		
		if(photo_open[4]==0)
		{
			findViewById(R.id.lock5).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.lock5).setVisibility(View.GONE);
		}
	}	
	
	/**
	 * Asks about visibility before a new photo goes into slots 2 to 5. Item 0 sets photoStatus to
	 * 1 and item 1 sets it to 0, and both continue to upload_action. The chosen value is posted
	 * with the path and stored in photo_open when the 4001 reply succeeds.
	 */
	void select_action()
	{
		// Without photo permission the method returns without showing a dialog or message.
		if (PermissionTool.isPhotoGrantedPermission(self) == false) {
			return;
		}

		AlertDialog.Builder builder=new AlertDialog.Builder(self);
		builder.setTitle(R.string.ezdating_string00000027);
		TextView tv=new TextView(self);
		tv.setText(R.string.ezdating_string00000104);
		tv.setPadding(10, 10, 5, 10);

		String[] list=new String[]{getString(R.string.ezdating_string00000443),getString(R.string.ezdating_string00000444)};
 
		builder.setView(tv);		
		builder.setItems(list, new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog, int index) {
					switch(index)
					{
						case 0:
							photoStatus=1;
							 upload_action();
							 break;
						case 1:
							photoStatus=0;
							 upload_action();
							 break;
					}					
					dialog.dismiss();
				}
		});
		builder.show();		
	}
	
	
	/**
	 * Item 0 opens the camera under REQUEST_MY_PHOTO (258), but only when camera permission is
	 * granted; otherwise the tap does nothing. Item 1 opens the gallery under REQUEST_MY_ALBUM
	 * (259). onActivityResult first offers each result to imagePickerController, and results it
	 * does not take are sent to callEdit.
	 */
	void upload_action()
	{
		if (PermissionTool.isPhotoGrantedPermission(self) == false) {
			return;
		}

		AlertDialog.Builder builder=new AlertDialog.Builder(self);
		builder.setTitle(R.string.ezdating_string00000027);
		TextView tv=new TextView(self);
		tv.setText(R.string.ezdating_string00000104);
		tv.setPadding(10, 10, 5, 10);
		
		builder.setView(tv);
		builder.setItems(R.array.upload_picture_choice, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which)
				{
					case 0:
						if (PermissionTool.isCameraGrantedPermission(self)) {
							imagePickerController.openCamera(uploadMyPhoto.REQUEST_MY_PHOTO, false);
						}
						break;
					case 1:
						openGallery.openGalleryIntent(uploadMyPhoto.REQUEST_MY_ALBUM, imagePicker, true);
						break;
				}
				dialog.dismiss();
			}
		});	
		builder.show();			
	}
	
	/**
	 * Posts the delete with code 558, which neither handler has a case for, so the reply only
	 * dismisses the progress dialog and is logged. Local state is cleared at once without waiting
	 * for the reply. Setting photos[pos-1] to null makes the next tap on the slot start an upload.
	 */
	void del(int pos) {
		new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_user_del_photo.php?", handler,558).set_paraData("d_photo", pos).setPost().start();
		photos[pos-1]=null;		
		switch(pos)
		{
			case 1:
				// Marks slot 1 as having no head photo. A later swap in action() then deletes the
				// other slot instead of posting it this placeholder.
				server_photos[0]="shadow";
				((ImageView)findViewById(R.id.iv_photo1)).setImageResource(R.drawable.photo_update_1);
				findViewById(R.id.iv_photo1).setBackgroundResource(R.color.bg_eb);
				findViewById(R.id.tv_edit1).setVisibility(View.GONE);
				break;
			case 2:
				((ImageView)findViewById(R.id.iv_photo2)).setImageResource(R.drawable.photo_update_1);
				findViewById(R.id.iv_photo2).setBackgroundResource(R.color.bg_eb);
				findViewById(R.id.tv_edit2).setVisibility(View.GONE);
				// For slots 2 to 5, server_photos and photo_open are left as they were; only the
				// views and photos change.
				findViewById(R.id.lock2).setVisibility(View.GONE);
				break;
			case 3:
				((ImageView)findViewById(R.id.iv_photo3)).setImageResource(R.drawable.photo_update_1);
				findViewById(R.id.iv_photo3).setBackgroundResource(R.color.bg_eb);				
				findViewById(R.id.tv_edit3).setVisibility(View.GONE);
				findViewById(R.id.lock3).setVisibility(View.GONE);
				break;
			case 4:
				((ImageView)findViewById(R.id.iv_photo4)).setImageResource(R.drawable.photo_update_1);
				findViewById(R.id.iv_photo4).setBackgroundResource(R.color.bg_eb);
				findViewById(R.id.tv_edit4).setVisibility(View.GONE);
				findViewById(R.id.lock4).setVisibility(View.GONE);
				break;
			case 5:
				((ImageView)findViewById(R.id.iv_photo5)).setImageResource(R.drawable.photo_update_1);
				findViewById(R.id.iv_photo5).setBackgroundResource(R.color.bg_eb);
				findViewById(R.id.tv_edit5).setVisibility(View.GONE);
				findViewById(R.id.lock5).setVisibility(View.GONE);
				break;							
		}
	}	
	


	/**
	 * Menu for slot 1. photoStatus is forced to 1, so a head photo upload is always posted with
	 * status 1. A filled slot offers replace (upload_action) and delete behind a confirmation. An
	 * empty slot goes straight to upload_action without asking about visibility.
	 */
	void action1()
	{
		photoStatus=1;
		 if(photos[pos-1]!=null) {
				RareFunction.debug("P:" +photos[pos-1],3);
			 AlertDialog.Builder builder=new AlertDialog.Builder(self);			 
			 String[] plist=new String[]{getString(R.string.ezdating_string00000283),getString(R.string.ezdating_string00000149)};
			 builder.setItems(plist, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					switch(which)
					{
						case 0:
							dialog.dismiss();
							upload_action();
							break;
						case 1:
							dialog.dismiss();
							final DialogBuilder talk=new DialogBuilder(self,0);
							talk.setMessage(getString(R.string.ezdating_string00000284))
									.setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
										public void onClick(View v) {
											// del receives the field pos as it is when the user
											// confirms, not as it was when the menu opened.
											del(pos);
											talk.dismiss();
										}
									})
									.setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
										public void onClick(View v) {
											talk.dismiss();
										}
									})
									.show();
							break;
					}
				}
			});
			 		 
			 builder.show();
		 }
		 else {
			 if(pos==1)
				 upload_action();
			 else							 
				 select_action(); 
		}
	}
	
	/**
	 * Menu for slots 2 to 5. When photo_open[pos-1] is 0 the menu has two items, status toggle and
	 * delete. Any other value gives three items: set as head, status toggle and delete. The toggle
	 * sits at a different index in each menu, so clickStatus records which menu is showing.
	 */
	void action()
	{
		 if(photos[pos-1]!=null) {
			 RareFunction.debug("P:" +photos[pos-1],3);
			 AlertDialog.Builder builder=new AlertDialog.Builder(self);
			 String[] plist = new String[]{};

			 if(photo_open[pos-1]==0) {
				 clickStatus = 1;
				 plist=new String[]{getString(R.string.ezdating_string00000414),getString(R.string.ezdating_string00000149)};
				 
				 builder.setItems(plist, new DialogInterface.OnClickListener() {				
					public void onClick(DialogInterface dialog, int which) {
						switch(which)
						{
							case 0:
								dialog.dismiss();
								// This menu sets clickStatus to 1, so the else branch runs and
								// unlocks the slot. photoStatus and photo_open become 1, initLock
								// hides the icon, and status{pos}=1 is posted with reply code
								// 4002.
								if(clickStatus == 2)
								{
									photoStatus=0;
									photo_open[pos-1]=0;
								}
								else
								{
									photoStatus=1;
									photo_open[pos-1]=1;
								}
								initLock();
								updatePhotoStatus("status"+pos, photoStatus + ""); 
								break;
							case 1:
								dialog.dismiss();
								final DialogBuilder talk=new DialogBuilder(self,0);			
								talk.setMessage(getString(R.string.ezdating_string00000284))
										.setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
											public void onClick(View v) {
												del(pos);
												talk.dismiss();
											}
										})
										.setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
											public void onClick(View v) {
												talk.dismiss();
											}
										})
										.show();
								break;
						}
					}
				});
			 }
			 else {
				 clickStatus = 2;
				 plist=new String[]{getString(R.string.ezdating_string00000484),getString(R.string.ezdating_string00000413),getString(R.string.ezdating_string00000149)};

				 builder.setItems(plist, new DialogInterface.OnClickListener() {					
					 public void onClick(DialogInterface dialog, int which) {
						 switch (which) {
							 case 0:
								 // headUrl and url are server paths. Example: pos is 3, the head
								 // is /images/a.jpg and slot 3 is /images/b.jpg. photo1 is posted
								 // /images/b.jpg with index 0, then photo3 is posted /images/a.jpg
								 // with index 2, and each 4002 reply redraws its own slot.
								 String headUrl = server_photos[0];
								 String url = server_photos[pos-1];

								 RareFunction.debug("profile pos = " + pos);
								 RareFunction.debug("profile headUrl = " + headUrl);
								 RareFunction.debug("profile url = " + url);


								 // 將此照片設為大頭照
								 updatePhotoPath("photo1",url, "status1","1", 0);
								 // A shadow head means slot 1 was empty. This slot is then
								 // deleted, since its picture has moved to slot 1 and there is
								 // nothing to move back.
								 if (headUrl.contains("shadow")) {
									 del(pos);
								 } else {
                                     updatePhotoPath("photo" + pos, headUrl, "status" + pos, "1", pos - 1);  // post 之前大頭照的路徑
								 }
								 break;
							 case 1:
								 dialog.dismiss();
								 // This menu sets clickStatus to 2, so this branch locks the slot.
								 // Status 0 is stored, the lock icon shows, and status{pos}=0 is
								 // posted with reply code 4002.
								 if(clickStatus == 2)
								 {
									 photoStatus=0;
									 photo_open[pos-1]=0;
								 }
								 else
								 {
									 photoStatus=1;
									 photo_open[pos-1]=1;
								 }
								 initLock();
								 updatePhotoStatus("status"+pos, photoStatus + "");
								 break;
							 case 2:
								 dialog.dismiss();
								 final DialogBuilder talk = new DialogBuilder(self, 0);
								 talk.setMessage(getString(R.string.ezdating_string00000284))
										 .setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
											 public void onClick(View v) {
												 del(pos);
												 talk.dismiss();
											 }
										 })
										 .setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
											 public void onClick(View v) {
												 talk.dismiss();
											 }
										 })
										 .show();
								 break;
						 }
					 }
				 });
			 }
			 		 
			 builder.show();
		 }
		 else {
			 if(pos==1)
				 upload_action();
			 else							 
				 select_action(); 
		}
	}

	/**
	 * Stores the URI returned by RareFunction.openCamera in chioceImage.
	 */
	private void openCamera(int requestCode){
		chioceImage = RareFunction.openCamera(self,requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Reapplies the user's language setting before any result is handled.
		RareFunction.SetLang(self, UserConfig.getInstance().mobile_charset);
		RareFunction.debug("MyPhoto requestCode: " + requestCode + "  " + "resultCode: " + resultCode + " data = " + data,2);
		super.onActivityResult(requestCode, resultCode, data);
		// The controller sees the result first. When it reports that it handled the result, none
		// of the branches below run.
		if (imagePickerController.shouldHandle(requestCode, resultCode, data)) {
			return;
		}

		// Result of the picker chooser. RESULT_OK hands the intent to imagePicker.submit, and any
		// other result code cancels the chooser through openGallery.
		if (requestCode == 3111) {
			if (resultCode == RESULT_OK) {
				imagePicker.submit(data);
			}
			else {
				openGallery.chooseCencel();
			}
			return;
		}

		// Result of the editor started by callEdit. RESULT_CANCELED is accepted along with
		// RESULT_OK, so an editor closed without an intent reaches the null branch and only
		// dismisses the progress dialog. An intent with data is resolved to a file path and
		// uploaded.
		if (requestCode == 1978 && (resultCode == RESULT_CANCELED || resultCode == RESULT_OK)) { // 編輯後上傳
			if (data == null) {
				RareFunction.debug("data NULL: ", 4);
				if(m_progress!=null)
					m_progress.dismiss();
			} else {
				chioceImage= data.getData();
				// Stored in the returnUri field declared after the handlers.
				returnUri = RareFunction.getRealPathFromURI(self, chioceImage);
				if(new File(returnUri).exists()==false)
				{
					RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000326));
					return;
				}
				RareFunction.debug("MyPhoto : returnUri = " + returnUri, 4);
				// The progress dialog stays up through both upload steps. It is dismissed when the
				// file is missing, when a step fails or when the 4001 reply arrives.
				m_progress.show();
				uploadPhoto(returnUri);
			}
			return;
		}
		// RESULT_OK is -1. 1001 is also accepted here, and the 1979 branch requires it.
		if(resultCode == RESULT_OK || resultCode == 1001 ){
			switch (requestCode) {
				// Each camera and album code sends the returned URI to the editor, whose result
				// comes back under 1978.
				case REQUEST_MY_PHOTO:
					chioceImage= data.getData();
					callEdit(chioceImage);
					break;
				case REQUEST_MY_ALBUM:
				case REQUEST_ALBUM:
					chioceImage= data.getData();
					callEdit(chioceImage);
					break;
				case REQUEST_PHOTO:
					chioceImage= data.getData();
					callEdit(data.getData());
					break;
			}
			// Direct upload without the editor. With result 1001 and a bmp extra, the file is
			// posted to the modify-photo endpoint under photo{pos}. pos and the file path are
			// appended so handler case 71 can redraw the right slot. The intent's real path is
			// used first, and the bmp path is used when that path is empty or null.
			if(requestCode==1979){
				String returnUri3 = RareFunction.getRealPathFromURI(self, data.getData());
				RareFunction.debug("returnUri3: "+returnUri3, 4);
				if (resultCode == 1001) {
					if (data.getExtras().containsKey("bmp")) {
						String path = data.getExtras().getString("bmp");
						RareFunction.debug("path: " + path, 4);
						if ("".equals(returnUri3) || returnUri3 == null) {
							try {
								new HttpLoader(
										AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_mod_photo.php?", handler, 71)
										.set_paraData("photo" + pos, new File(path))
										.set_appendData("pos", pos)
										.set_appendData("returnUri", path)
										.setFilePost().start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								new HttpLoader(
										AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_mod_photo.php?", handler, 71)
										.set_paraData("photo" + pos, new File(returnUri3))
										.set_appendData("pos", pos)
										.set_appendData("returnUri", returnUri3)
										.setFilePost().start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					if (data.getExtras().containsKey("requestCode")) {
						data.getExtras().getInt("requestCode");
					}
				}
				return;
			}
		}
	}

	/**
	 * First of two upload steps. It saves the path for the 4001 reply, then PUTs the file to the
	 * upload service with 3001 for success and -3001 for failure, both handled by
	 * uploadPhotoHandler. If the file is missing, a toast is shown and the progress dialog is
	 * dismissed instead of sending.
	 */
	void uploadPhoto(String path) { // post 修改後的照片
		this.path=path;
		HttpLoader hl=new HttpLoader("https://upload.example/binary-upload",uploadPhotoHandler,3001,-3001);
        RareFunction.debug("p.path:"+path,3);
        File f=new File(path);
        if(f.exists())
        {
			hl.set_paraData(f);
            hl.setPut().start();			
        }else{
            RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000326));
            m_progress.dismiss();
        }
	}
	
	/**
	 * Handles the upload chain and the swap and status posts. 3001 takes image_path from the
	 * upload reply and passes it to the two-argument updatePhotoPath. 4001 finishes that upload,
	 * and 4002 answers swap and status posts. The negative codes are the failure codes given to
	 * HttpLoader.
	 */
	private Handler uploadPhotoHandler =new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			LogFile.d("profile","data("+msg.what	+")"+msg.getData());
			switch(msg.what)
			{
				case 3001:
					try {
						// A reply without data.image_path throws here. It is reported as a failed
						// upload, the progress dialog is dismissed, and no path post follows.
						JSONObject jresult = new JSONObject(msg.getData().getString("result"));
						JSONObject jdata = jresult.getJSONObject("data");
						String photoPaht = jdata.getString("image_path");
						LogFile.d("ethan", "photoPaht = " + photoPaht);
						String photoName = "photo" + pos;
						server_photos[pos-1] = photoPaht;
						updatePhotoPath(photoName, photoPaht);						
					} catch (Exception e) {
						Error_log.ipart_ErrProcess(e);
						if(m_progress!=null)
							m_progress.dismiss();
						RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000236));
					}
					break;
				// The progress dialog is dismissed on every 4001 reply. Success needs s to equal
				// the string 1. The slot then takes photoStatus as its status and the local path
				// as its display source, and it is redrawn from the local file rather than from
				// the server.
				case 4001:
					if(m_progress!=null)
						m_progress.dismiss();
					ga.sendEvent("我的檔案", "編輯照片", null, 1);
					try {
						JSONObject jresult=new JSONObject(msg.getData().getString("result"));
						if(jresult.getString("s").equals("1"))
						{
							photo_open[pos-1]=photoStatus;
							photos[pos-1]=path;
							RareFunction.debug("profile pos = "+pos+" photoStatus = "+photoStatus);
							RareFunction.debug("profile path = " + path);
							switch (pos)
							{
								case 1:
									UserConfig.getInstance().ic=0;
									findViewById(R.id.tv_edit1).setVisibility(View.GONE);
									try {
										Error_log.send_NoticeReport(1, path, path);
										// The local file is decoded with 600 by 600 passed to
										// decodeToBmp and rotated by the degrees that
										// getBitmapDegrees reads. Slot 1 has its own try, so a
										// decode failure there is only reported.
										int degrees = RareFunction.getBitmapDegrees(path);
										Bitmap bmp = RareFunction.decodeToBmp(RareFunction.getFile(new File(path)),600,600);
										Bitmap bitmap = RareFunction.convertBitmapToCorrectOrientation(bmp,degrees);
										((ImageView)findViewById(R.id.iv_photo1)).setImageBitmap(bitmap);
									} catch (Exception e) {
										Error_log.ipart_ErrProcess(e);
									}
									break;
								case 2:
									UserConfig.getInstance().ic = 0;
									findViewById(R.id.tv_edit2).setVisibility(View.GONE);
									((ImageView)findViewById(R.id.iv_photo2)).setImageBitmap(RareFunction.convertBitmapToCorrectOrientation(RareFunction.decodeToBmp(RareFunction.getFile(new File (path)),600,600), RareFunction.getBitmapDegrees(path)));
									break;
								case 3:
									UserConfig.getInstance().ic = 0;
									findViewById(R.id.tv_edit3).setVisibility(View.GONE);
									((ImageView)findViewById(R.id.iv_photo3)).setImageBitmap(RareFunction.convertBitmapToCorrectOrientation(RareFunction.decodeToBmp(RareFunction.getFile(new File (path)),600,600), RareFunction.getBitmapDegrees(path)));
									break;
								case 4:
									UserConfig.getInstance().ic=0;
									findViewById(R.id.tv_edit4).setVisibility(View.GONE);
									((ImageView)findViewById(R.id.iv_photo4)).setImageBitmap(RareFunction.convertBitmapToCorrectOrientation(RareFunction.decodeToBmp(RareFunction.getFile(new File (path)),600,600), RareFunction.getBitmapDegrees(path)));
									break;
								case 5:
									UserConfig.getInstance().ic=0;
									findViewById(R.id.tv_edit5).setVisibility(View.GONE);
									((ImageView)findViewById(R.id.iv_photo5)).setImageBitmap(RareFunction.convertBitmapToCorrectOrientation(RareFunction.decodeToBmp(RareFunction.getFile(new File (path)),600,600), RareFunction.getBitmapDegrees(path)));
									break;
							}
							// Redraws the lock icons so the status just stored for slots 2 to 5
							// shows.
							initLock();
						}
					}
					catch(Exception ea){
						Error_log.ipart_ErrProcess(ea);
					}
					break;
				// Reply to a path or status post; photosindex and path are the values appended by
				// the five-argument updatePhotoPath (a status post appends none, so it redraws nothing).
				case 4002:
					try {
						JSONObject jresult = new JSONObject(msg.getData().getString("result"));
						if(jresult.getString("s").equals("1") && msg.getData().containsKey("path"))
						{
							// Example: a swap reply with photosindex 2 and path /images/a.jpg
							// stores imageDomain followed by /images/a.jpg in photos[2]. It keeps
							// /images/a.jpg in server_photos[2] and reloads iv_photo3.
							int photosIndex = msg.getData().getInt("photosindex");
							String pathUrl = msg.getData().getString("path");
							photos[photosIndex]=imageDomain + pathUrl;
							server_photos[photosIndex] = "/images" + pathUrl.split("/images")[1];
							RareFunction.debug("profile photo = " + photos[photosIndex]);
							switch (photosIndex) {
								case 0:
									// After a swap, slot 1 shows its edit label, while slots 2 to
									// 5 hide theirs.
									findViewById(R.id.tv_edit1).setVisibility(View.VISIBLE);
									IpartImageCenter.LoadBmp(handler, (ImageView) findViewById(R.id.iv_photo1), photos[photosIndex], "uploadMyPhoto");
									break;
								case 1:
									findViewById(R.id.tv_edit2).setVisibility(View.GONE);
									IpartImageCenter.LoadBmp(handler, (ImageView) findViewById(R.id.iv_photo2), photos[photosIndex], "uploadMyPhoto");
									break;
								case 2:
									findViewById(R.id.tv_edit3).setVisibility(View.GONE);
									IpartImageCenter.LoadBmp(handler, (ImageView) findViewById(R.id.iv_photo3), photos[photosIndex], "uploadMyPhoto");
									break;
								case 3:
									findViewById(R.id.tv_edit4).setVisibility(View.GONE);
									IpartImageCenter.LoadBmp(handler, (ImageView) findViewById(R.id.iv_photo4), photos[photosIndex], "uploadMyPhoto");
									break;
								case 4:
									findViewById(R.id.tv_edit5).setVisibility(View.GONE);
									IpartImageCenter.LoadBmp(handler, (ImageView) findViewById(R.id.iv_photo5), photos[photosIndex], "uploadMyPhoto");
									break;
							}
						}
					}
					catch(Exception ea){
						Error_log.ipart_ErrProcess(ea);
					}
					break;
				// A failed step in the upload chain, or a failed swap or status post, dismisses
				// the progress dialog and shows the same toast.
				case -3001:
				case -4001:
				case -4002:
					if(m_progress!=null)
						m_progress.dismiss();
					RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000236));
					break;
			}
		}
	};
	
	/**
	 * Second upload step. It posts photo{pos} with the server path and status{pos} with
	 * photoStatus, and replies with 4001 or -4001. Nothing is appended, so the reply handler
	 * relies on the fields pos, path and photoStatus.
	 */
	void updatePhotoPath(String photo, String path) { // post 修改後的照片
		HttpLoader hl = new HttpLoader(ED_Api.URL_UploadImagePath,uploadPhotoHandler,4001,-4001);
        RareFunction.debug("p.path:"+path,3);
		String status = "status" + pos;
		RareFunction.debug("update profile photoType = " + photo + " path = " + path + " status = " + status + " photoStatus = " + photoStatus);
        if(path.length() >=0 )
        {
        	hl.set_paraData(photo, path);
        	hl.set_paraData(status, photoStatus);	
			hl.setPost().start();
        }else{
        	RareFunction.debug("NOT EXIST",4);
        }
	}

	/**
	 * Posts a path and its status for any slot. photosindex and path go along as appended data, so
	 * the 4002 reply knows which slot to redraw without reading pos.
	 */
	void updatePhotoPath(String photo, String path, String status, String statusValue, int photosindex) { // post 照片路徑與狀態
		HttpLoader hl = new HttpLoader(ED_Api.URL_UploadImagePath,uploadPhotoHandler,4002,-4002);
		RareFunction.debug("p.path:"+path,3);
		hl.set_appendData("photosindex", photosindex);
		hl.set_appendData("path", path);
		if(path.length() >=0 )
		{
			hl.set_paraData(photo, path);
			hl.set_paraData(status, statusValue);
			hl.setPost().start();
		}else{
			RareFunction.debug("NOT EXIST",4);
		}
	}
	
	/**
	 * Posts one status key with its new value to the path endpoint. A success reply comes back as
	 * 4002, and a failure as -4002, which shows the shared toast.
	 */
	void updatePhotoStatus(String photoStatus, String value) { // post 修改後的照片狀態
		HttpLoader hl = new HttpLoader(ED_Api.URL_UploadImagePath,uploadPhotoHandler,4002,-4002);
        RareFunction.debug("p.path:"+path,3);
        hl.set_paraData(photoStatus, value);
		hl.setPost().start();
	}

	/**
	 * Handles image loads and the direct upload. It dismisses the progress dialog before checking
	 * the message code, so any message it receives, including image loads, ends the dialog.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	if(m_progress!=null)
				m_progress.dismiss();
        	
        	LogFile.d("MyPhoto", "data("+msg.what	+")"+msg.getData());
			switch (msg.what) {
				case 71:
					try {
						// Each raw reply is saved to the event log before it is parsed, and a
						// logging failure does not stop the parse below.
						Error_log.SaveToEventDB("MYPHOTO_UPLOAD", msg.getData().getString("result"), "", "");
					} catch (Exception e) {
						Error_log.ipart_ErrProcess(e,msg);
					}
					try {
						RareFunction.debug(msg.getData().getString("result"),3);
						JSONObject jresult = new JSONObject(msg.getData().getString("result"));
						// When s is 1, the result becomes 54 for the caller. pos and returnUri are
						// read from the message rather than from the fields, because the 1979
						// branch appended them when posting.
						if(jresult.getInt("s")==1)
						{
							setResult(54);
							RareFunction.debug("Uri:" +msg.getData().getString("returnUri"),3);
							String returnUri = msg.getData().getString("returnUri");
							int pos = msg.getData().getInt("pos");
							photos[pos-1] = returnUri;
	
							switch (msg.getData().getInt("pos"))
							{
								case 1:
									UserConfig.getInstance().ic=0;
									findViewById(R.id.tv_edit1).setVisibility(View.GONE);
									try {
										Error_log.send_NoticeReport(1, returnUri, returnUri);
										int degrees = RareFunction.getBitmapDegrees(returnUri);
										Bitmap bmp = RareFunction.decodeToBmp(RareFunction.getFile(new File(returnUri)),600,600);
										Bitmap bitmap = RareFunction.convertBitmapToCorrectOrientation(bmp,degrees);
										((ImageView)findViewById(R.id.iv_photo1)).setImageBitmap(bitmap);
									} catch (Exception e) {
										Error_log.ipart_ErrProcess(e);
									}
									break;
								case 2:
									UserConfig.getInstance().ic=0;
									findViewById(R.id.tv_edit2).setVisibility(View.GONE);
									((ImageView)findViewById(R.id.iv_photo2)).setImageBitmap(RareFunction.convertBitmapToCorrectOrientation(RareFunction.decodeToBmp(RareFunction.getFile(new File (returnUri)),600,600), RareFunction.getBitmapDegrees(returnUri)));
									break;
								case 3:
									UserConfig.getInstance().ic=0;
									findViewById(R.id.tv_edit3).setVisibility(View.GONE);
									((ImageView)findViewById(R.id.iv_photo3)).setImageBitmap(RareFunction.convertBitmapToCorrectOrientation(RareFunction.decodeToBmp(RareFunction.getFile(new File (returnUri)),600,600), RareFunction.getBitmapDegrees(returnUri)));
									break;
								case 4:
									UserConfig.getInstance().ic=0;
									findViewById(R.id.tv_edit4).setVisibility(View.GONE);
									((ImageView)findViewById(R.id.iv_photo4)).setImageBitmap(RareFunction.convertBitmapToCorrectOrientation(RareFunction.decodeToBmp(RareFunction.getFile(new File (returnUri)),600,600), RareFunction.getBitmapDegrees(returnUri)));
									break;
								case 5:
									UserConfig.getInstance().ic=0;
									findViewById(R.id.tv_edit5).setVisibility(View.GONE);
									((ImageView)findViewById(R.id.iv_photo5)).setImageBitmap(RareFunction.convertBitmapToCorrectOrientation(RareFunction.decodeToBmp(RareFunction.getFile(new File (returnUri)),600,600), RareFunction.getBitmapDegrees(returnUri)));
									break;
							}
						}else{
							  // On failure, e is itself a JSON string whose key 1 holds a numeric
							  // code. -1, -2 and -3 each show their own message key, and other
							  // codes show nothing.
							  JSONObject e_code = new JSONObject(jresult.getString("e"));
							  switch(Integer.parseInt(e_code.getString("1")))
							  {
							  		case -1:
							  				Toast.makeText(self, "galsarex_error00000119", 0).show();
							  			break;
							  		case -2:
							  				Toast.makeText(self, "galsarex_error00001954", 0).show();
							  			break;
							  		case -3:
							  				Toast.makeText(self, "galsarex_error00001953", 0).show();
							  			break;
							  }
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Failure code of the direct upload. It shows the shared toast and logs the
				// failure to the event log.
				case -71:
					try {
						RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000236));
						Error_log.SaveToEventDB("MYPHOTO_UPLOAD", "FAIL", "may be timeout", "");
					} catch (Exception e) {
						Error_log.ipart_ErrProcess(e,msg);
					}
					break;
				// 987 carries an ImageBox. Its bitmap is cut by getRectBitmap into its view, and
				// the box is then released through destory.
				case 987:
					ImageBox ib1 = (ImageBox)msg.obj;
					ib1.iv.setImageBitmap(RareFunction.getRectBitmap(ib1.bmp));
					ib1.destory();
					break;
			}
        }
    };
	/**
	 * Set by the 1978 branch of onActivityResult. parseAlbum uses a local variable with the same
	 * name.
	 */
	String returnUri;

	/**
	 * Turns a gallery result into a URI for callEdit. Media document URIs are resolved to a file
	 * path through MediaStore, and the known gallery providers pass through unchanged. A real path
	 * containing http is first downloaded to the cache directory in the background. Any exception
	 * is reported and shown as a toast with its message.
	 */
	void parseAlbum(int requestCode, final Intent data) {
		try {
			final String returnUri = RareFunction.getRealPathFromURI(self, data.getData());
			if(data==null || data.getData()==null) {
				Error_log.send_NoticeReport(4444, "3hk", "URI NULL");
				return;
			}
			RareFunction.debug(data.getData().getHost(),3);

            if(Build.VERSION.SDK_INT >= 19 && data.getData().toString().startsWith("content://com.android.providers.media.documents")){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// api >= 19
                    String path = "";
                    if (DocumentsContract.isDocumentUri(self, data.getData())) {// 如果是document類型的uri,則按照document id處理
                        String wholeID = DocumentsContract.getDocumentId(data.getData());
                        // A document id such as image:1234 splits on the colon to give 1234, which
                        // is matched against the MediaStore _ID column.
                        String id = wholeID.split(":")[1];
                        String[] column = { MediaStore.Images.Media.DATA };     
                        String sel = MediaStore.Images.Media._ID + "=?";
                        Cursor cursor = self.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                        		  column, sel, new String[]{ id }, null);
                        int columnIndex = cursor.getColumnIndex(column[0]);
                        if (cursor.moveToFirst()) {
                            path = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    } else {// 否則按照原方法處理
                        String[] projection = { MediaStore.Images.Media.DATA };
                        Cursor cursor = self.getContentResolver().query(data.getData(), projection,  
                                null, null, null);  
                        int column_index = cursor  
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
                        cursor.moveToFirst();  
                        path = cursor.getString(column_index);
                    }
                    // The file path is parsed into a URI without a scheme and passed to the
                    // editor.
                    callEdit(Uri.parse(path));
                }
			}else if ("com.google.android.gallery3d.provider".equals(data.getData().getHost())) {
				callEdit(data.getData());
			}else if ("com.android.gallery3d".equals(data.getData().getHost())) {
				callEdit(data.getData());
			}else if ("com.android.gallery3d.provider".equals(data.getData().getHost())) {
				callEdit(data.getData());
			}else {
				if(returnUri!=null) {
					// 遠端圖片先下載到快取目錄
					if (returnUri.indexOf("http") > -1) {
						// The download runs off the main thread into a file named PartI plus the
						// current time in milliseconds. The editor opens with the original URI,
						// and only when the file was written.
						new AsyncTask<Void, Void, Void>() {
							protected Void doInBackground(Void... params) {
								byte[] byteArray = RareFunction.getByteArrayFromUrl(returnUri);
								if (byteArray != null) {
									String newdir = RareFunction.writeFile(byteArray, AppConfig.CACHE_DIR, String.valueOf("PartI" + System.currentTimeMillis()));
									RareFunction.debug("newpath: " + newdir, 3);
									if (newdir != null)
										callEdit(data.getData());
								}
								// The progress dialog is dismissed whether or not the download
								// succeeded.
								if (m_progress != null)
									m_progress.dismiss();
								return null;
							}
						}.execute(new Void[0]);
					} else {
						callEdit(data.getData());
					}
				}else{
					callEdit(data.getData());
				}
			}
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
			RareFunction.ToastMsg(self, "ERROR: "+e.getMessage());
			return;
		}
	}
	
	/**
	 * A camera result with a URI skips the editor and goes straight to uploadPhoto. Otherwise the
	 * Bitmap under the data extra is read, a new MediaStore row is inserted with a fixed title,
	 * bucket, description and JPEG type, and that row's URI goes to the editor.
	 */
	void parseCamera(int requestCode, Intent data) {
		 if (data.getData() != null) {
	 			uploadPhoto(RareFunction.getRealPathFromURI(self, data.getData()));
         } else {
         	Bitmap bmp = (Bitmap) data.getExtras().get("data");
         	RareFunction.reSize(bmp, 1024);
                 
 		     ContentValues values = new ContentValues();  
 		     values.put(MediaStore.Images.Media.TITLE, "title");  
 		     values.put(MediaStore.Images.Media.BUCKET_ID, "ipart");  
 		     values.put(MediaStore.Images.Media.DESCRIPTION,"ipart photo");//描述  
 		     values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");// 照片格式
 		     ContentResolver cr =self.getContentResolver();
 		     	callEdit(cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
          }
	}
	
	/**
	 * Starts PhotoEditorActivity on the URI with request 1978, and its result triggers the upload
	 * in onActivityResult. chioceImage keeps the URI being edited.
	 */
	void callEdit(Uri uri) {
		chioceImage=uri;
		Intent i = new Intent(self, PhotoEditorActivity.class);
	    i.setData(uri);
	    self.startActivityForResult(i,1978);
	}
}
