/*
 * Lists the user's custom statements as rows and lets the user delete one or add a new one.
 * onCreate wires the buttons, then calls GetData. The GET reply reaches the handler as code 100
 * and is turned into rows. A delete button's confirmation posts a delete request, and its code 101
 * reply removes the matching row. Rows returned by LoveBombNewSelfMsg are added in
 * onActivityResult. The handler, the confirmation dialog and the row container are shared fields,
 * and dialog and ll are set in onCreate before GetData sends the first request.
 */
package com.galsarex.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;
import com.ed.mvc.controller.InterestController;

import galsarex.com.eddate.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoveBombSelfMsg  extends IpartActivity {
	EditText edittext;
	/**
	 * Row container. Its child count covers both loaded and newly added rows, and that count is
	 * what the five-row limit on btn_set checks.
	 */
	LinearLayout ll;
	ProgressDialog m_progress = null;
	/**
	 * One confirmation dialog, reused by every row's delete button and dismissed by a successful
	 * 101 reply.
	 */
	DialogBuilder dialog;
	   /**
	    * Code 100 is the list reply and 101 the delete reply. The failure code -100 only dismisses
	    * the progress dialog; -101 given to HttpLoader is ignored.
	    */
	   public Handler handler = new Handler() {
		     @Override
		     public void handleMessage(Message msg) {
		    	 RareFunction.debug("AiOut","handler("+msg.what+") = "+msg.getData(),2);
		    	 switch(msg.what){
		    	 // Dismisses the loading dialog, then falls through to the shared break.
		    	 case -100: if(m_progress!=null)	m_progress.dismiss();
		    	 case -101:    
			    	 break;
		    	 case 100:  if(m_progress!=null)	m_progress.dismiss();
			    			try {
								JSONObject r = new JSONObject(msg.getData().getString("result"));
								// Rows are built only when s is 1 and the list is non-empty; any
								// other reply leaves the container unchanged.
								if(r.getInt("s")==1 && r.getJSONArray("stmt_custom").length()>0){
									for(int i=0;i<r.getJSONArray("stmt_custom").length();i++){
										View  v = self.getLayoutInflater().inflate(R.layout.lovebomb_selfmsg_view, null);
										
										String setword = r.getJSONArray("stmt_custom").getJSONObject(i).getString("word");
										String setseqid = r.getJSONArray("stmt_custom").getJSONObject(i).getString("seq_id");
										((TextView) v.findViewById(R.id.tv1)).setText(setword);
										// Tagging the row with its seq_id lets the 101 reply find
										// it with findViewWithTag.
										v.setTag(setseqid);
										RareFunction.debug("lovebomb","view id = "+v.getId());
										// Rows with status 0 show only the verification mark and
										// get no delete button.
										if(r.getJSONArray("stmt_custom").getJSONObject(i).getInt("status")==0){
											v.findViewById(R.id.btn_verification).setVisibility(View.VISIBLE);
										}else{
											v.findViewById(R.id.btn_del).setVisibility(View.VISIBLE);
											// Each delete button carries its row's list index at
											// load time and its seq_id, which are read back when
											// the user confirms.
											box temp = new box();
											temp.pos = i;
											temp.sid = setseqid;
											
											v.findViewById(R.id.btn_del).setTag(temp);
											v.findViewById(R.id.btn_del).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(final View vaule) {
												
													dialog.setMessage(getString(R.string.ezdating_string00000187))
													
													.setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															RareFunction.debug("lovebomb","pos = "+ ((box)vaule.getTag()).pos);
															// sid is sent as a request parameter and also passed
															// through set_appendData; the 101 case reads sid
															// back from the reply's bundle.
															new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_user_mod_stmt_custom.php?t=del",handler, 101,-101)
																.set_paraData("sid", ((box)vaule.getTag()).sid)
																.set_appendData("pos", ((box)vaule.getTag()).pos)
																.set_appendData("sid", ((box)vaule.getTag()).sid)
																.setPost()
																.start();
														}
													})
													.setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
														public void onClick(View v) {
															dialog.dismiss();
														}
													}).show();
												}
											});
										}
										ll.addView(v);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
		    	 
			    	 break;
		    	 case 101: 
		    		 try {
						JSONObject r = new JSONObject(msg.getData().getString("result"));
						if(r.getInt("s") == 1){
							// Removes the row whose tag equals the returned sid; for any other s,
							// both the row and the dialog stay.
							ll.removeView(ll.findViewWithTag(
									msg.getData().getString("sid")));
							dialog.dismiss();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    		 break;
		    	 }
		     }
	   };
	   class box{
		   int pos;
		   String sid;
	   }
	 
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.lovebomb_selfmsg);
		ll = (LinearLayout)findViewById(lib.image.R.id.message);
		
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
		findViewById(R.id.btn_set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With 4 rows the new-statement screen opens; with 5 a toast is shown instead.
				if(ll.getChildCount() < 5){
					startActivityForResult(new Intent(self, LoveBombNewSelfMsg.class), 999);
				}
				else
					RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000345));
				
			}
		});
		
		
		dialog = new DialogBuilder(self,0);
		
		GetData();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try {
			// Nulls the static statement cache, then calls getCusStmt on a new controller; any
			// exception is only printed.
			InterestController ctrl = new InterestController();
			InterestController.cusStmtModels=null;
			
			ctrl.getCusStmt();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void GetData(){
		// The progress dialog is created once and reused on later calls.
		if (m_progress == null) {
			m_progress = new ProgressDialog(self);
		}

		m_progress.setMessage(getResources().getString(
				R.string.ezdating_string00000259));
		m_progress.show();
		// The reply reaches the handler as 100 on success and -100 on failure.
		new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_user_mod_stmt_custom.php?",handler, 100,-100)
		.set_paraData("t","get")
		.setGet()
		.start();
	}
	
	@Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);
		    if (requestCode == 999) {
		        // Only request 999 with result code 500 adds a row, built from the word extra and
		        // shown with the verification mark.
		        if (resultCode == 500) {
		          // This row gets no seq_id tag and no delete button; tapping its text opens a
		          // dialog showing the full word.
		          View  v = self.getLayoutInflater().inflate(R.layout.lovebomb_selfmsg_view, null);
		          ((TextView) v.findViewById(R.id.tv1)).setText(data.getStringExtra("word"));
		          ((TextView) v.findViewById(R.id.tv1)).setTag(data.getStringExtra("word"));
		          ((TextView) v.findViewById(R.id.tv1)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final DialogBuilder d = new DialogBuilder(self,1);
						d.setMessage(v.getTag().toString())
						.setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								d.dismiss();
							}
						}).show();
					}
				});
		          v.findViewById(R.id.btn_verification).setVisibility(View.VISIBLE);
		          
		          ll.addView(v);
		        }
		    }
	  }
}
