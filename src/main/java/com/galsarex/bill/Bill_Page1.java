/*
 * Runs the payment start screen: it derives request credentials, shows a progress dialog and posts
 * for the region and product-type lists, then builds one tappable row per product type. Every
 * server reply arrives on one Handler keyed by message code; it first closes the shared progress
 * dialog that each load method opens, then parses JSON whose "s" field decides success. Tapping a
 * product posts the chosen region and type; the reply opens Bill_Page2 or offers the cancel
 * request. A static IAP string is fetched while it is empty, with up to three retries. Results
 * from Page1Menu (request 8899) start the coin-product or cancel request.
 */
package com.galsarex.bill;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsarex.action.Action2013_inviteCode;
import com.galsarex.action.Action_select;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bill_Page1 extends IpartActivity {

	/**
	 * Holds this activity for use inside anonymous listeners, where this refers to the listener.
	 */
	private Activity m_activity;
	/**
	 * Shared by every load; callProcessBox creates it only when null, and the handler dismisses
	 * and nulls it on each message.
	 */
	private ProgressDialog m_progress = null;
	String select_region_txt = null;
	/**
	 * Static and defaults to "tw". Picking a region in the dialog sets it along with the shown text
	 * and select_region_txt.
	 */
	public static String select_region_val = "tw";
	/**
	 * The three product fields are set together when a row is tapped and forwarded to Bill_Page2;
	 * product_name holds the row's "show" text, not "txt".
	 */
	String product_name = null;
	String product_ct = null;
	String product_txt = null;
	/**
	 * Static, so it outlives one instance; empty means not fetched yet. It is filled from "iap" on
	 * a successful reply and reset in onDestroy.
	 */
	public static String IAP = "";
	/**
	 * Copied from every 643 reply, whatever its "s" value.
	 */
	public static String nonPMsg = "";
	/**
	 * Coin count taken from the region reply's "iCoins".
	 */
	int iCoin = 0;
	/**
	 * Sent with every POST; set in onCreate before loadProduct, so the first request carries them.
	 */
	String CID, REF, SID;
	Region[] Region_arr;
	ProductType[] ProductType_arr;

	@Override
	protected void onDestroy() {
		// Clearing IAP makes the next instance's onCreate issue a fresh fetch.
		IAP = "";
		super.onDestroy();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.valueadd_page1);
		m_activity = this;

		Error_log.SaveTrack("金流PAGE1");

		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
			}
		});

		/* Fetch the IAP info once if it has not been loaded yet */
		if ("".equals(IAP)) {
			// "retry" starts at 0; the handler reads it back from the message data to count
			// attempts.
			new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/api/apps/pay/apps.google.iap.php?", handler, 643, -643)
					.set_appendData("retry", 0).setGet().start();
		}

		try {

			// CID is the MD5 of a fixed prefix joined with the user number.
			CID = RareFunction.getMD5("e|^3lk9p5q$s^2" + UserConfig.getInstance().UNO);
			SID = RareFunction.getCookie("SID");
			// If the decode throws UnsupportedEncodingException, loadProduct is skipped and the
			// product list is never requested.
			REF = URLDecoder.decode(RareFunction.getCookie("REF"), "UTF-8");

			// Replies arrive as 2111 (or the cached 2112) and go to parseRegion.
			loadProduct();
		} catch (UnsupportedEncodingException e) {
			Error_log.ipart_ErrProcess(e);
		}

	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message code, including failures, so a reply always closes the
			// waiting dialog.
			if (m_progress != null) {
				m_progress.dismiss();
				m_progress = null;
			}

			JSONObject tmpJson;
			switch (msg.what) {
			// 1112 and 2112 are the codes given to SetCache in loadNation and loadProduct; all
			// four carry the same region/product JSON.
			case 1111:
			case 1112:
			case 2111:
			case 2112:
				parseRegion(msg);
				break;
			case 3111:
				parsePurchaseType(msg);
				break;
			// Reply to loadCANCELInfo: s == 1 opens Bill_cancel, any other value shows the
			// server's sysDesc in an alert.
			case 4444: {
				try {
					tmpJson = new JSONObject(msg.getData().getString("result"));
					if (tmpJson.getInt("s") == 1) {
						startActivityForResult(new Intent(m_activity, Bill_cancel.class), 117);
						overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
					}
					else {
						new AlertDialog.Builder(m_activity).setMessage(tmpJson.getString("sysDesc"))
								.setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
					}
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg);
				}
			}

				break;
			// Reply to loadIcoinProduct: iCoin_Shop opens only when s == 1 and the Product array
			// is nonempty; an empty array does nothing.
			case 1222: {
				try {
					tmpJson = new JSONObject(msg.getData().getString("result"));
					if (tmpJson.getInt("s") == 1) {
						if (tmpJson.getJSONArray("Product").length() > 0) {
							startActivityForResult(new Intent(m_activity, iCoin_Shop.class), 117);
							overridePendingTransition(R.anim.slid_left, R.anim.slid_out_left);
						}
					}
					else {
						RareFunction.ToastMsg(m_activity, tmpJson.getString("sysDesc"));
					}
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg);
				}
			}
				break;
			// nonPMsg is read before "s", so a reply lacking it throws JSONException and skips
			// both IAP and the retry.
			case 643:
			   tmpJson = null;
					try {
						tmpJson = new JSONObject(msg.getData().getString("result"));
						nonPMsg = tmpJson.getString("nonPMsg");
						if (tmpJson.getInt("s") == 1)
							IAP = tmpJson.getString("iap");
						else if (msg.getData().getInt("retry", 0) < 3) {
							String ID = "";
							try {
								ID = AccountManager.get(m_activity).getAccountsByType("com.google")[0].name;
							} catch (Exception e1) {
							}
							new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/api/apps/pay/apps.google.iap.php?", handler, 643, -643)
									.set_paraData("developerPayload", ID).set_appendData("retry", msg.getData().getInt("retry", 0) + 1).setGet()
									.start();
						}
					} catch (JSONException e) {
						Error_log.ipart_ErrProcess(e, msg); //IAP error
					} catch (NumberFormatException e) {
						Error_log.ipart_ErrProcess(e, msg);//IAP error
					} catch (Exception e) {
						Error_log.ipart_ErrProcess(e, msg);//IAP error	
					}
					
				break;
			// Failure path: retries with the same cap, and only while IAP is still empty.
			case -643:
				    if ("".equals(IAP) && msg.getData().getInt("retry", 0) < 3) {
						String ID = "";
						try {
							ID = AccountManager.get(m_activity).getAccountsByType("com.google")[0].name;
						} catch (Exception e) {
						}
						new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/api/apps/pay/apps.google.iap.php?", handler, 643, -643)
								.set_paraData("developerPayload", ID).set_appendData("retry", msg.getData().getInt("retry", 0) + 1).setGet().start();
				    }

					break;
			}
		}
	};

	/**
	 * s == 1 with RUrl null or absent opens Bill_Page2 (request 1); s == 1 with RUrl, or s == 2,
	 * shows a confirm dialog whose yes button calls loadCANCELInfo; any other s shows a toast.
	 */
	void parsePurchaseType(Message msg) {
		try {
			JSONObject tmpJson = new JSONObject(msg.getData().getString("result"));

			if (tmpJson.getInt("s") == 1) {
				if (tmpJson.isNull("RUrl")) {
					Intent intent = new Intent(m_activity, Bill_Page2.class);
					// Passes the raw reply string rather than the parsed object.
					intent.putExtra("json", msg.getData().getString("result"));
					intent.putExtra("select_region_txt", select_region_txt);
					intent.putExtra("select_region_val", select_region_val);
					intent.putExtra("product_ct", product_ct);
					intent.putExtra("product_name", product_name);
					intent.putExtra("product_txt", product_txt);
					startActivityForResult(intent, 1);
				}
				else {
					final DialogBuilder talk = new DialogBuilder(self, 0);
					talk.setMessage(tmpJson.getString("RMsg"))
							.setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
								public void onClick(View v) {
									talk.dismiss();
									loadCANCELInfo();
								}
							}).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
								public void onClick(View v) {
									talk.dismiss();
								}
							}).show();
				}

			}
			else
				if (tmpJson.getInt("s") == 2) {
					final DialogBuilder talk = new DialogBuilder(self, 0);
					talk.setMessage(tmpJson.getString("RMsg")).setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
						public void onClick(View v) {
							talk.dismiss();
							loadCANCELInfo();
						}
					}).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
						public void onClick(View v) {
							talk.dismiss();
						}
					}).show();
				}
				else {
					RareFunction.ToastMsg(m_activity, tmpJson.getString("sysDesc"));
				}

		} catch (JSONException e) {
			Error_log.ipart_ErrProcess(e, msg);
			// A JSON failure also reports the raw reply body.
			Error_log.send_WebViewreport(995, "[SOS ValueAdd Can`t parse JSON]", msg.getData().getString("result"));
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
		}
	}

	/**
	 * Requires Region, ProductType and iCoins; if any is missing, JSONException is thrown before
	 * any listener is set.
	 */
	void parseRegion(Message msg) {
		try {
			final JSONObject tmpJson = new JSONObject(msg.getData().getString("result"));

			if (tmpJson.getInt("s") == 1) {
				final JSONArray tmpRegion = tmpJson.getJSONArray("Region");
				final JSONArray tmpProductType = tmpJson.getJSONArray("ProductType");
				iCoin = tmpJson.getInt("iCoins");

				// Both the section body and the title open Page1Menu with request 8899; iCoins is
				// read again at click time, falling back to 0.
				findViewById(R.id.ll_secbody).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(m_activity, Page1Menu.class);

						try {
							intent.putExtra("iCoin", tmpJson.getInt("iCoins"));
						} catch (JSONException e) {
							intent.putExtra("iCoin", 0);
						}

						m_activity.startActivityForResult(intent, 8899);
						m_activity.overridePendingTransition(R.anim.slid_up, R.anim.not_move);
					}
				});

				findViewById(R.id.ititle).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(m_activity, Page1Menu.class);

						try {
							intent.putExtra("iCoin", tmpJson.getInt("iCoins"));
						} catch (JSONException e) {
							intent.putExtra("iCoin", 0);
						}

						m_activity.startActivityForResult(intent, 8899);
						m_activity.overridePendingTransition(R.anim.slid_up, R.anim.not_move);
					}
				});

				if (tmpRegion.length() > 0) {
					// items and Region_arr share indexes, so the dialog's which picks the matching
					// Region.
					final String[] items = new String[tmpRegion.length()];
					Region_arr = new Region[tmpRegion.length()];
					final LinearLayout ll_secbody = (LinearLayout) findViewById(R.id.ll_secbody);
					JSONObject tmp;
					for (short i = 0; i < tmpRegion.length(); i++) {
						tmp = tmpRegion.getJSONObject(i);
						Region_arr[i] = new Region(tmp.getString("val"), tmp.getString("txt"));
						items[i] = tmp.getString("txt");

						// Only the entry marked "def" sets the initial label and value. If none is
						// marked, the layout's own text stays.
						if (tmp.getBoolean("def")) {
							((TextView) findViewById(R.id.tv_firstbody)).setText(tmp.getString("txt"));
							select_region_val = tmp.getString("val");
						}
					}

					// Choosing a region only updates fields and the label; no request is sent, and
					// the value is used on the next product tap.
					findViewById(R.id.first_layout).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
							builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									((TextView) findViewById(R.id.tv_firstbody)).setText(Region_arr[which].txt);
									select_region_txt = Region_arr[which].txt;
									select_region_val = Region_arr[which].val;
									dialog.dismiss();
								}
							});
							builder.show();
						}
					});

					// Product rows are built only when the region list is nonempty.
					if (tmpProductType.length() > 0) {
						ProductType_arr = new ProductType[tmpProductType.length()];
						for (short i = 0; i < tmpProductType.length(); i++) {
							tmp = tmpProductType.getJSONObject(i);
							View view = getLayoutInflater().inflate(R.layout.valueadd_page1_item, null);
							// The tag carries ct, txt and show, so the click handler reads the
							// tapped row's values instead of the loop's last tmp.
							view.setTag(new ProductType(tmp.getString("ct"), tmp.getString("txt"), tmp.getString("show")));

							// Rows whose ct is "loveplan" get a different title color.
							if ("loveplan".equals(tmp.getString("ct")))
								((TextView) view.findViewById(lib.image.R.id.title)).setTextColor(Color.parseColor("#FFF8B600"));

							((TextView) view.findViewById(lib.image.R.id.title)).setText(tmp.getString("txt"));
							((TextView) view.findViewById(R.id.body)).setText(tmp.getString("show"));

							view.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									product_ct = ((ProductType) v.getTag()).ct;
									product_txt = ((ProductType) v.getTag()).txt;
									product_name = ((ProductType) v.getTag()).show;
									// Uses select_region_val at click time, so a region picked
									// after the rows were built is sent.
									loadPurchaseType(select_region_val, ((ProductType) v.getTag()).ct);
								}
							});
							// insert before the last child of the list
							ll_secbody.addView(view, ll_secbody.getChildCount() - 1);
						}
					}

				}
				else {
					// An empty Region array reports the body and closes the screen; iCoin and the
					// two menu listeners are already set by then.
					Error_log.send_WebViewreport(995, "[SOS ValueAdd NODATA]", msg.getData().getString("result"));
					finish();
				}

				/* 邀請碼活動 */
				if (!tmpJson.isNull("inviteBanner")) {
					RareFunction.debug("Get inviteBanner : " + tmpJson.getString("inviteBanner"), 2);
					if ("1".equals(tmpJson.getString("inviteBanner"))) {
						findViewById(R.id.iv_banner).setVisibility(View.VISIBLE);
						findViewById(R.id.iv_banner).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Goes to Action_select only for PayCountryZone 1 with login
								// language "zh_tw"; otherwise opens the invite-code page.
								if (UserConfig.getInstance().PayCountryZone == 1 && "zh_tw".equals(RareFunction.getLoginLang(self))) {
									Error_log.SaveTrack("金流PAGE1-去活動頁"); // sos open action_select
									startActivityForResult(new Intent(self, Action_select.class), 117);
								}
								else {
									Error_log.SaveTrack("金流PAGE1-去邀請碼"); // sos open invite code
									startActivityForResult(new Intent(self, Action2013_inviteCode.class), 117);
								}
							}
						});
					}
					else {
						findViewById(R.id.iv_banner).setVisibility(View.GONE);
					}
				}
			}
			else {
				RareFunction.ToastMsg(m_activity, tmpJson.getString("sysDesc"));
			}
		} catch (JSONException e) {
			Error_log.ipart_ErrProcess(e, msg);
			Error_log.send_WebViewreport(995, "[SOS ValueAdd Can`t parse JSON]", msg.getData().getString("result"));
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
		}
	}

	/**
	 * Pairs the server value, sent as "site", with the display text.
	 */
	class Region {
		String val = null;
		String txt = null;

		public Region(String val, String txt) {
			this.txt = txt;
			this.val = val;
		}
	}

	/**
	 * ct is sent as "mode", txt is the row title, show is the row body and becomes product_name.
	 */
	class ProductType {
		String ct, txt, show;

		public ProductType(String ct, String txt, String show) {
			this.ct = ct;
			this.txt = txt;
			this.show = show;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A negative result from Bill_Page2 closes this screen too.
		if (requestCode == 1) {
			if (resultCode < 0)
				finish();
		}

		// From Page1Menu: 1 loads coin products, 2 starts the cancel request; other codes are
		// ignored.
		if (requestCode == 8899) {
			if (resultCode == 1)
				loadIcoinProduct();
			else
				if (resultCode == 2)
					loadCANCELInfo();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Posts the credentials to the region endpoint; replies go to parseRegion, with 1112 as the
	 * cache code.
	 */
	public void loadNation() {
		HttpLoader httpLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/android/apps_region.api.php?", handler, 1111, -1111);

		httpLoader.set_paraData("CID", CID);
		httpLoader.set_paraData("SID", SID);
		httpLoader.set_paraData("REF", REF);
		// 60 * 1000 * 1 is 60000, the cache span passed to HttpLoader.
		httpLoader.SetCache(1112, 60 * 1000 * 1, true);
		httpLoader.setPost().start();
	}

	/**
	 * Reuses the existing dialog if any; it is not cancelable, so it stays until the handler
	 * receives a message.
	 */
	public void callProcessBox() {
		if (m_progress == null)
			m_progress = new ProgressDialog(m_activity);

		m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
		m_progress.setCancelable(false);
		m_progress.show();
	}

	public void loadProduct() {
		callProcessBox();
		
		HttpLoader httpLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/android/apps_value.api.php?", handler, 2111,-2111);
		httpLoader.set_paraData("CID", CID);
		httpLoader.set_paraData("SID", SID);
		httpLoader.set_paraData("REF", REF);
		httpLoader.SetCache(2112, 60 * 1000 * 1, true);
		httpLoader.setPost().start();
	}

	/**
	 * site is the selected region value and mode the product's ct; the reply is handled by
	 * parsePurchaseType.
	 */
	public void loadPurchaseType(String site, String mode) {
		callProcessBox();
		
		HttpLoader httpLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/android/apps_ptype.api.php?", handler, 3111, -3111);
		httpLoader.set_paraData("CID", CID);
		httpLoader.set_paraData("SID", SID);
		httpLoader.set_paraData("REF", REF);
		httpLoader.set_paraData("site", site);
		httpLoader.set_paraData("mode", mode);
		httpLoader.setPost().start();
	}

	/**
	 * Reply arrives as 4444 and opens Bill_cancel on success.
	 */
	public void loadCANCELInfo() {
		callProcessBox();
		
		HttpLoader httpLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/android/apps_apply_cancel.api.php?", handler, 4444, -4444);
		httpLoader.set_paraData("CID", CID);
		httpLoader.set_paraData("SID", SID);
		httpLoader.set_paraData("REF", REF);
		httpLoader.setPost().start();
	}

	/**
	 * Reply arrives as 1222 and opens iCoin_Shop when products exist.
	 */
	public void loadIcoinProduct() {
		callProcessBox();
		
		HttpLoader httpLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/android/apps_point_product.api.php?", handler, 1222,-1222);
		httpLoader.set_paraData("CID", CID);
		httpLoader.set_paraData("SID", SID);
		httpLoader.set_paraData("REF", REF);
		httpLoader.setPost().start();
	}

}
