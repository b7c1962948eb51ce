/*
 * Shows another member's profile screen for the member number Tno. On resume it draws a complete
 * cached profile from the local database at once, or shows a loading mask, and then requests fresh
 * data over HTTP. The shared handler parses the reply into a Profile, saves it and its photos to
 * the database, and redraws through makeView. The same handler applies block and unblock replies
 * and draws loaded bitmaps. The isOpen flag is set in onResume and cleared in onDestroyView, so
 * makeView stops drawing once the view is gone; onPause saves the profile back before closing the
 * database.
 */
package com.galsarex.profile;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.dating.DatingSetup;
import com.galsarex.db.iPartDB;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.obj_class.Profile;
import com.galsarex.obj_gson.ProfileInfoV2;
import com.galsarex.part.IpartFragment;
import com.galsarex.part.MainActivity;
import com.galsarex.photo.PhotoGrid;
import com.galsarex.photo.PhotoShow;
import com.galsarex.record.Error_log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import galsarex.com.eddate.R;

import org.json.JSONObject;

/**
 * The fields hold the viewed member's number, the cached Profile and the last server reply in
 * m_info; click handlers that need m_info check it for null or catch the failure.
 */
public class OtherProfile extends IpartFragment {
	/**
	 * Member number being viewed, set by the factory methods and used for the request, report,
	 * block, like and chat calls.
	 */
	int Tno;
	Profile profile;
	/**
	 * Last parsed server reply; it stays null until the first reply is handled in case 1.
	 */
	ProfileInfoV2 m_info;

	/** 連接DB */
	iPartDB db;
	boolean needMake = true;
	byte empty_count = 0;
	/**
	 * When above zero, makeView shows this time in tv_time instead of the member's last login
	 * date.
	 */
	long show_ts = 0;
	/**
	 * Set true in onResume and false in onDestroyView; makeView checks it between sections, so a
	 * reply arriving after the view is destroyed stops drawing early.
	 */
	boolean isOpen = true;

	/**
	 * Creates the fragment for member to; show_ts stays 0, so the last login date is shown.
	 */
	public static OtherProfile newInstance(int to) {
		OtherProfile f = new OtherProfile();
		f.Tno = to;

		return f;
	}

	/**
	 * Same as above, but with a time to display; Tno must be set here because onCreateView builds
	 * the Profile from it.
	 */
	public static OtherProfile newInstance(int to, long show_ts) {
		OtherProfile f = new OtherProfile();
		f.Tno = to;

		f.show_ts = show_ts;

		return f;
	}

	@Override
	public void onResume() {
		super.onResume();
		ga.setNowScreenName("他人檔案");
		// The side menu stays disabled while this screen is shown; onPause enables it again.
		MainActivity.getMain().setMenuEnable(false);
		isOpen = true;
		if (profile.Load(db)) {
			RareFunction.debug("IMV3 Profile Load Success uno = " + profile.uno);
			if (profile.isDataPerfect()) {
				makeView(profile, true);
			} else {
				html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
			}
		} else {
			RareFunction.debug("IMV3 Profile Load Error uno = " + profile.uno);
			html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
		}
		getUserInfo(Tno);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle data) {
		html = inflater.inflate(R.layout.profile_other, null);

		profile = new Profile(Tno);
		db = new iPartDB(self);
		html.findViewById(R.id.head).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		html.findViewById(R.id.head).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// The more-photo row is kept only when PayCountryZone shares a bit with the mask 5: a
		// value of 4 keeps it (4 & 5 = 4), while a value of 2 hides it (2 & 5 = 0).
		if((UserConfig.getInstance().PayCountryZone & 5) > 0){

		}else {
			html.findViewById(R.id.div_morephoto).setVisibility(View.GONE);
		}
		// The member-number row starts hidden and is revealed by the title tap sequence below.
		html.findViewById(R.id.div_number).setVisibility(View.GONE);
		html.findViewById(R.id.btn_home).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				self.ClosedisplayALLFragment();
			}
		});
		html.findViewById(R.id.div_message_tag).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		html.findViewById(R.id.div_chat_tag).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// If m_info is still null, reading the nickname throws, and the catch opens the
				// chat with an empty name instead; the last argument is true for female users or
				// for vip equal to 1.
				ga.sendEvent("他人檔案", "聊天", "UserId[" + Tno + "]", 1);
				try {

					self.Chat1by1V2Click(String.valueOf(Tno), 0, m_info.nickname,
							UserConfig.getInstance().isFemale() || UserConfig.getInstance().vip == 1);
				} catch (Exception e) {
					self.Chat1by1V2Click(String.valueOf(Tno), 0, "",
							UserConfig.getInstance().isFemale() || UserConfig.getInstance().vip == 1);
				}
			}
		});
		html.findViewById(R.id.div_gift_tag).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Gifts need the nickname and gender from the server reply, so taps before it
				// arrives are ignored.
				if (m_info == null)
					return;
				CommonFunction.SendGift(self, String.valueOf(Tno), m_info.nickname, "F".equals(m_info.gender));
			}
		});
		html.findViewById(R.id.btn_gift).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (m_info == null)
					return;
				CommonFunction.SendGift(self, String.valueOf(Tno), m_info.nickname, "F".equals(m_info.gender));
			}
		});
		html.findViewById(R.id.div_report_tag).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ga.sendEvent("他人檔案", "檢舉", "UserId[" + Tno + "]", 1);
				CommonFunction.takeReport(self, String.valueOf(Tno), null, null, null);
			}
		});
		html.findViewById(R.id.div_xmas_msg).setVisibility(View.GONE);
		html.findViewById(R.id.iv_moremenu).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// animWorking drops taps while an animation runs, and isMenuShow is flipped before
				// the animation starts, so the next tap takes the other branch.
				final View view = html.findViewById(R.id.div_submenu);
				if (animWorking)
					return;
				if (isMenuShow) {
					animWorking = true;
					isMenuShow = false;
					Animation anim = AnimationUtils.loadAnimation(self, R.anim.menu_close_from_top);
					anim.setFillAfter(true);
					anim.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							animWorking = false;
							// Fill-after keeps the closed frame drawn, and the view is also set
							// INVISIBLE once the close animation ends.
							view.setVisibility(View.INVISIBLE);
						}
					});
					view.startAnimation(anim);
				} else {
					animWorking = true;
					isMenuShow = true;
					Animation anim = AnimationUtils.loadAnimation(self, R.anim.menu_grow_from_top);
					anim.setFillAfter(true);
					anim.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// The submenu becomes visible only when the grow animation starts.
							view.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							animWorking = false;
						}
					});
					view.startAnimation(anim);
				}
			}
		});
		// tapping the title repeatedly within a few seconds reveals the user number
		html.findViewById(R.id.tv_window_title).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Debug starts at 1 and each tap adds one, so taps one to seven raise it to 8 and
				// the eighth tap inside the reset window shows Tno.
				if (Debug >= 8) {
					html.findViewById(R.id.div_number).setVisibility(View.VISIBLE);
					((TextView) html.findViewById(R.id.tv_uno)).setText(String.valueOf(Tno));
				} else {
					Debug++;
					if (!isDebugRun) {
						isDebugRun = true;
						// Only the first tap of a series schedules the reset, so the five-second
						// window counts from that tap; DebugRunable then sets the count back to 1.
						handler.postDelayed(DebugRunable, 1000 * 5);
					}
				}
			}
		});
		return html;
	}

	int Debug = 1;
	/**
	 * True while a submenu animation runs; the animation end callbacks clear it.
	 */
	boolean animWorking = false;
	boolean isMenuShow = false;
	boolean isDebugRun = false;
	Runnable DebugRunable = new Runnable() {

		@Override
		public void run() {
			Debug = 1;
			isDebugRun = false;
		}
	};

	/**
	 * Requests the profile of uno with a GET that carries it as fno, passing handler with the
	 * codes 1 and -1, which match the handler's parse case and closed-profile case. A uno of 0
	 * closes the fragments instead of requesting.
	 */
	public void getUserInfo(int uno) {
		if (uno == 0) {
			self.ClosedisplayALLFragment();
			return;
		}
		// The loader is kept in a field so onDestroyView can kill it.
		loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_MOBILEAPI + "/gt3/user?", handler, 1, -1);
		loader.set_paraData("fno", uno);
		loader.setGet().start();
	}

	@Override
	public void onDestroyView() {
		if (loader != null)
			loader.kill();
		isOpen = false;
		super.onDestroyView();
	}

	HttpLoader loader = null;
	/**
	 * The Handler is made without a Looper argument, so it runs on the thread that created the
	 * fragment; msg.what selects the step.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			RareFunction.debug("AiOut", "profile handler(" + msg.what + ") = " + msg.getData(), 2);
			// This local profile shadows the field, so case 1 builds a fresh Profile. When case -1
			// is entered directly, the local is null, so a Profile for Tno is made there before
			// dumpBy_uno.
			Profile profile = null;
			// Tracks the database opened in case 1 so the catch can close it when parsing fails.
			iPartDB replyDb = null;
			switch (msg.what) {
			// Draws a loaded bitmap into its ImageView, cropped by getRectBitmap, and then
			// releases the box; a box missing either the view or the bitmap is left alone.
			case 987:
				if (msg.obj != null) {
					ImageBox box = (ImageBox) msg.obj;
					if (box.iv != null && box.bmp != null) {
						box.iv.setImageBitmap(RareFunction.getRectBitmap(box.bmp));
						box.iv.invalidate();
						box.destory();
					}
				}
				break;
			case 2:
				try {
					String result = msg.getData().getString("result");
					JSONObject js = new JSONObject(result);
					// The block state changes only when the reply's s field is the string "1"; a
					// parse failure leaves is_black unchanged.
					if (js.getString("s").equals("1")) {
						OtherProfile.this.profile.is_black = 1;
						setBlockView();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 3:
				try {
					String result = msg.getData().getString("result");
					JSONObject js = new JSONObject(result);
					if (js.getString("s").equals("1")) {
						OtherProfile.this.profile.is_black = 0;
						setBlockView();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 1:
				try {

					RareFunction.debug("AiOut", "Normal return", 3);
					iPartDB db = new iPartDB(self);
					replyDb = db;
					Gson gson = new Gson();
					// Gson maps the whole reply JSON onto ProfileInfoV2.
					ProfileInfoV2 e = gson.fromJson(msg.getData().getString("result"), new TypeToken<ProfileInfoV2>() {
					}.getType());
					m_info = e;
					try {
						// A null or non-numeric member number leaves profile null; the fragments
						// are then closed and the method returns after closing the database.
						profile = new Profile(Integer.parseInt(m_info.no));
					} catch (Exception ex) {
						self.ClosedisplayALLFragment();
					}
					if (profile == null) {
						self.ClosedisplayALLFragment();
						db.close();
						return;
					}
					profile.uno = Integer.parseInt(m_info.no);
					profile.is_marriage = m_info.is_marriage;
					profile.wish_c = m_info.wish_c;
					profile.nickname = m_info.nickname;
					profile.age = m_info.age;
					profile.vip = m_info.vip;
					profile.job = m_info.job_c;
					profile.address = m_info.city_c + m_info.zone_c;
					RareFunction.debug("address:" + profile.address, 3);
					profile.gender = m_info.gender;
					// Each date field is parsed only when it is not the empty string; a null or
					// non-numeric value throws into the outer catch, which leads to the
					// closed-profile view.
					if (!"".equals(e.want_to_date_type)) {
						profile.date_type = Integer.parseInt(e.want_to_date_type);
					}
					if (!"".equals(e.want_to_date_time)) {
						profile.date_time = Integer.parseInt(e.want_to_date_time);
					}
					if (!"".equals(e.want_to_date_pay)) {
						profile.date_pay = Integer.parseInt(e.want_to_date_pay);
					}
					profile.is_black = e.is_black;
					profile.dateid = e.want_to_date_id;
					profile.dateText = e.want_to_date_msg;
					profile.mutterMsg = e.moodpost_msg;
					profile.mutterPhoto = e.moodpost_photo;
					profile.distance = m_info.distance;
					profile.sign = m_info.signature;
					profile.is_friend = m_info.is_friend;
					profile.brief = m_info.brief;
					profile.relationshipdetail = m_info.relationshipdetail;
					profile.birth = m_info.birth;
					profile.country = Integer.parseInt(m_info.country);
					profile.isOnline = m_info.is_online == 1;
					profile.height = m_info.height;
					profile.weight = m_info.weight;
					profile.iheight = m_info.iheight;
					profile.iweight = m_info.iweight;
					profile.blood = m_info.blood;
					profile.race = m_info.race_c;
					profile.astro = m_info.astro_c;
					// The first photo becomes the main image.
					if (e.photo != null)
						profile.img = e.photo[0];
					profile.marriage = m_info.marriage_c;
					profile.figure = m_info.figure_c;
					profile.stared = m_info.msg_stared;
					
					// The server value is taken only when the profile's interested is null or "0",
					// so a non-zero value already on the profile is kept.
					if(profile.interested == null || "0".equals(profile.interested)){
						profile.interested = m_info.interested;
					}
					
					RareFunction.debug("AiOut", "profile.is_black = " + profile.is_black, 2);
					// Joins relationship_c with commas and drops the trailing one: ["a","b"] gives
					// "a,b," and then "a,b", and an empty array gives an empty string.
					StringBuffer find = new StringBuffer();
					if (m_info.relationship_c != null) {
						for (byte i = 0; i < m_info.relationship_c.length; i++) {
							find.append(m_info.relationship_c[i]).append(",");
						}
						if (find.length() > 0) {
							find.delete(find.length() - 1, find.length());
						}
					}
					profile.find = find.toString();
					profile.user_last_login_date = m_info.user_last_login_date;
					if(m_info.album != null){
						profile.albumCover = m_info.album.cover;
						profile.albumPhotos = m_info.album.photos;
					}
					// A failed save is ignored, so the photos are still written and the view is
					// still drawn.
					try {
						profile.Save(db);
					} catch (Exception ex) {

					}

					// One ContentValues object is reused, with every key rewritten on each pass,
					// and each row is written with replace into userPhoto; img_id runs photo1,
					// photo2 and so on.
					ContentValues cv = new ContentValues();
					if (e.photo != null) {
						byte flag = 1;
						// The update clause sets flag to 0 after the first pass, so for three
						// photos isCover runs 1, 0, 0.
						for (byte i = 0; i < e.photo.length; i++, flag = 0) {
							cv.put("uno", m_info.no);
							cv.put("img_id", "photo" + (i + 1));
							cv.put("img", e.photo[i]);
							cv.put("isCover", (int) flag);
							cv.put("local_update_ts", System.currentTimeMillis());
							long res = db.replace("userPhoto", cv);
							RareFunction.debug("res:" + res, 4);
						}
					}
					// The database is closed before drawing, and replyDb is cleared so the catch
					// does not close it a second time.
					db.close();
					replyDb = null;
					makeView(profile, false);
					return;

				} catch (Exception ex) {
					ex.printStackTrace();
					if (replyDb != null)
						replyDb.close();
				}
				// a failed load falls through to the closed-profile view
			case -1:
				// Shows the closed-profile panel, wires its report and confirm-then-block buttons,
				// and then calls dumpBy_uno on the profile with the fragment's database.
				html.findViewById(R.id.div_close_file).setVisibility(View.VISIBLE);
				html.findViewById(R.id.btn_report2).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						CommonFunction.takeReport(self, String.valueOf(Tno), null, null, null);

					}
				});
				html.findViewById(R.id.btn_block2).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final DialogBuilder talk = new DialogBuilder(self, 0);
						talk.setMessage(getString(R.string.ezdating_string00000234)).setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								talk.dismiss();
								CommonFunction.addBadFriend(String.valueOf(Tno), handler);
							}
						}).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								talk.dismiss();
							}
						}).show();
					}
				});
				// A failure in dumpBy_uno is ignored, so the mask still fades.
				try {
					if (profile == null) {
						profile = new Profile(Tno);
					}
					profile.dumpBy_uno(db);
				}catch (Exception e){

				}
				// Fades the loading mask from alpha 1 to 0 over 150 ms and then sets it GONE; this
				// is skipped when the mask is not showing.
				final View v = html.findViewById(R.id.loading_mask);
				if (v.getVisibility() == View.VISIBLE) {
					AnimatorSet set = new AnimatorSet();
					set.playTogether(ObjectAnimator.ofFloat(v, "alpha", 1, 0));
					set.addListener(new AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							v.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}
					});
					set.setDuration(150).start();
				}
				// The date panel and the submenu button are hidden in this view.
				html.findViewById(R.id.div_date).setVisibility(View.GONE);
				html.findViewById(R.id.iv_moremenu).setVisibility(View.GONE);
			}
		}

	};

	@Override
	public void onPause() {
		if (profile != null) {
			if (db == null) {
				db = new iPartDB(self);
			}
			profile.Save(db);
		}
		db.close();
		super.onPause();
		// Re-enables the side menu that onResume disabled.
		MainActivity.getMain().setMenuEnable(true);
	}

	/**
	 * Renders profile into the layout, and isCache picks the cache tag for the image loads.
	 * onResume calls it with the cached copy and the handler calls it with the server copy, so the
	 * photo strip is guarded to be built only once.
	 */
	void makeView(final Profile profile, boolean isCache) {
		// Stores the drawn profile in the field, so later clicks, setBlockView and onPause use it.
		this.profile = profile;
		// If the view was already destroyed, only the closed-profile panel is set up and drawing
		// stops.
		if (!isOpen) {
			html.findViewById(R.id.div_close_file).setVisibility(View.VISIBLE);

			html.findViewById(R.id.btn_report2).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CommonFunction.takeReport(self, String.valueOf(Tno), null, null, null);

				}
			});
			html.findViewById(R.id.btn_block2).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					block();

				}
			});

			profile.dumpBy_uno(db);
			return;
		}

		html.findViewById(R.id.div_close_file).setVisibility(View.GONE);
		needMake = false;
		// Fades out the loading mask over 150 ms as in the handler's closed-profile case, only
		// when it is showing.
		final View contener = html.findViewById(R.id.loading_mask);
		if (contener.getVisibility() == View.VISIBLE) {
			AnimatorSet set = new AnimatorSet();
			set.playTogether(ObjectAnimator.ofFloat(contener, "alpha", 1, 0));
			set.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					contener.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
			set.setDuration(150).start();
		}
		html.findViewById(R.id.div_date).setVisibility(View.VISIBLE);
		// Only a date_pay of 0 or more shows the date panel. date_type, date_time and date_pay
		// then index DatingSetup's type, time and person icon arrays, so each value must lie
		// within its array.
		if (profile.date_pay > -1) {
			DatingSetup setup = new DatingSetup();
			((ImageView) html.findViewById(R.id.iv_icon1)).setImageResource(setup.type[profile.date_type]);
			((ImageView) html.findViewById(R.id.iv_icon2)).setImageResource(setup.time[profile.date_time]);
			((ImageView) html.findViewById(R.id.iv_icon3)).setImageResource(setup.person[profile.date_pay]);

			((TextView) html.findViewById(R.id.date_msg)).setText(profile.dateText);
			html.findViewById(R.id.div_date).setVisibility(View.VISIBLE);
			html.findViewById(R.id.div_sub_date).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					self.DateOneProfileClick(profile.dateid, "" + profile.uno);
				}
			});
		} else {
			html.findViewById(R.id.div_date).setVisibility(View.GONE);
		}

		// When both mood fields are empty, a placeholder text is shown with no photo or arrow, and
		// the tap does nothing. Otherwise the message is shown, and the photo loads only when its
		// URL is neither empty nor null.
		if ("".equals(profile.mutterPhoto) && "".equals(profile.mutterMsg)) {
			html.findViewById(R.id.div_moodpost).setVisibility(View.VISIBLE);
			html.findViewById(R.id.iv_mood).setVisibility(View.GONE);
			html.findViewById(R.id.arrow_mood).setVisibility(View.GONE);
			((TextView) html.findViewById(R.id.tv_mood)).setText(self.getString(R.string.ezdating_string00000247));
			html.findViewById(R.id.div_moodpost).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
		} else {
			html.findViewById(R.id.div_moodpost).setVisibility(View.VISIBLE);
			((TextView) html.findViewById(R.id.tv_mood)).setText(profile.mutterMsg);
			if ("".equals(profile.mutterPhoto) || profile.mutterPhoto == null) {
				html.findViewById(R.id.iv_mood).setVisibility(View.GONE);
				html.findViewById(R.id.arrow_mood).setVisibility(View.GONE);
			} else {
				html.findViewById(R.id.iv_mood).setVisibility(View.VISIBLE);
				// The handler passed here is the same one whose case 987 draws an ImageBox.
				IpartImageCenter.LoadBmp(handler, (ImageView) html.findViewById(R.id.iv_mood), profile.mutterPhoto, isCache ? "OtherProfileCache" : "OtherProfile");
				html.findViewById(R.id.arrow_mood).setVisibility(View.VISIBLE);
			}
			html.findViewById(R.id.div_moodpost).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					self.MurMur_OtherClick(Tno, true);
					ga.sendEvent("他人檔案", "自拍", null, 1);
				}
			});
		}
		// The like button is active only while interested is "0": a tap sends the like, stores
		// "1", saves, and drops the db reference so onPause opens a fresh one. Any other value,
		// null included, just shows the on icon.
		if ("0".equals(profile.interested)) {
			html.findViewById(R.id.div_interest_tag).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (db == null) {
						db = new iPartDB(self);
					}
					CommonFunction.Like(self, db, Tno, true);
					profile.interested = "1";
					profile.Save(db);
					ga.sendEvent("他人檔案", "想見面", "UserId[" + Tno + "]", 1);
					db = null;
					if (profile.isFemale()) {
						RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000197));
					} else {
						RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000197));
					}
					((ImageView) html.findViewById(R.id.iv_interest)).setImageResource(R.drawable.bottom_menu_9_on);
				}
			});
		}else {
			((ImageView) html.findViewById(R.id.iv_interest)).setImageResource(R.drawable.bottom_menu_9_on);
		}
		// These isOpen checks between sections stop drawing if the view is destroyed partway
		// through.
		if (!isOpen)
			return;
		StringBuffer find = new StringBuffer();
		((TextView) html.findViewById(R.id.tv_search)).setText(profile.find);
		((TextView) html.findViewById(R.id.tv_window_title)).setText(profile.nickname);
		if (!"".equals(profile.distance)) {
			html.findViewById(R.id.tv_distance).setVisibility(View.GONE);
			((TextView) html.findViewById(R.id.tv_distance)).setText(profile.distance);
		} else {
			html.findViewById(R.id.tv_distance).setVisibility(View.GONE);
		}
		((TextView) html.findViewById(R.id.tv_age)).setText(profile.age + "・" + profile.address + "・" + profile.astro);
		// Anything other than female gets the male icon beside the age line, which joins age,
		// address and astro with dots.
		if (profile.isFemale()) {
			((TextView) html.findViewById(R.id.tv_age)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.login_icon_female), null, null, null);
		} else {

			((TextView) html.findViewById(R.id.tv_age)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.login_icon_male), null, null, null);
		}

		((TextView) html.findViewById(R.id.tv_height)).setText(StringParser.iPairStrFormat("galsarex_error00001752", "" + profile.height, "" + profile.iheight));
		((TextView) html.findViewById(R.id.tv_weight)).setText(StringParser.iPairStrFormat("galsarex_error00001829", "" + profile.weight, "" + profile.iweight));
		if (!isOpen)
			return;
		// Only vip above 1 gets the title icon; 0 or 1 clears it.
		if (profile.vip > 1) {
			((TextView) html.findViewById(R.id.tv_window_title)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.title_icon_vip_1), null, null, null);
		} else {
			((TextView) html.findViewById(R.id.tv_window_title)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		// tv_time is hidden, yet its text is still set: show_ts takes priority over the last login
		// date, and an empty login date gives blank text.
		TextView v = (TextView) html.findViewById(R.id.tv_time);
		v.setVisibility(View.GONE);
		if (show_ts > 0) {
			v.setText(StringParser.TimeFormat(self, show_ts));
		} else {

			if ("".equals(profile.user_last_login_date)) {
				v.setText("");
				v.setTextColor(getResources().getColor(R.color.font_gray_1));
				v.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.online_icon_off), null, null, null);
			} else {
				v.setText(profile.user_last_login_date);
			}
		}
		// The online state sets the color and icon last, so it overrides the offline look chosen
		// above for an empty login date.
		if (!profile.isOnline) {
			v.setTextColor(getResources().getColor(R.color.font_gray_1));
			v.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.online_icon_off), null, null, null);

		} else {
			v.setTextColor(getResources().getColor(R.color.font_online));
			v.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.online_icon), null, null, null);
		}
		if (!isOpen)
			return;

		// Joins wish_c with commas and trims the last one; tv_wish later turns every comma into a
		// line break, so ["x","y"] shows as x and y on two lines.
		StringBuffer wish = new StringBuffer();
		if (profile.wish_c != null)
			for (String ss : profile.wish_c) {
				wish.append(ss + ",");
			}
		if (wish.length() > 0) {
			wish.delete(wish.length() - 1, wish.length());
		}
		((TextView) html.findViewById(R.id.tv_figure)).setText(profile.figure);
		// An is_marriage of 0 hides both the marriage row and the wish row; any other value shows
		// them.
		if (profile.is_marriage == 0) {
			html.findViewById(R.id.div_marriage).setVisibility(View.GONE);
			html.findViewById(R.id.div_wish).setVisibility(View.GONE);
		} else {
			html.findViewById(R.id.div_marriage).setVisibility(View.VISIBLE);
			html.findViewById(R.id.div_wish).setVisibility(View.VISIBLE);
		}
		((TextView) html.findViewById(R.id.tv_marriage)).setText(profile.marriage);
		((TextView) html.findViewById(R.id.tv_wish)).setText(wish.toString().replaceAll(",", "\n"));
		((TextView) html.findViewById(R.id.tv_race)).setText(profile.race);
		((TextView) html.findViewById(R.id.tv_relation)).setText(profile.relationshipdetail);
		((TextView) html.findViewById(R.id.tv_sign)).setText(profile.sign);
		// A null brief throws inside the try and, like an empty brief, shows the default about-me
		// text.
		try {
			if (profile.brief.length() > 0)
				((TextView) html.findViewById(R.id.tv_aboutme)).setText(profile.brief);
			else
				((TextView) html.findViewById(R.id.tv_aboutme)).setText(R.string.ezdating_string00000244);
		} catch (Exception e) {
			((TextView) html.findViewById(R.id.tv_aboutme)).setText(R.string.ezdating_string00000244);
		}

		// Refreshes the block icon and the tab's action from is_black.
		setBlockView();
		if (!isOpen)
			return;
		if (profile.isFemale()) {
			((TextView) html.findViewById(R.id.tv_aboutme_title)).setText(R.string.ezdating_string00000013);
		} else {
			((TextView) html.findViewById(R.id.tv_aboutme_title)).setText(R.string.ezdating_string00000013);
		}
		((TextView) html.findViewById(R.id.tv_morephoto_text)).setText(R.string.ezdating_string00000284);
		// The album row shows a count and a cover only when the cover is non-empty and the photo
		// count parses above 0; a null or non-numeric count throws into the fallback text.
		try {
			if (profile.albumCover != null && !"".equals(profile.albumCover) && Integer.parseInt(profile.albumPhotos) > 0) {
				html.findViewById(R.id.tv_morephoto_text).setVisibility(View.VISIBLE);
				IpartImageCenter.LoadBmp(handler, (ImageView) html.findViewById(R.id.iv_morephoto_icon), profile.albumCover, isCache ? "OtherProfileCache" : "OtherProfile");
				((TextView) html.findViewById(R.id.tv_morephoto_text)).setText(StringParser.iPairStrFormat("galsarex_error00001766", profile.albumPhotos));
				html.findViewById(R.id.div_morephoto).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(self, PhotoGrid.class);
							// The album screen is given the member number from m_info; a failure
							// to parse it is logged instead of opening the screen.
							intent.putExtra("tno", Integer.parseInt(m_info.no));
							self.startActivityForResult(intent, 117);

						} catch (Exception e) {
							Error_log.ipart_ErrProcess(e);
						}

					}
				});
			} else {
				html.findViewById(R.id.tv_morephoto_text).setVisibility(View.VISIBLE);
				((TextView) html.findViewById(R.id.tv_morephoto_text)).setText("galsarex_error00001767");
			}
		} catch (Exception e) {
			RareFunction.debug("3333333333333333333", 3);
			html.findViewById(R.id.tv_morephoto_text).setVisibility(View.VISIBLE);
			((TextView) html.findViewById(R.id.tv_morephoto_text)).setText("galsarex_error00001767");
		}
		if (!isOpen)
			return;

		LinearLayout layout = (LinearLayout) html.findViewById(R.id.div_photo_scroll);
		LayoutInflater inflater = LayoutInflater.from(self);
		// Loads the stored photo URLs from the database into profile.photos before the strip is
		// built.
		profile.LoadPhoto(db);
		
		// The strip is built only while it is empty, so the cached call and the later server call
		// don't add the photos twice; setSubMenu is wired only on this path.
		if (layout.getChildCount() == 0 && profile.photos != null) {

			layout.removeAllViews();
			for (byte i = 0; i < profile.photos.length; i++) {
				View item = inflater.inflate(R.layout.profile_photo_item, null);
				layout.addView(item);
				final byte count = i;
				item.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ga.sendEvent("他人檔案", "照片", null, 1);
						Intent img = new Intent(self, PhotoShow.class);
						img.putExtra("photos", profile.photos);
						// Each item captures its own index, so a tap opens the photo viewer at
						// that photo with the full URL list.
						img.putExtra("index", (int) count);
						self.startActivityForResult(img, 117);

					}
				});
				// The thumbnail URL swaps the /-400-/ path segment for /-150-/ before loading.
				IpartImageCenter.LoadBmp(handler, (ImageView) item.findViewById(R.id.iv_photo), profile.photos[i].replace("/-400-/", "/-150-/"), isCache ? "OtherProfileCache" : "OtherProfile");
			}

			// trailing invisible item keeps space at the end of the scroll
			View item = inflater.inflate(R.layout.profile_photo_item, null);
			item.setVisibility(View.INVISIBLE);
			layout.addView(item);
			setSubMenu();
		}
		// Called once per makeView pass, after all of its image loads are queued.
		IpartImageCenter.Continue();
	}

	/**
	 * Wires the submenu's report and block buttons. Confirming a block first performs a click on
	 * the menu button, which toggles the submenu closed while it is open, and then sends the block
	 * request.
	 */
	void setSubMenu() {
		html.findViewById(R.id.btn_report).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonFunction.takeReport(self, String.valueOf(Tno), null, null, null);
			}
		});
		html.findViewById(R.id.btn_block).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final DialogBuilder talk = new DialogBuilder(self, 0);
				talk.setMessage(getString(R.string.ezdating_string00000234)).setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						talk.dismiss();
						html.findViewById(R.id.iv_moremenu).performClick();
						CommonFunction.addBadFriend(String.valueOf(Tno), handler);
					}
				}).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						talk.dismiss();
					}
				}).show();
			}
		});
	}

	/**
	 * Asks for confirmation and only on yes sends the block request, passing handler; case 2 sets
	 * is_black to 1 when a reply has s equal to "1".
	 */
	private void block() {
		final DialogBuilder talk = new DialogBuilder(self, 0);
		talk.setMessage(getString(R.string.ezdating_string00000234)).setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				talk.dismiss();
				CommonFunction.addBadFriend(String.valueOf(Tno), handler);
			}
		}).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				talk.dismiss();
			}
		}).show();
	}

	/**
	 * Same confirmation flow with the unblock message; it sends the unblock request, and case 3
	 * sets is_black to 0 on a reply with s equal to "1".
	 */
	private void unblock() {
		final DialogBuilder talk = new DialogBuilder(self, 0);
		talk.setMessage(getString(R.string.ezdating_string00000235)).setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				talk.dismiss();
				CommonFunction.delBlockFriend(String.valueOf(Tno), handler);
			}
		}).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				talk.dismiss();
			}
		}).show();
	}

	/**
	 * Shows the on icon only when is_black is 1, and rebinds the tab so it blocks when is_black is
	 * 0 and unblocks for any other value. It is called from makeView and after successful block or
	 * unblock replies.
	 */
	private void setBlockView() {
		if (profile.is_black == 1) {
			((ImageView) html.findViewById(R.id.iv_friendicon)).setImageResource(R.drawable.bottom_menu_8_on);
		} else {
			((ImageView) html.findViewById(R.id.iv_friendicon)).setImageResource(R.drawable.bottom_menu_8);

		}
		html.findViewById(R.id.div_friend_tag).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (profile.is_black == 0) {
					ga.sendEvent("他人檔案", "封鎖", "UserId[" + Tno + "]", 1);
					block();
				} else {
					ga.sendEvent("他人檔案", "解除封鎖", "UserId[" + Tno + "]", 1);
					unblock();
				}
			}
		});
	}

}
