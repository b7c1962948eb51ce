/*
 * Collects and confirms profile details for a new account, which arrives as a serialized FB_User
 * extra, then posts them as a registration request. onCreate fills the form from that object and
 * wires dialogs that write edited values back into it. Height and weight are picked from paired
 * label/value arrays loaded from IpartDictionary. Photo choices go through the camera, the picker
 * and an edit step, whose results land in onActivityResult and set FbUser.image_path. send_RegInfo
 * runs only after the register button's checks pass, and its HttpLoader replies arrive on the
 * shared handler, which closes the progress dialog and picks the activity result code.
 */
package com.galsarex.profile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.gd_tool.PhotoGDEdit;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartDictionary;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_class.NoUnderlineSpan;
import com.galsarex.obj_gson.IPartUserInfo;
import com.galsarex.part.Advertising;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class FB_RegV2 extends IpartActivity {
	/**
	 * Uri of the image last sent to the edit step; the 1978 result falls back to it when the
	 * editor returns no data.
	 */
	Uri								chioceImage		;
	/**
	 * Profile being registered; the dialogs below overwrite its fields in place and send_RegInfo
	 * reads them, so every value sent is whatever the form last stored here.
	 */
	FB_User							FbUser;
	Activity m_activity;
	/**
	 * height holds the labels shown in the picker and trans_height holds the values stored and
	 * sent; each comes from one comma-split dictionary entry and both are read by the same index,
	 * so they must match in length and order. The weight pair works the same way.
	 */
	String[] height = null ;
	String[] trans_height = null;
	String[] weight = null;
	String[] trans_weight = null;

	final int									REQUEST_PHOTO		= 4;
	final int									REQUEST_ALBUM		= 5;
	private ProgressDialog						m_progress			= null;
	/**
	 * True while the too-old birthday warning is open, so repeated date picks do not stack several
	 * copies of it.
	 */
	boolean DateShow = false;

	/**
	 * Keeps the background loop started in onCreate polling IpartImageCenter; cleared when the
	 * handler gets the image-ready message.
	 */
	boolean isRun = true;
	
	/**
	 * Runs on the main thread and is passed both to IpartImageCenter and to the registration
	 * HttpLoader, so all result handling and progress-dialog dismissal happens here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int mFlag = msg.what;
			switch (mFlag) {
			case 987:// image ready
				ImageBox Vbox = (ImageBox)msg.obj;
				// Clearing isRun once the header photo has arrived ends the imageDowner background
				// loop.
				isRun = false;
				Vbox.setBitmapToViewAndDestory();
				break;
			case -7790:// DIE
				// Second code handed to the registration HttpLoader: shows a generic error, logs
				// the message and closes the progress dialog, leaving the form open for another
				// try.
				RareFunction.showMessageDialog(m_activity, null,"galsarex_error00000123");
				Error_log.ipart_ErrProcess(9994, null,msg,"REG API -7790 FB NEW 註冊 DIE");
				if (m_progress != null) {
					m_progress.dismiss();
					m_progress = null;
				}
				break;
			case 1:// login result
				// parseLogin sets the result code and calls finish itself, so this case adds only
				// the dialog cleanup.
				parseLogin(msg.getData().getString("result"));
				if(m_progress != null){
					m_progress.dismiss();
					m_progress = null;
				}
				finish();
				break;
			case 7790:// registration result
				Bundle mBundle = msg.getData() ;
				String mJsonString = mBundle.getString("result") ;
				try{
					JSONObject mJsonObj = new JSONObject(mJsonString) ;
					// The reply's "s" field is a string holding an integer; a missing field or a
					// non-number throws into the catch below, which treats it as a failure.
					switch (Integer.parseInt( mJsonObj.getString("s")) ) {
					case 1:
						// Success: stores the business id under fb_user_id in the "ipart"
						// preferences and returns result 1 to the caller.
						SharedPreferences.Editor ip = getSharedPreferences("ipart", 0).edit() ;		
						ip.putString("fb_user_id", FbUser.business_group);
						ip.commit() ;
						setResult(1) ;
						if (m_progress != null) {
							m_progress.dismiss();
							m_progress = null;
						}
						finish();
						
						break;
					// -11, and -1 or -2, keep the form open with distinct messages so the user can
					// correct the entry and resubmit.
					case -11:
						if (m_progress != null) {
							m_progress.dismiss();
							m_progress = null;
						}
						RareFunction.showMessageDialog(m_activity, null,
								"galsarex_error00000124");
						break;
					case -2:
					case -1:
						if (m_progress != null) {
							m_progress.dismiss();
							m_progress = null;
						}
						RareFunction.showMessageDialog(m_activity, null,
								"galsarex_error00001956");
						break;
					// Any other status closes the dialog and sets result 1 but does not finish, so
					// the user stays on the form.
					default:
						if (m_progress != null) {
							m_progress.dismiss();
							m_progress = null;
						}
						setResult(1) ;
						break;
					}
				}catch(Exception err){
					Error_log.ipart_ErrProcess(9994,err, msg,mBundle.getString("result"));
					if (m_progress != null) {
						m_progress.dismiss();
						m_progress = null;
					}
					RareFunction.showMessageDialog(m_activity, null,"galsarex_error00000123");
				}
				break;
			}
		}
	};
	
	/**
	 * Records the Uri, then opens an editor. If the package checked by name is installed, it gets
	 * an ACTION_EDIT intent with read permission and answers on request 1978. Otherwise the in-app
	 * PhotoGDEdit gets the file path and answers on 1979. Both answers are handled in
	 * onActivityResult.
	 */
	void callEdit(Uri uri){
		chioceImage = uri;
		Intent intent = new Intent(Intent.ACTION_EDIT);
		try {
			if(RareFunction.CheckPackageExist(self, "com.google.android.apps.plus")){
				intent.setDataAndType(uri, "image/*");
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setPackage("com.google.android.apps.plus");
				self.startActivityForResult(intent, 1978);
			}else{
				Intent mintent = new Intent(self, PhotoGDEdit.class);
				mintent.putExtra("requestCode",1979);
				mintent.putExtra("BmpPath", RareFunction.getRealPathFromURI(self, uri));
				startActivityForResult(mintent, 1979);
			}
		} catch (Exception err) {
			Error_log.ipart_ErrProcess(err);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		AppConfig.CAMERA_WORK = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fbreg_v2);
		// Default result if the activity closes without another outcome; the handler, parseLogin
		// and the has-account row overwrite it with 1, 2, 3 or 9876.
		setResult(RESULT_OK);
		Error_log.SaveTrack("FB註冊") ;
		
		try {
			Intent mintent = getIntent();
			// Without this extra there is nothing to register, so a missing or unreadable object
			// closes the activity at once.
			FbUser = (FB_User) mintent.getSerializableExtra("fbuser");
			if(FbUser == null){
				RareFunction.debug("FBUSER NULL", 3);
				finish();
				return;
			}
		} catch (Exception err) {
			Error_log.ipart_ErrProcess(err);
			finish();
			return;
		}
		IpartDictionary.init(3);
		// Each dictionary entry is split on commas into the parallel label/value arrays used by
		// the height and weight pickers.
		height = IpartDictionary.TextDB.get("height").split(",");
		trans_height = IpartDictionary.TextDB.get("trans_height").split(",");
		weight = IpartDictionary.TextDB.get("weight").split(",");
		trans_weight = IpartDictionary.TextDB.get("trans_weight").split(",");

		ImageView imageView = (ImageView) findViewById(R.id.iv_photo);
		final TextView tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		TextView sexView = (TextView) findViewById(R.id.tv_sex);
		final RelativeLayout birthdayLy = (RelativeLayout) findViewById(R.id.usr_birthday);
		final RelativeLayout heightLy = (RelativeLayout) findViewById(R.id.usr_height);
		final RelativeLayout weightLy = (RelativeLayout) findViewById(R.id.usr_weight);
		final TextView birthdayTv = (TextView) findViewById(R.id.tv_birthday);
		final TextView heightTv = (TextView) findViewById(R.id.tv_height);
		final TextView weightTv = (TextView) findViewById(R.id.tv_weight);

		// 頭像設置
		if (!"".equals(FbUser.pic_big)){
			// The size suffix is appended straight onto the photo URL; the bitmap arrives later
			// through the handler's image-ready case.
			IpartImageCenter.LoadBmp(handler, imageView, FbUser.pic_big + "width=3000","FB_RegV2");
			IpartImageCenter.Continue();
		}
		// 暱稱設置
		if (!"".equals(FbUser.name))
			tv_nickname.setText(FbUser.name);

		tv_nickname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The edit box starts with the current name. OK stores the text unchanged, even if
				// blank, and the blank case is caught only when registering.
				final EditText input = new EditText(m_activity);
				input.setText(FbUser.name);
				final AlertDialog.Builder dialog = new AlertDialog.Builder(
						m_activity);
				dialog.setMessage("galsarex_error00000132");
				dialog.setPositiveButton(R.string.ezdating_string00000148,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								FbUser.name = input.getText().toString();
								tv_nickname.setText(FbUser.name);
								dialog.dismiss();
							}
						});
				dialog.setNegativeButton(R.string.ezdating_string00000005,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.setView(input);
				dialog.show();
			}
		});
		// 性別設置
		if ("male".equalsIgnoreCase(FbUser.sex)) {
			sexView.setText("Male");
			sexView.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.login_icon_male), null, null, null);
			sexView.setTextColor(getResources().getColor(R.color.sex_male));
		} else {
			sexView.setText("Female");
			sexView.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.login_icon_female), null, null,
					null);
			sexView.setTextColor(getResources().getColor(R.color.sex_female));
		}
		// 生日設置 birthdayTv
		try {
			if (FbUser.birthday_date != null) {
				try {
					// The year is taken from the last four characters, so the value must end in a
					// four-digit year; anything shorter or non-numeric clears the birthday through
					// the inner catch.
					int getDateYear = Integer.parseInt((FbUser.birthday_date
							.substring(FbUser.birthday_date.length() - 4,
									FbUser.birthday_date.length())));
					final SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy");
					final Calendar selectedCal = Calendar.getInstance();
					selectedCal.set(getDateYear, Calendar.JANUARY, 1, 0, 0, 0);
					final Calendar todayCal = Calendar.getInstance();
					todayCal.set(Calendar.YEAR, getDateYear);

					if (getDateYear > Integer.parseInt(sdf.format(todayCal
							.getTime())))
						FbUser.birthday_date = null;
					else {
						// Moves the year to the front. For 05/17/1990 the last four characters
						// give 1990 and everything before "/1990" gives 05/17, producing
						// 1990/05/17, the same year-first order the date picker writes.
						FbUser.birthday_date = FbUser.birthday_date
								.substring(FbUser.birthday_date.length() - 4,
										FbUser.birthday_date.length())
								+ "/"
								+ FbUser.birthday_date.substring(0,
										FbUser.birthday_date.length() - 5);
						birthdayTv.setText(FbUser.birthday_date);
					}

				} catch (Exception e) {
					// A birthday that cannot be parsed is dropped, which blocks registration until
					// one is picked.
					FbUser.birthday_date = null;
				}
			}
		}catch(Exception err){
			Error_log.ipart_ErrProcess(err);
		}
		// Tapping the photo offers two choices: index 0 opens the camera and index 1 opens the
		// image picker; any other index does nothing.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(
						m_activity);
				mBuilder.setTitle(R.string.ezdating_string00000027);
				mBuilder.setItems(R.array.upload_picture_choice,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int position) {
								switch (position) {
								case 0:
									openCamera();
									break;
								case 1:
									takePicture();
									break;
								default:
									break;
								}
								dialog.dismiss();
							}
						});
				mBuilder.show();
			}
		});
		heightLy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(
						m_activity);
				mBuilder.setTitle("galsarex_error00000126");
				mBuilder.setItems(height,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int position) {
								final TextView heightTv = (TextView) findViewById(R.id.tv_height);
								// The same position indexes both arrays: the label is shown, while
								// the parallel trans_height value is what gets validated and sent.
								FbUser.height = trans_height[position];
								heightTv.setText(height[position]);
								dialog.dismiss();
							}
						});
				mBuilder.show();
			}
		});

		weightLy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(
						m_activity);
				mBuilder.setTitle("galsarex_error00001955");
				mBuilder.setItems(weight,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int position) {
								final TextView weightTv = (TextView) findViewById(R.id.tv_weight);
								// Same pairing as height: the label is shown and the trans_weight
								// value is stored.
								FbUser.weight = trans_weight[position];
								weightTv.setText(weight[position]);
								dialog.dismiss();
							}
						});
				mBuilder.show();
			}
		});

		birthdayLy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The picker opens on 1 January 1980 rather than on today.
				final Calendar mCalendar = Calendar.getInstance();
				mCalendar.set(Calendar.YEAR, 1980);
				mCalendar.set(Calendar.MONTH, Calendar.JANUARY);
				mCalendar.set(Calendar.DAY_OF_MONTH, 1);
				DatePickerDialog dpDialog = new DatePickerDialog(m_activity,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy/MM/dd");
								Calendar cal = Calendar.getInstance();
								cal.set(Calendar.YEAR, year);
								cal.set(Calendar.MONTH, monthOfYear);
								cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

								Calendar borderTime = Calendar.getInstance();
								borderTime.set(Calendar.YEAR, 1922);
								borderTime.set(Calendar.MONTH, Calendar.JANUARY);
								borderTime.set(Calendar.DAY_OF_MONTH, 1);
								borderTime.set(Calendar.HOUR,0);
								borderTime.set(Calendar.MINUTE,0);
								borderTime.set(Calendar.SECOND,0);
								
								// overAge is exactly 18 years before now. An accepted date must be
								// earlier than that and not earlier than 1 January 1922. For
								// example, 1 January 1920 shows the too-old warning and a date 17
								// years ago shows the too-young one; neither changes the stored
								// birthday.
								Calendar overAge = Calendar.getInstance();
								overAge.add(Calendar.YEAR, -18);
								if (cal.compareTo(overAge) < 0){
									if (cal.compareTo(borderTime) < 0){
										if(!DateShow){
											DateShow = true;
											new AlertDialog.Builder(m_activity)
											.setMessage("galsarex_error00001576")
											.setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(	DialogInterface dialog, int which) {
														DateShow = false;
														dialog.dismiss();
													}
												}).show();
										}
									}else{
									final TextView birthdayTv = (TextView) findViewById(R.id.tv_birthday);
									birthdayTv.setText(sdf.format(cal.getTime()));
									// Stored in yyyy/MM/dd form, which send_RegInfo turns into
									// digits only.
									FbUser.birthday_date = sdf.format(cal
											.getTime());
									}
								} else {
									new AlertDialog.Builder(m_activity)
											.setMessage("galsarex_error00001010")
											.setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(	DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													}).show();
								}

							}
						}, mCalendar.get(Calendar.YEAR),
						mCalendar.get(Calendar.MONTH),
						mCalendar.get(Calendar.DAY_OF_MONTH));
				dpDialog.show();
			}
		});

		// 設備識別碼
		if (!"".equals(RareFunction.getImei(m_activity))) {
			FbUser.inviteToken = RareFunction.getImei(m_activity);
		} else if (RareFunction.getMacAddress(m_activity) != null
				&& !"".equals(RareFunction.getMacAddress(m_activity))) {
			FbUser.inviteToken = RareFunction.getMacAddress(m_activity);
		} else {
			AccountManager accountManager = AccountManager
					.get(m_activity);
			Account[] accounts = accountManager
					.getAccountsByType("com.google");
			if (accounts.length > 0) {
				Account account = accounts[0];
				FbUser.inviteToken = account.name;
			}
		}

		findViewById(R.id.rl_invitecode).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RareFunction.debug("invitecode");
						final EditText sv = new EditText(m_activity);
						sv.setText(FbUser.inviteCode);
						sv.setPadding(10, 0, 10, 0);
						new AlertDialog.Builder(m_activity)
								.setView(sv)
								.setTitle("galsarex_error00001596")
								.setPositiveButton(
										R.string.ezdating_string00000148,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												// Codes shorter than six characters only show a
												// toast and leave the previous invite code in place.
												if (sv.getText().length() < 6) {
													RareFunction
															.ToastMsg(
																	m_activity,
																	"galsarex_error00001594");
												} else {
													FbUser.inviteCode = sv
															.getText()
															.toString();
												}
											}
										})
								.setNegativeButton(
										R.string.ezdating_string00000005,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
				});

		findViewById(R.id.rl_hasaccount).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// 9876 tells the caller the user chose to sign in with an existing account
						// instead.
						setResult(9876);
						finish();
					}
				});
		SpannableStringBuilder str = new SpannableStringBuilder();
		str.append("galsarex_error00000586").append("galsarex_error00000266").append("galsarex_error00001173").append("galsarex_error00000585");
		// Both clickable ranges use fixed character offsets: 24 to 48, and the last 24 characters.
		// Changing the appended texts means recomputing these numbers, or the links will cover the
		// wrong words.
		str.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent mintent = new Intent(m_activity, Advertising.class);
				mintent.putExtra("iparttitle", "galsarex_error00000266");
				mintent.putExtra("action", "2");
				mintent.putExtra("url",
						AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
								+ "/rules_clause.php?");
				// Both links open the in-app web page with request code 117; onActivityResult has
				// no case for 117.
				m_activity.startActivityForResult(mintent, 117);
			}
		}, 24, 48, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		str.setSpan(new NoUnderlineSpan(), 24, 48,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);		

		str.setSpan(
				new ForegroundColorSpan(getResources().getColor(R.color.font_username)),
				24, 48, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// -------------------------------------
		str.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent mintent = new Intent(m_activity, Advertising.class);
				mintent.putExtra("iparttitle", "galsarex_error00000585");
				mintent.putExtra("action", "2");
				mintent.putExtra("url",
						AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
								+ "/rules_protect.php?");
				m_activity.startActivityForResult(mintent, 117);
			}
		}, str.length() - 24, str.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		str.setSpan(new NoUnderlineSpan(), str.length() - 24, str.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		str.setSpan(
				new ForegroundColorSpan(getResources().getColor(R.color.font_username)),
				str.length() - 24, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		final TextView textView = (TextView) findViewById(R.id.tv_rule);
		textView.setText(str);
		// LinkMovementMethod is what makes the ClickableSpans respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		findViewById(R.id.btn_reg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						final CheckBox checkboxa = (CheckBox) findViewById(R.id.ckb_age18);
						final CheckBox checkbox_read = (CheckBox) findViewById(R.id.ckb_read_rule);

						// sendOut stays true only if every check passes. check_16 records whether
						// height and weight both parse as integers, and the remaining checks run
						// only when it holds.
						boolean sendOut = true;
						boolean check_16 = true;
						try {
							String temp_Int = FbUser.height;
							// Weight is checked only after height parses, so with both unset only
							// the height message appears.
							Integer.parseInt(temp_Int);
							try {
								temp_Int = FbUser.weight;
								Integer.parseInt(temp_Int);
							} catch (Exception err) {
								RareFunction
										.showMessageDialog(
												m_activity,
												getResources()
														.getString(
																R.string.ezdating_string00000201),
												"galsarex_error00001921");
								check_16 = false;
							}// 體重
						} catch (Exception err) {
							RareFunction
									.showMessageDialog(
											m_activity,
											getResources()
													.getString(
															R.string.ezdating_string00000201),
											"galsarex_error00000137");
							check_16 = false;
						}// 身高

						// The checks run in order and stop at the first failure: the age box, the
						// rules box, the birthday, then the nickname.
						if (check_16) {
							if (!checkboxa.isChecked()) {
								RareFunction
										.showMessageDialog(
												m_activity,
												getResources()
														.getString(
																R.string.ezdating_string00000201),
												"galsarex_error00000143");
								sendOut = false;
							} else if (!checkbox_read.isChecked()) {
								RareFunction
										.showMessageDialog(
												m_activity,
												getResources()
														.getString(
																R.string.ezdating_string00000201),
												"galsarex_error00000144");
								sendOut = false;
							} else if (FbUser.birthday_date == null
									|| "".equals(FbUser.birthday_date)) {
								RareFunction
										.showMessageDialog(
												m_activity,
												getResources()
														.getString(
																R.string.ezdating_string00000201),
												"galsarex_error00000133");
								sendOut = false;
							} else {
								//暱稱
								if (FbUser.name == null) {
									
									RareFunction
											.showMessageDialog(
													m_activity,
													getResources()
															.getString(
																	R.string.ezdating_string00000201),
													"galsarex_error00000132");
									sendOut = false;
								} else if ("".equals(FbUser.name.trim())) {
									RareFunction
											.showMessageDialog(
													m_activity,
													getResources()
															.getString(
																	R.string.ezdating_string00000201),
													"galsarex_error00000132");
									sendOut = false;
								} else 
									if ("zh_tw".equals(AppConfig.Lang)||"zh_cn".equals(AppConfig.Lang)){
										if (FbUser.name.length()>12) {
											RareFunction
													.showMessageDialog(
															m_activity,
															getResources()
																	.getString(
																			R.string.ezdating_string00000201),
															"galsarex_error00000249");
											sendOut = false;
										}
									}
								else {
									if (FbUser.name.length()>20) {
										RareFunction
												.showMessageDialog(
														m_activity,
														getResources()
																.getString(
																		R.string.ezdating_string00000201),
														"galsarex_error00000249");
										sendOut = false;
									}
								}

							}
							
							if (sendOut) {
								
								// Reached only with a non-empty birthday, which send_RegInfo
								// relies on when it strips the slashes.
								send_RegInfo();
							}
						}
					}
				});
		
		// Polls IpartImageCenter once a second in the background so queued downloads keep going
		// until the handler's image-ready case clears isRun or the activity starts finishing.
		AsyncTask<Void, Void, Void> imageDowner = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				while (isRun && !isFinishing()) {
					IpartImageCenter.Continue();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

		};
		imageDowner.execute();
	}

	/**
	 * Reads a login reply into IPartUserInfo and maps its s status to a result code: 1 gives 2,
	 * -998 gives 3, and anything else gives 1. The finally block calls finish in every case,
	 * including when parsing fails.
	 */
	private void parseLogin(String jsonString){
		try{
			getSharedPreferences("ipart", 0).edit();
			Gson gson = new Gson();
			IPartUserInfo userInfo = gson.fromJson(jsonString, new TypeToken<IPartUserInfo>(){}.getType());
			switch (userInfo.s) {
			case 1:
				if(!m_activity.isFinishing()){
					// The progress dialog is shown only while the activity is not already
					// finishing.
					if(m_progress == null)m_progress = new ProgressDialog(m_activity);
					m_progress.setMessage("galsarex_error00000155");
					m_progress.setCancelable(false);
					m_progress.show();
				}
				UserConfig.getInstance().ParseUserinfo(userInfo);
				try{
					RareFunction.SetLang(self, UserConfig.getInstance().mobile_charset);
					UserConfig.getInstance().Save(m_activity);
				}catch(Exception e){
					Error_log.ipart_ErrProcess(e, jsonString);
				}
				setResult(2) ;
				break;
			case -998:
				SharedPreferences pref = getSharedPreferences("initLog",MODE_PRIVATE);
				// The event report is sent at most once while this preference keeps its value: the
				// flag defaults to true and is set to false right after the send.
				boolean OnFbPhoneAuthStart = pref.getBoolean("OnFbPhoneAuthStart",true);
				if(OnFbPhoneAuthStart){
					// The loader is given no handler, so the report's reply is not read here.
					HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/error_report/EventHandler.php?", null, 32767).set_paraData("event_id", "OnFbPhoneAuthStart");
					loader.set_paraData("pstoken", AppConfig.PSTOKEN).set_paraData("bm",URLEncoder.encode(Build.MODEL,"UTF-8")).set_paraData("mn", "gp").setPost().start();
					getSharedPreferences("initLog", 0).edit().putBoolean("OnFbPhoneAuthStart",false).commit();
				}
				UserConfig.getInstance().ParseUserinfo(userInfo);
				try{
					RareFunction.SetLang(self, UserConfig.getInstance().mobile_charset);
					UserConfig.getInstance().Save(self);
				}catch(Exception e){
					Error_log.ipart_ErrProcess(e, jsonString);
				}
				setResult(3) ;
				break;
			default:
				setResult(1) ;
				break;

				}
			}catch(ParseException e){
				Error_log.ipart_ErrProcess(e, jsonString);
			}catch(Exception e){
				Error_log.ipart_ErrProcess(e, jsonString);
			}finally{
				finish();
			}
		}
	
	/**
	 * Shows a non-cancelable progress dialog and posts the form; replies come back to the handler
	 * as 7790 or -7790, and both cases dismiss this same dialog.
	 */
	private void send_RegInfo(){

		try{
			// * 資料上傳 *//
			if(m_progress == null)m_progress = new ProgressDialog(m_activity);
			m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
			m_progress.setCancelable(false);
			m_progress.show();
			HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_user_reg_byFBV2.php?", handler, 7790, -7790);
			// A local image path switches the request to a file post carrying the image. Otherwise
			// a plain post sends the profile picture URL, and only when isHaveCover is set.
			if(FbUser.image_path !=null){
				loader.setFilePost();
				loader.set_paraData("buddy", new File(FbUser.image_path));
			}else{
				loader.setPost();
				if(FbUser.isHaveCover)
					loader.set_paraData("fb_buddy", FbUser.pic_big);
			}
			loader.set_paraData("fb_business_id", FbUser.business_group);
			loader.set_paraData("secret", RareFunction.getMD5(FbUser.business_group+"REG_SECRET_SALT_PLACEHOLDER"));
			loader.set_paraData("fb_reg_email", FbUser.email);
			loader.set_paraData("fb_reg_accesstoken", FbUser.accessToken);
			loader.set_paraData("AGW", "G");
			loader.set_paraData("nick", FbUser.name);
			if ("male".equalsIgnoreCase(FbUser.sex)){
				loader.set_paraData("gender", "M");
			}else{
				loader.set_paraData("gender", "F");
			}
			// Same preference order as the invite token: IMEI when available, MAC address
			// otherwise.
			if("".equals(RareFunction.getImei(self))){
				loader.set_paraData("regIMEI",RareFunction.getMacAddress(self));
			}else{
				loader.set_paraData("regIMEI",RareFunction.getImei(self));
			}
			// Turns 1990/05/17 into 19900517; birthday_date must be non-null here, which the
			// register button's checks ensure.
			loader.set_paraData("birth", FbUser.birthday_date.replaceAll("/", ""));
			loader.set_paraData("height", FbUser.height);
			loader.set_paraData("weight", FbUser.weight);
			loader.set_paraData("passcode", AppConfig.PSTOKEN);
			loader.set_paraData("lang", RareFunction.getLoginLang(this));
			loader.set_paraData("fcnt", FbUser.friend_count);
			loader.set_paraData("invitecode", FbUser.inviteCode);
			loader.set_paraData("invitetoken", FbUser.inviteToken);
			
			try{
				// The phone number is optional: a failure to read it is logged and the request
				// still goes out.
				loader.set_appendData("mobile", ((TelephonyManager)this.getSystemService(TELEPHONY_SERVICE)).getLine1Number());
			}catch(Exception err){
				Error_log.ipart_ErrProcess(err);
			}
			loader.start();
			
			}catch(Exception e){
				e.printStackTrace();
		}
	}

	/**
	 * Creates an empty MediaStore image entry and hands its path to the camera app as the output.
	 * The reply comes back under REQUEST_PHOTO, where both a returned Uri and an inline thumbnail
	 * are handled.
	 */
	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "title");
		values.put(MediaStore.MediaColumns.BUCKET_ID, "test");
		values.put(MediaStore.Images.Media.DESCRIPTION, "test Image taken");
		Uri mImageCaptureUri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri.getPath());
		startActivityForResult(intent, REQUEST_PHOTO);
	}

	/**
	 * Opens a system picker for any openable image; onActivityResult passes the chosen Uri to
	 * callEdit.
	 */
	private void takePicture() {
		Intent mintent = new Intent(Intent.ACTION_GET_CONTENT);
		mintent.addCategory(Intent.CATEGORY_OPENABLE);
		mintent.setType("image/*");
		startActivityForResult(mintent, REQUEST_ALBUM);
	}

	/**
	 * Path of the edited image, shared between onActivityResult and the download task it may
	 * start, which rewrites it to the cached file.
	 */
	String	returnUri	= null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ALBUM:			
			switch (resultCode) {
			case Activity.RESULT_OK:
				chioceImage = data.getData();
				callEdit(data.getData());
				break;
			default:
				break;
			}
			break;
			
		// Answer from the external editor. With no data, the Uri stored by callEdit is used. A
		// resolved path containing "http" is downloaded first; any other path is used as the image
		// directly.
		case 1978:
			try {
				if (data == null) {
					RareFunction.debug("data NULL: ",4);
				} else {
					chioceImage = data.getData();
					} 
				returnUri = RareFunction.getRealPathFromURI(self, chioceImage);
				if (returnUri.indexOf("http") > -1) {
					AsyncTask<Void, Void, Void> photoDowner = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							byte[] byteImg = RareFunction.getByteArrayFromUrl(returnUri);
							if(byteImg != null){
								// The file name is "PartI" plus the current time in milliseconds,
								// so each download gets a new name in the cache directory.
								returnUri = RareFunction.writeFile(byteImg, AppConfig.CACHE_DIR, String.valueOf("" + "PartI" + System.currentTimeMillis())) ;
								FbUser.image_path = returnUri;
								RareFunction.debug("newpath: "+returnUri,3);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							// Shows the preview only when the download stored a new file as
							// image_path; a failed download leaves returnUri on the web path.
							if (returnUri == null || !returnUri.equals(FbUser.image_path)) return;
							try {
								Bitmap sendbit = RareFunction.decodeToBmp(RareFunction.getFile(new File(FbUser.image_path)), 2000, 2000);
								ImageView myImageViewLogo = (ImageView) findViewById(R.id.iv_photo);
								myImageViewLogo.setBackgroundResource(R.drawable.img_bg);
								myImageViewLogo.setImageBitmap(sendbit);
							} catch (Exception err) {
								RareFunction.ToastMsg(self, err.getMessage()) ;
							}
						}

					};
					photoDowner.execute();
					break;
				}
				
				FbUser.image_path = returnUri;					
				try {
					Bitmap sendbit = RareFunction.decodeToBmp(RareFunction.getFile(new File(FbUser.image_path)), 2000, 2000);
					ImageView myImageViewLogo = (ImageView) findViewById(R.id.iv_photo);
					myImageViewLogo.setBackgroundResource(R.drawable.img_bg);
					myImageViewLogo.setImageBitmap(sendbit);
				} catch (Exception err) {
					RareFunction.ToastMsg(self, err.getMessage()) ;
				}				
			} catch (Exception err) {
				Error_log.ipart_ErrProcess(err);
			}
			break;
			// Answer from PhotoGDEdit: only result code 1001 is used, and its "bmp" extra is the
			// path of the edited image.
			case 1979:
				switch(resultCode){
				case 1001:
					try {
						Bundle bundle = data.getExtras();
						String bitpath = bundle.getString("bmp");
						FbUser.image_path = bitpath;
						try {
							Bitmap sendbit = RareFunction.decodeToBmp(RareFunction.getFile(new File(FbUser.image_path)), 2000, 2000);
							ImageView myImageViewLogo = (ImageView) findViewById(R.id.iv_photo);
							myImageViewLogo.setBackgroundResource(R.drawable.img_bg);
							myImageViewLogo.setImageBitmap(sendbit);	
						} catch (NumberFormatException err) {
							Error_log.ipart_ErrProcess(err);
						} catch (Exception err) {
							RareFunction.ToastMsg(self,err.getMessage()) ;
						}				
					} catch (Exception err) {
						Error_log.ipart_ErrProcess(err);
					}
				}
				break;			
		case REQUEST_PHOTO:
			switch (resultCode) {
			case Activity.RESULT_OK:
				if(data != null){
					try{
						if(data.getData() != null){
							chioceImage = data.getData();
							callEdit(data.getData());
						}else{
							// Without a Uri, the camera returned only a bitmap in the "data"
							// extra. It is resized with reSize(bitmap, 1024) and written as a
							// full-quality JPEG into a new MediaStore entry, and that entry's file
							// path becomes image_path.
							Bitmap bitmap = (Bitmap) data.getExtras().get("data");
							bitmap = RareFunction.reSize(bitmap,1024);
							ContentValues mCv = new ContentValues();
							mCv.put(MediaStore.Images.Media.TITLE, "title");
							mCv.put(MediaStore.Images.Media.BUCKET_ID, "ipart");
							mCv.put(MediaStore.Images.Media.DESCRIPTION, "ipart buddy") ;
							mCv.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg") ;
							Uri newImage = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mCv);
							FbUser.image_path = RareFunction.getRealPathFromURI(m_activity, newImage);
							OutputStream Stream;
							try {
								Stream = getContentResolver().openOutputStream(newImage);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, Stream);
								Stream.close();
							} catch (IOException e) {
							
							}
							ImageView myImageViewLogo = (ImageView) findViewById(R.id.iv_photo);
							myImageViewLogo.setBackgroundResource(R.drawable.img_bg);
							myImageViewLogo.setImageBitmap(bitmap);
						}
					}catch(Exception err){
						Error_log.ipart_ErrProcess(err);
					}
				}
			}
		default:
			break;
		}
	}
}
