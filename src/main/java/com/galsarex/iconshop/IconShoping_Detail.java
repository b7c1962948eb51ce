/*
 * Shows the detail page for one sticker item in the shop and runs its purchase and download flow.
 * onCreate queues IconShoping_DetailLoader on ThreadCenter, and its reply reaches Icon_handler,
 * which fills the title, icon, prices and sample web view, then wires the buy button to a purchase
 * check or a re-download prompt. Every network and dialog result comes back to the activity as a
 * message whose what code selects a branch in Icon_handler. The handler shares item_no, cry_val
 * and m_progress with the click listeners. item_no must be set before any loader is queued.
 */
package com.galsarex.iconshop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.DownloadCenter;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.moudle.IpartWebView;
import com.galsarex.moudle.ThreadCenter;
import com.galsarex.obj_class.DownloadBox;
import com.galsarex.obj_class.IF_FragmentWebView;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.galsarex.ui.TextProcessbar;

import galsarex.com.eddate.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for the item detail screen; it also receives the sample web view callbacks through
 * IF_FragmentWebView.
 */
public class IconShoping_Detail extends IpartActivity implements IF_FragmentWebView{
	private IconShoping_Detail m_Activity;
	private ProgressDialog m_progress=null;
	/**
	 * Thread id passed to ThreadCenter.stopThread on back press; every assignment in this class
	 * sets it to -1, so the stop call runs only if it is set elsewhere.
	 */
	private int pid = -1;
	TextProcessbar myProgressBar;
	/**
	 * Item number sent to every loader; it stays 1001 if the launching intent has no extras,
	 * because the failed read in onCreate is caught.
	 */
	int item_no=1001;
	/**
	 * Crystal price as the server sent it; buycheckListener posts it as "sid", so it is null until
	 * a detail reply arrives.
	 */
	String cry_val =null;
	/**
	 * Single dispatch point for all replies, switched on msg.what; any JSON or view error in a
	 * branch falls through to the outer catch and is only printed.
	 */
	private Handler Icon_handler =new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle msgBundle = msg.getData();
			try {
				switch (msg.what) {
				// Result code 888 is handed back to the caller before the slide-out animation.
				case 888:
					m_Activity.setResult(888);
					finish();
					overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
					break;
				// Finishes an image load by pushing the ImageBox bitmap into its view.
				case 987:
					((ImageBox) msg.obj).setBitmapToViewAndDestory();
					break;
				// 32769 equals IconShoping_DetailLoader.EXECUTE_SUCCESS (0x8001), so this branch
				// parses the item detail reply; a failed load arrives as 0x8500 and hits the
				// default branch.
				case 32769:
					String li ="";
					li = msgBundle.getString("result");
					JSONObject jo = new JSONObject(li);
					if(jo.getInt("s")==1){
						jo =jo.getJSONObject("d");
						TextView title = (TextView) m_Activity.findViewById(R.id.icon_name);
						title.setText(jo.getString("title"));
						ImageView photo01 = (ImageView) m_Activity.findViewById(R.id.icon_photo);
						
						IpartImageCenter.LoadBmp(Icon_handler, photo01, jo.getString("icon"), "IconShopDetail");
						
						TextView bval = (TextView) findViewById(R.id.i_bit_val);
						bval.setText(jo.getString("point"));
						// A negative crystal price hides the crystal label, value and icon, but
						// the value is still stored and shown below, so the hidden text view holds
						// it.
						if(jo.getInt("crystal")<0){
							bval = (TextView) m_Activity.findViewById(R.id.textView4);
							bval.setVisibility(View.INVISIBLE);
							bval = (TextView) m_Activity.findViewById(R.id.i_cry_val);
							bval.setVisibility(View.INVISIBLE);
							photo01 = (ImageView) m_Activity.findViewById(R.id.imageView3);
							photo01.setVisibility(View.INVISIBLE);
						}
						cry_val = jo.getString("crystal");
						bval = (TextView) findViewById(R.id.i_cry_val);
						bval.setText(cry_val);
						Button buy_btn = (Button) findViewById(R.id.btn_shop);
						//購買狀態
						if(jo.getInt("bought")==1){
							buy_btn.setText("galsarex_error00000521");
							TextView ttt = (TextView) findViewById(R.id.tv_date_limit);
							ttt.setText("galsarex_error00000528");
							buy_btn = (Button) findViewById(R.id.btn_shop);
							buy_btn.setOnClickListener(redownloadListener);
						}else{
							TextView ttt = (TextView) findViewById(R.id.tv_date_limit);
							ttt.setText("galsarex_error00000527");
							buy_btn = (Button) findViewById(R.id.btn_shop);
							buy_btn.setText("galsarex_error00000519");
							buy_btn.setOnClickListener(buycheckListener);
						}
						// Loads the sample page into the web view, with "?" appended to the given
						// URL; the wrapper object is not kept.
						IpartWebView itt = new IpartWebView((WebView) findViewById(R.id.webview),m_Activity,jo.getString("sample")+"?", m_Activity);
						
					}else{
						Error_log.ipart_ErrMsg(m_Activity,jo.getString("sysType"),jo.getString("sysDesc"));
					}
					break;
				// Download reply: field "i" gives the main file and "j" its second URL, and array
				// "d" lists extra images with id, path and size.
				case 32775:
					li = msgBundle.getString("result");
					JSONObject jo_itemPay = new JSONObject(li);
					if(jo_itemPay.getInt("s")==1){
						
						if(m_progress!=null)
							m_progress.dismiss();
						JSONArray ja = jo_itemPay.getJSONArray("d");
						DownloadCenter dc = new DownloadCenter(m_Activity,Icon_handler,myProgressBar);
						// The main box uses id "0", zero width and height, and download type 2,
						// and is queued before the images.
						DownloadBox db = new DownloadBox(String.valueOf(item_no),"0",jo_itemPay.getString("i"),0,0);
						db.url2 =jo_itemPay.getString("j");
						db.download_type = 2;
						dc.addDownBox(db);
						// An entry with a missing field is skipped silently, so one bad image does
						// not stop the others.
						for(int iii=0;iii<ja.length();iii++){
							try {
								JSONObject json = ja.getJSONObject(iii);
								db = new DownloadBox(String.valueOf(item_no),json.getString("id"),json.getString("path"),json.getInt("width"),json.getInt("height"));
								dc.addDownBox(db);
							} catch (Exception e) {
							}
								
						}
						// The buy button is hidden and the progress bar shown before the
						// DownloadCenter thread starts, so the user cannot start a second download
						// from this screen.
						m_Activity.findViewById(R.id.btn_shop).setVisibility(View.INVISIBLE);
						myProgressBar.setVisibility(View.VISIBLE);
						ThreadCenter.addThread(3,dc);
					}else{
						RareFunction.showMessageDialog(m_Activity, null, "galsarex_error00001938");
						Error_log.ipart_ErrMsg(m_Activity,jo_itemPay.getString("sysType"),jo_itemPay.getString("sysDesc"));
					}

					break;
				// 請求購買
				case 32770:
					// Purchase request reply: it clears pid first, then branches on "s" and
					// "Cpay".
					pid = -1;
					li = msgBundle.getString("result");
					final JSONObject json = new JSONObject(li);
					if (json.getInt("s") == 1) {

						// A positive "Cpay" offers a two-item list, the server's "Cbutton" text
						// and a cancel string; choosing the first opens a confirmation showing
						// "Cmsg".
						if(json.getInt("Cpay")>0){
							AlertDialog.Builder dialog = new AlertDialog.Builder(m_Activity);
							String strs[] = {json.getString("Cbutton"),m_Activity.getResources().getString(R.string.ezdating_string00000005)};
							AlertDialog.Builder alertdialog = new AlertDialog.Builder(m_Activity);
							alertdialog.setTitle("i-Part");
							alertdialog.setItems(strs, new DialogInterface.OnClickListener() {
							
								@Override
								public void onClick(DialogInterface itemDialog, int which) {
									switch(which){
									case 0:
										try {
											// The same check as the outer branch; because json is
											// final and unchanged, it always holds here, so the
											// toast branch is not reached.
											if(json.getInt("Cpay")>0){
											    dialog.setTitle(null);
												dialog.setMessage(json.getString("Cmsg"));
												dialog.setPositiveButton(json.getString("Cbutton"), new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(DialogInterface dialog, int which) {
															// Confirming queues IconShoping_PayLoader with mode
															// 2 for this item_no.
															ThreadCenter.addThread(new IconShoping_PayLoader(m_Activity, Icon_handler, item_no,2));
															dialog.dismiss();
														}
												});
												dialog.setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
	
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
												dialog.show();	
												
										    }else{
										    	Toast.makeText(m_Activity, "galsarex_error00000181",
											    Toast.LENGTH_LONG).show();
										    }
												
										} catch (Exception e) {
											Error_log.ipart_ErrProcess(e,json.toString());
										}
										
										break;
									default:
										itemDialog.dismiss();
										}
										// Runs after any list choice, so the progress dialog
										// closes whichever item was picked.
										if (m_progress != null)
											m_progress.dismiss();
									}
								}).show();
						}else{
							// With no "Cpay" amount, the user is prompted; answering yes returns
							// result 889 to the caller and closes the page.
							if (m_progress != null)
								m_progress.dismiss();
								DialogBuilder talk = new DialogBuilder(self,0);
								talk.setMessage("galsarex_error00000181").
									setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											 talk.dismiss();
											 m_Activity.setResult(889);
											 finish();
										}
									}).
									setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											talk.dismiss();
										}
									}).show();		
						}
						
					} else {
						// A failed request ("s" not 1) shows the same prompt as the zero-"Cpay"
						// case.
						if (m_progress != null)
							m_progress.dismiss();
							DialogBuilder talk = new DialogBuilder(self,0);
							talk.setMessage("galsarex_error00000181").
								setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										 talk.dismiss();
										 m_Activity.setResult(889);
										 finish();
									}
								}).
								setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										talk.dismiss();
									}
								}).show();	
					}
					
					break;
				// 31 and -31 are the success and failure codes buycheckListener gives HttpLoader,
				// so this handles the purchase check reply.
				case 31:
					//購買確認回傳
					try {
						if(m_progress!=null)
							m_progress.dismiss();
						li = msgBundle.getString("result");
						// Passes the raw reply and the whole bundle to
						// CommonFunction.OpenRelationCheck, tagged "iconShop".
						CommonFunction.OpenRelationCheck(self, li, msgBundle, "iconShop");
					} catch (ParseException e) {
						try {
							Error_log.ipart_ErrProcess(e,msg.getData().getString("result"));
						} catch (Exception e1) {
							e1.printStackTrace();
						}

					} catch (Exception e) {
						try {
							Error_log.ipart_ErrProcess(e,msg.getData().getString("result"));
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					break;
				// Failed purchase check: only the progress dialog is closed, with no message
				// shown.
				case -31:
					if(m_progress!=null)
						m_progress.dismiss();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	/**
	 * Reuses one ProgressDialog across clicks and posts the crystal price with t=crystal to the
	 * purchase check endpoint.
	 */
	private View.OnClickListener buycheckListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (m_progress == null)
				m_progress = new ProgressDialog(m_Activity);
			m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
			m_progress.show();
		    new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_pay_ipoint_checkV2.php?", Icon_handler, 31, -31).
			    set_paraData("sid", cry_val).
			    set_paraData("t", "crystal").setPost().start();
		}
	};
	/**
	 * Already-owned items: after confirmation, it queues the same PayLoader call (mode 2) as a
	 * purchase, which leads to the download branch.
	 */
	private View.OnClickListener redownloadListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_Activity);
				dialog.setTitle("galsarex_error00000151");
				dialog.setMessage("galsarex_error00001947");
				dialog.setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ThreadCenter.addThread(new IconShoping_PayLoader(m_Activity, Icon_handler, item_no, 2));
							dialog.dismiss();
						}
				});
				dialog.setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
			} catch (Exception ex) {
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.icon_shop_detail);
		m_Activity=this;
		Error_log.SaveTrack("貼圖商店內頁");
		myProgressBar = (TextProcessbar) findViewById(R.id.progressBar);
		
		Button btn_home = (Button) findViewById(R.id.btn_home);
		
		btn_home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					// Calls IpartImageCenter.Continue and returns -12345, the same exit as the
					// back key.
					IpartImageCenter.Continue();
					m_Activity.setResult(-12345);
					finish();
					overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
			}
		});
		Bundle bundle = this.getIntent().getExtras();
		try{
			// Bundle.getInt returns 0 when the key is absent; only a null bundle leaves the
			// default 1001.
			item_no = bundle.getInt("item_no");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Starts the detail fetch; its reply arrives on Icon_handler as 32769 on success.
		ThreadCenter.addThread(new IconShoping_DetailLoader(m_Activity, Icon_handler, item_no));	
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		super.onActivityResult(requestCode, resultCode, intent);
		// Only request code 117 is handled: 5551 starts the pay loader and 5554 returns 889 and
		// closes.
		if (requestCode == 117) {
			switch (resultCode) {
			case 5551:
				try {
					ThreadCenter.addThread(new IconShoping_PayLoader(m_Activity, Icon_handler, item_no,2));
				} catch (Exception ex) {
				}
				break;
			case 5554:
				setResult(889);
				finish();
				break;
			}
		}
	}
	@Override
	public void setUri(Uri _uri) {
	}
	@Override
	public void onBackPressed() {
		// Stops the tracked thread before leaving so its reply does not arrive after finish.
		if(pid > -1){
			ThreadCenter.stopThread(pid);
			pid = -1;
		}
		IpartImageCenter.Continue();
		m_Activity.setResult(-12345);
		finish();
		overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);
	}
	

	
}
