/*
 * Runs a screen that sends one greeting to a chosen number of members within an age range, paid
 * for from a free allowance, iPoint or crystal. onCreate reads the intent extras "left", "num",
 * "stmt", "stmt_custom" and "pay_item" into fields, then wires picker dialogs that rewrite those
 * fields; SeekBarValueChanged keeps the age range in step with the slider. For paid types the send
 * button first posts a balance check, whose reply reaches handler as GO_IPOINT. send() runs
 * directly for free sends and from onActivityResult for paid ones. It posts the greeting, and
 * handler's goBoard branch then finishes, re-runs a payment check or shows the server's message.
 */
package com.galsarex.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.SearchConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.obj_class.Node;
import com.galsarex.obj_class.SeekBarChangeListener;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.galsarex.ui.SeekBarWithTwoThumb;

import galsarex.com.eddate.R;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the two-thumb age slider, so SeekBarValueChanged is the only place age_s
 * and age_e change after onCreate.
 */
public class LoveBomb_v2 extends IpartActivity implements SeekBarChangeListener{
    /**
     * Compared with pay_type through equals in the send button, cal_useNum and the pay pickers;
     * any pay_type other than PAY_IPOINT or PAY_CRY is handled as a free send.
     */
    final String PAY_IPOINT	= "iPoint";  		// 付費方式為IPoint
    final String PAY_CRY	= "crystal"; 		// 付費方式為水晶
    final String PAY_FREE	= "free"; 			// 付費方式為免費

    /**
     * Id sent with the greeting: a preset key from keys when selectType is 1, or a custom seq_id
     * when selectType is 2.
     */
    String select_optionVal	= null;
    /**
     * Kept at 10 only when the "num" extra is an empty array; otherwise onCreate replaces it with
     * the first listed count.
     */
    int	select_numsVal		= 10;   // 選擇的人數
    
	/**
	 * Sent as msgTarget "1" when true and "0" when false; the target picker sets it true for index
	 * 0 and false for index 1.
	 */
	boolean isSendMessageBorad = true;			// 是否同步送至交友版
    /**
     * onCreate replaces this with PAY_FREE or PAY_IPOINT before anything reads it.
     */
    String pay_type		= "ipoint"; // 付費方式
    /**
     * Copied from the "left" extra with a default of 0; any positive value selects free mode and
     * hides the payment row.
     */
    int freeCount		= 0; 		// 免費次數(在參數設定的)
    /**
     * Start at the range the screen shows; SeekBarValueChanged follows the slider.
     */
    int age_s = 18, age_e = 99;		// 目標年齡區間最小/最大值
    /**
     * Preset statement ids as strings, index-aligned with values so a dialog pick at index n maps
     * straight to keys[n].
     */
    String[] keys;
    /**
     * Allowed recipient counts as decimal strings, used both as dialog items and, through
     * Integer.parseInt, as select_numsVal.
     */
    String[] nums;
    String[] values;
    /**
     * Created lazily by send() and shown while a request runs; handler's fail and goBoard branches
     * dismiss it and set it to null so the next send builds a new one.
     */
    private ProgressDialog m_progress 	= null;      // 設定進度條
    /**
     * Index of the chosen custom statement, set by setCusMsg and the custom picker and read by
     * iv_selfcheck. onCreate declares its own local pos, so the random preset index never reaches
     * this field.
     */
    int pos;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.lovebomb_dialog_v2);
        try{
            findViewById(R.id.btn_home).setOnClickListener(new OnClickListener() {
                @Override public void onClick(View arg0) {
                    ga.sendEvent("打招呼", "取消", null, 1);
                    LoveBomb_v2.this.finish();
                }
            });
            SeekBarWithTwoThumb age = (SeekBarWithTwoThumb) findViewById(R.id.view);
            // Slider positions are offsets from 18, so the top position 81 matches the age_e
            // default of 99 through SeekBarValueChanged.
            age.setValueMax(81);
            age.setSeekBarChangeListener(this);
            // An AgeStart of 0 means no saved range, so the slider opens at positions 0 and 17,
            // which SeekBarValueChanged's +18 offset reads as 18~35.
            if(SearchConfig.AgeStart == 0){
            	age.setDefaultMin(0);
            	age.setDefaultMax(17);
            	age_e = 35;
            	((TextView)findViewById(R.id.tv_age_value)).setText(18 + "~" + 35);
            }else{
            	// A saved range is converted back to slider positions; for example AgeStart 25 and
            	// AgeEnd 40 become positions 7 and 22.
            	age.setDefaultMin(SearchConfig.AgeStart - 18);
            	age.setDefaultMax(SearchConfig.AgeEnd - 18);
            	age_s = SearchConfig.AgeStart;
            	age_e = SearchConfig.AgeEnd;
            	((TextView)findViewById(R.id.tv_age_value)).setText(SearchConfig.AgeStart + "~" + SearchConfig.AgeEnd);
            }
            // Free sends take priority: with a positive count pay_type becomes PAY_FREE and the
            // payment row is hidden further down.
            freeCount	= this.getIntent().getIntExtra("left", 0); // 免費送招呼的資格
            // setup default pay type ( iPoint > crystal )
            if( freeCount > 0 )	pay_type = PAY_FREE;	// 可免費發送招呼
            else				pay_type = PAY_IPOINT;	// 如無法免費發送緣分招呼,則預設iPoint付費
            
            // setup ppl number selector's initiation
            JSONArray jNum = new JSONArray(this.getIntent().getStringExtra("num")); // 送出的人數list
            // Each JSON entry is read as an int and stored as its decimal string, so one array
            // serves as dialog labels and as parseable counts.
            nums = new String[jNum.length()];
            for (byte i = 0; i < jNum.length(); i++) {
                nums[i] = String.valueOf(jNum.getInt(i));
            }
            final TextView tv_ppl_num = ((TextView) this.findViewById(R.id.tv_pplnum));
            // With an empty list the label keeps its layout text and select_numsVal stays at 10.
            if( nums.length > 0 ){ 
                tv_ppl_num.setText(nums[0]);
                select_numsVal = Integer.parseInt(nums[0]);
            }
            this.findViewById(R.id.click_ppl).setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(self);
                    builder.setItems(nums, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // The chosen count changes the cost, so cal_useNum runs right after to
                            // refresh the displayed amount.
                            select_numsVal = Integer.parseInt(nums[which]);
                            if (tv_ppl_num == null) RareFunction.debug("null", 4);
                            else tv_ppl_num.setText(nums[which]);
                            cal_useNum();
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
            
            //// setup pre-defined love statement(簡短招呼語)
            JSONArray jstmtArr = new JSONArray(this.getIntent().getStringExtra("stmt"));
            LinkedList<Option> stmtList = new LinkedList<Option>();
            // Each preset is wrapped in an Option whose ts holds the server id and whose value
            // holds the text.
            for (short i = 0; i < jstmtArr.length(); i++) {
            	stmtList.add(new Option(jstmtArr.getJSONObject(i).getLong("id"), jstmtArr.getJSONObject(i).getString("txt")));
            }
            // The list is copied in order into two parallel arrays, so values[i] is always the
            // text for id keys[i].
            keys = new String[stmtList.size()];
            values = new String[stmtList.size()];
            short i = 0;
            for(Option o:stmtList){
            	keys[i] = String.valueOf(o.ts);
            	values[i] = o.value;
            	i++;
            }
            
            //// show a randomly defined love statement
            final TextView tv_text = (TextView) findViewById(R.id.tv_lovebombtext);
            // Math.random is in [0,1), so pos falls in 0..max-1 and only the first 11 presets can
            // be drawn; with 5 presets and rnd 0.73, 5 × 0.73 = 3.65 gives pos 3. With no presets,
            // keys[0] throws and the catch at the end of onCreate finishes the activity.
            double  rnd = Math.random();
    		int max = Math.min(values.length, 11);
            int  pos = (int) ( (double)max * rnd );
            select_optionVal = keys[pos];
            tv_text.setText(values[pos]);
            this.findViewById(R.id.click_text).setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    if( values != null ){
                        final AlertDialog.Builder builder = new AlertDialog.Builder(self);
                        // Picking a preset also switches the radio pair to the preset side and
                        // sets selectType to 1, so send() uses the plain statement path.
                        builder.setItems(values, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                select_optionVal = keys[which];
                                if( select_optionVal == null )  RareFunction.debug("null", 4);
                                else 		 tv_text.setText(values[which]);
                                dialog.dismiss();
                                ((ImageView) findViewById(R.id.iv_selfcheck)).setImageResource(R.drawable.radio_style1_off);
                                ((ImageView) findViewById(R.id.iv_check)).setImageResource(R.drawable.radio_style1_on);
                                selectType = 1;
                            }
                        });
                        builder.show();
                    }else{
                        RareFunction.debug("values null", 4);
                    }
                }
            });
            
            // setup love statement sender selector's initiation
            setCusMsg(pos);

          //// 選擇是否同步送至交友版
			final String[] target_arr = new String[]{"galsarex_error00000098", "galsarex_error00001805"};
			// Index 0 of target_arr turns board posting on and index 1 turns it off; the label
			// shows the chosen entry.
			findViewById(R.id.click_target).setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(self);
                    builder.setItems(target_arr, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                        	isSendMessageBorad = (which == 0);
                            ((TextView)findViewById(R.id.tv_target)).setText(target_arr[which]);
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
            // setup default usage-amount display
            this.cal_useNum();
            
            // 年齡、目標可用；未使用免費資格，需付費
            if( freeCount == 0 ){	
                // With no free count, female users are told so and the screen closes. finish()
                // does not end onCreate, so the setup below still runs before the activity goes
                // away.
                if( UserConfig.getInstance().isFemale() ){
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000296));
                    finish();
                }
                else{
                		// 選擇金流
                       this.findViewById(R.id.div_use_money).setVisibility(View.VISIBLE);
                       // pay_item defaults to 3: value 1 offers only iPoint, value 2 only crystal,
                       // and anything else both.
                       if (getIntent().getIntExtra("pay_item", 3) == 1) {
                           final String[] money_arr_ip = {"galsarex_error00000437"};
                           // Forcing pay_type and refreshing the amount here keeps the display in
                           // line with the only offered payment.
                           pay_type = PAY_IPOINT;
                           this.cal_useNum();
                           this.findViewById(R.id.click_money).setOnClickListener(new OnClickListener() {
                               @Override public void onClick(View v) {
                                       final AlertDialog.Builder builder = new AlertDialog.Builder(self);
                                       builder.setItems(money_arr_ip, new DialogInterface.OnClickListener() {
                                           @Override public void onClick(DialogInterface dialog, int which) {
                                               if (which == 0) 		 pay_type = PAY_IPOINT;
                                               cal_useNum();
                                               ((TextView) findViewById(R.id.tv_money)).setText( money_arr_ip[which] );
                                               dialog.dismiss();
                                           }
                                       });
                                       builder.show();
                               }
                           });
                       }else if (getIntent().getIntExtra("pay_item", 3) == 2) {
                       	final String[] money_arr_c = {"galsarex_error00000436"}; 
                       	// Crystal-only mode sets pay_type and the money label at once, because the
                       	// picker has a single item.
                       	pay_type = PAY_CRY;
                           this.cal_useNum();
                           ((TextView) findViewById(R.id.tv_money)).setText(money_arr_c[0]);
                           this.findViewById(R.id.click_money).setOnClickListener(new OnClickListener() {
                               @Override public void onClick(View v) {
                                       final AlertDialog.Builder builder = new AlertDialog.Builder(self);
                                       builder.setItems(money_arr_c, new DialogInterface.OnClickListener() {
                                           @Override public void onClick(DialogInterface dialog, int which) {
                                               if (which == 0) 		 pay_type = PAY_CRY;
                                               cal_useNum();
                                               ((TextView) findViewById(R.id.tv_money)).setText( money_arr_c[which] );
                                               dialog.dismiss();
                                           }
                                       });
                                       builder.show();
                           }
                           });
                       }else {
                           // Both payments are offered; pay_type stays PAY_IPOINT from the default
                           // above until the user picks, and tv_money keeps its layout text until
                           // then.
                           final String[] money_arr = {"galsarex_error00000437", "galsarex_error00000436"};
                           this.findViewById(R.id.click_money).setOnClickListener(new OnClickListener() {
                               @Override public void onClick(View v) {
                                       final AlertDialog.Builder builder = new AlertDialog.Builder(self);
                                       builder.setItems(money_arr, new DialogInterface.OnClickListener() {
                                           @Override public void onClick(DialogInterface dialog, int which) {
    	                                            switch (which) {
    	                                                case 0:
    	                                                    pay_type = PAY_IPOINT;
    	                                                    break;
    	                                                case 1:
    	                                                    pay_type = PAY_CRY;
    	                                                    break;
    	                                            }
    	                                            cal_useNum();
    	                                            ((TextView) findViewById(R.id.tv_money)).setText(money_arr[which]);
    	                                            dialog.dismiss();
                                           }
                                       });
                                       builder.show();
                           }
                           });
                       }
                }
            }
            else{
           		// Free sends need no payment choice, so the whole payment row is hidden.
           		this.findViewById(R.id.div_use_money).setVisibility(View.GONE);
            }

            //// 送出緣分招呼 
            this.findViewById(R.id.button).setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                RareFunction.debug("AiOut", "love Click(1)", 2);
                ga.sendEvent("打招呼", "送出", null, 1);
                    // Paid sends do not call send() here: the check posts sid as count × unit
                    // price (10 people give sid 10 for iPoint, 3000 for crystal), and its reply
                    // goes to handler as GO_IPOINT.
                    if( PAY_IPOINT.equals(pay_type) ){
                        RareFunction.debug("AiOut", "love Click(2)", 2);
        				new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_pay_ipoint_checkV2.php?", handler, GO_IPOINT, noMoney)
        				.set_paraData("sid", select_numsVal * 1)
        				.set_paraData("t", "ipoint")
        				.setPost().start();
                    }else if( PAY_CRY.equals(pay_type) ){
                        RareFunction.debug("AiOut", "love Click(3)", 2);
        				new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_pay_ipoint_checkV2.php?", handler, GO_IPOINT, noMoney)
        				.set_paraData("sid", select_numsVal * 300)
        				.set_paraData("t", "crystal")
        				.setPost().start();
                    }else{
                        RareFunction.debug("AiOut", "love Click(4)", 4);
                        // Free mode skips the payment check and posts the greeting at once.
                        send();
                    }
                }
            });
            return;
        }catch(Exception e){
        	// Any exception during setup, such as malformed JSON in an extra, closes the screen
        	// instead of showing a half-built form.
        	e.printStackTrace();
            finish();
        }
    }
		/**
		 * Pairs a preset id (stored as ts in Node) with its display text while the "stmt" array is
		 * copied into keys and values.
		 */
		class Option extends Node{
			String value;
			public Option(long ts, String value) {
				super(ts);
				this.value = value;
			}
		}
    
		@Override 
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only request 117 returning 5550 or 5551 leads to send(); other results are ignored,
			// and exceptions from send() are swallowed.
			switch(requestCode) {
				case 117:
					if( resultCode == 5550 || resultCode == 5551 ){
						try{
							send();
						}catch(Exception e){}
					}
					break;
			}
		}
		/**
		 * Builds the custom statement section. random is the preset index drawn in onCreate; a
		 * switch back via iv_check takes the preset the label shows. "stmt_custom" is parsed before the
		 * status check, so a missing or malformed extra throws even when custom statements are
		 * off.
		 */
		void setCusMsg( final int random )throws JSONException 
		{
            // setup 自訂交友宣言
            JSONArray jstmtArr_custom = new JSONArray(this.getIntent().getStringExtra("stmt_custom"));
            // Only status 1 fills the custom arrays and shows the custom section; any other value,
            // including the -1 default, hides it.
            final int stmt_custom_status = this.getIntent().getIntExtra("stmt_custom_status", -1); // 自訂招呼語設定狀態(1:已設定)  
            final String[] stmt_custom_list_id = new String[jstmtArr_custom.length()];
            final String[] stmt_custom_list_word = new String[jstmtArr_custom.length()];
            // sub_word holds shortened labels for the picker dialog, while stmt_custom_list_word
            // keeps the full text for the label.
            final String[] sub_word = new String[jstmtArr_custom.length()];
            if(stmt_custom_status == 1){
            	for (int i = 0; i < jstmtArr_custom.length(); i++) {
                	stmt_custom_list_id[i] = jstmtArr_custom.getJSONObject(i).getString("seq_id");
                	stmt_custom_list_word[i] = jstmtArr_custom.getJSONObject(i).getString("word");
                	// Words over 10 characters are cut to their first 10 plus "...", so a
                	// 14-character word shows as 10 characters and an ellipsis.
                	if(stmt_custom_list_word[i].length()>10){
                		sub_word[i] = stmt_custom_list_word[i].subSequence(0, 10)+"...";
                	}else{
                		sub_word[i] = stmt_custom_list_word[i];
                	}
                }
            	// A non-empty custom list preselects its first entry, so the form opens on the
            	// custom statement rather than the random preset.
            	if( jstmtArr_custom.length() > 0 ){
            		((TextView) findViewById(R.id.tv_lovebombtext_self)).setText(stmt_custom_list_word[0]);
            		((ImageView) findViewById(R.id.iv_check)).setImageResource(R.drawable.radio_style1_off);
					selectType = 2;
					select_optionVal = stmt_custom_list_id[0];
					this.pos = 0;
            	}else{
            		((TextView) findViewById(R.id.tv_lovebombtext_self)).setText(R.string.ezdating_string00000340);
					((ImageView) findViewById(R.id.iv_selfcheck)).setImageResource(R.drawable.radio_style1_off);
					// With custom statements on but none saved, a placeholder is shown and sending
					// stays on the preset path.
					selectType = 1;
            	}
            	findViewById(R.id.click_selftext).setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        // An empty custom list opens LoveBombSelfMsg instead of an empty dialog.
                        if( stmt_custom_list_word.length > 0 ){
                            final AlertDialog.Builder builder = new AlertDialog.Builder(self);
                            builder.setItems(sub_word, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                	 ((TextView) findViewById(R.id.tv_lovebombtext_self)).setText(stmt_custom_list_word[which]);
                                	 ((TextView) findViewById(R.id.tv_lovebombtext_self)).setSelected(true);
                                	 ((ImageView) findViewById(R.id.iv_check)).setImageResource(R.drawable.radio_style1_off);
                                	 ((ImageView) findViewById(R.id.iv_selfcheck)).setImageResource(R.drawable.radio_style1_on);
									selectType = 2;
									select_optionVal = stmt_custom_list_id[which];
									// The picked index is kept so iv_selfcheck can later return to
									// this same custom statement.
									pos = which;
									dialog.dismiss();
                                }
                            });
                            builder.show();
                        }else{
                        	startActivity(new Intent(self, LoveBombSelfMsg.class));
                        }
                    }
                });
            	this.findViewById(R.id.iv_setting).setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                    	startActivity(new Intent(self, LoveBombSelfMsg.class));
                    }
                });
            }else{
            	// With custom statements off, the custom block and the preset radio are hidden,
            	// and selectType keeps its earlier value.
            	findViewById(R.id.div_lovebombtext_self).setVisibility(View.GONE);
            	findViewById(R.id.iv_check).setVisibility(View.GONE);
            }
            
            
            // Registered whatever the custom status is, since the preset radio must always be able
            // to switch back to selectType 1.
            findViewById(R.id.iv_check).setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
            		selectType = 1;
            		// The preset the label shows: the one drawn at creation, or a later pick from the list.
            		select_optionVal = keys[Math.max(0, java.util.Arrays.asList(values).indexOf(((TextView) findViewById(R.id.tv_lovebombtext)).getText().toString()))];
            		((ImageView) findViewById(R.id.iv_selfcheck)).setImageResource(R.drawable.radio_style1_off);
            		((ImageView) findViewById(R.id.iv_check)).setImageResource(R.drawable.radio_style1_on);
                }
            });
            findViewById(R.id.iv_selfcheck).setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                	// Returning to custom reuses the last picked index pos; with no saved custom
                	// statements the editor opens instead.
                	if( stmt_custom_list_word.length > 0 ){
	            		selectType = 2;
						select_optionVal = stmt_custom_list_id[pos];
						((ImageView) findViewById(R.id.iv_check)).setImageResource(R.drawable.radio_style1_off);
						((ImageView) findViewById(R.id.iv_selfcheck)).setImageResource(R.drawable.radio_style1_on);
                	}else{
                		startActivity(new Intent(self, LoveBombSelfMsg.class));
                	}
                }
            });
            // Opens the custom statement editor; this screen only reads "stmt_custom" from its
            // intent and does not reload it after the editor closes.
            findViewById(R.id.btn_addcusmsg).setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                	startActivity(new Intent(self, LoveBombSelfMsg.class));
                }
            });
		}
  	/** Start-Handler **/
	int selectType = 1;
    /**
     * Message codes given to HttpLoader along with handler: GO_IPOINT and noMoney come with the
     * payment check, goBoard and fail with the greeting post. handleMessage branches on them.
     */
    private final int fail	= -302, noMoney	= -31,
			GO_IPOINT = 31, goBoard	= 302;
    /**
     * Replies arrive as Messages whose data bundle carries the server body under "result"; the
     * anonymous subclass reaches the activity's fields and self directly.
     */
    @SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
        @Override public void handleMessage(Message msg) {
            RareFunction.debug("AiOut", "love handler("+msg.what+") = "+msg.getData(), 2);
            switch (msg.what) {
                // The greeting post failed: the progress dialog is dismissed and dropped, and a
                // retry toast is shown.
                case fail: 	// 送出招呼失敗
                    if (m_progress != null) {
                        m_progress.dismiss();
                        m_progress = null;
                    }
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236)); // 系統忙碌中，請稍候重試一次。
                    break;
                // The dialog is dismissed but its reference kept, so the next send() shows the
                // same instance again.
                case noMoney: 	// 付費檢查失敗
                	if (m_progress != null)
						m_progress.dismiss();
					break;
                // The check reply and its full bundle go to CommonFunction.OpenRelationCheck; a
                // paid greeting is sent only when onActivityResult later sees request 117.
                case GO_IPOINT: 	// 付費檢查結果
                    try {
                        if (m_progress != null)
                            m_progress.dismiss();
                        CommonFunction.OpenRelationCheck(self, msg.getData().getString("result"), msg.getData(), "打招呼");
                    } catch (ParseException e) {
                        Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
                    }
                    break;
                case goBoard: 	// function檢查OK,且finish
                    try {
                		if (m_progress != null) {
							m_progress.dismiss();
							m_progress = null;
                		}
						// The reply is JSON whose integer "s" picks the outcome; a missing key or
						// bad body throws and is logged below.
						JSONObject js = new JSONObject(msg.getData().getString("result"));
						int s = js.getInt("s");
						switch (s) {
						// -3 re-runs the iPoint check with the same parameters as the send button,
						// so the flow goes back through GO_IPOINT.
						case -3:
							new HttpLoader(
									AppConfig.HttpProtocol
											+ AppConfig.HOST_DOMAIN
											+ "/user/app_pay_ipoint_checkV2.php?",
									handler, GO_IPOINT, noMoney)
									.set_paraData("sid", select_numsVal * 1)
									.set_paraData("t", "ipoint")
									.setPost().start();
							break;

						// -4 re-runs the crystal check at 300 per recipient, the same request the
						// send button makes for crystal.
						case -4:
							new HttpLoader(
									AppConfig.HttpProtocol
											+ AppConfig.HOST_DOMAIN
											+ "/user/app_pay_ipoint_checkV2.php?",
									handler, GO_IPOINT, noMoney)
									.set_paraData("sid",select_numsVal * 300)
									.set_paraData("t", "crystal")
									.setPost().start();
							break;

						// On success the send time is stored in the "ipart" preferences under
						// "LoveBombTimeMark" before the screen closes.
						case 1:
							RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000295));
                            LoveBomb_v2.this.getSharedPreferences("ipart", (Context.MODE_PRIVATE)).edit().putLong("LoveBombTimeMark", System.currentTimeMillis()).commit();
							finish();
							break;
						// Codes 10 and 11 share one fixed toast and leave the screen open.
						case 10:
						case 11:
							RareFunction.ToastMsg(self, "galsarex_error00001899");
							break;
						// Any other code shows the server's own "sysDesc" text; if that key is
						// missing the JSONException is logged instead.
						default:
							RareFunction.ToastMsg(self, js.getString("sysDesc"));
								break;
						}
					} catch (JSONException e) {
						Error_log.ipart_ErrProcess(e, msg);
					} catch (NumberFormatException e) {
                        Error_log.ipart_ErrProcess(e, msg);
					} catch (Exception e) {
					    Error_log.ipart_ErrProcess(e, msg);
					}
                    break;
            }
        }
    };
	/**
	 * Posts the greeting with the current fields and needs selectType, select_optionVal,
	 * select_numsVal and pay_type already set by onCreate or the pickers. Calls come from the free
	 * send button and from onActivityResult.
	 */
	void send( ){
		RareFunction.debug("AiOut", "love Click(10) selectType = " + selectType, 2);
		// 年齡資訊 
		ga.sendEvent("打招呼", "年齡", "MaxAge[" + age_e + "]", 1);
		ga.sendEvent("打招呼", "年齡", "MinAge[" + age_s + "]", 1);
		// Preset path: the preset id goes in "statement", and custom fields are left out.
		if(selectType == 1){	//預設招呼語(單筆送)
			RareFunction.debug("AiOut", "love Click(11)", 2);
			new HttpLoader(
				AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
						+ "/chat/app_send_love_add.php?", handler,
						goBoard, fail)
				.set_paraData("act", "do")
				.set_paraData("msgTarget", isSendMessageBorad?"1":"0")
				.set_paraData("from", age_s)
				.set_paraData("to", age_e)
				.set_paraData("statement", select_optionVal)
				.set_paraData("number", select_numsVal)
				.set_paraData("pay_type", pay_type)
				.setPost().start();
			// Saving the range here makes the next opening start from it through the SearchConfig
			// branch in onCreate.
			SearchConfig.AgeStart = age_s;
			SearchConfig.AgeEnd = age_e;
			SearchConfig.Save(self);
		}else if(selectType == 2){	//自訂招呼語(2.0 單筆送)
			RareFunction.debug("AiOut", "love Click(12)", 2);
			// Custom path: "statement" is sent empty, "stmt_custom" is 1 and the custom seq_id
			// goes in "statement_custom".
			new HttpLoader(
				AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
						+ "/chat/app_send_love_add.php?", handler,
						goBoard, fail)
				.set_paraData("act", "do")
				.set_paraData("msgTarget", isSendMessageBorad?"1":"0")
				.set_paraData("from", age_s)
				.set_paraData("to", age_e)
				.set_paraData("statement", "")
				.set_paraData("number", select_numsVal)
				.set_paraData("pay_type", pay_type)
				.set_paraData("stmt_custom", 1)
				.set_paraData("statement_custom", select_optionVal)
				.setPost().start();
			SearchConfig.AgeStart = age_s;
			SearchConfig.AgeEnd = age_e;
			SearchConfig.Save(self);
		}
		// The dialog is built once and reused until a fail or goBoard reply sets it to null.
		if (m_progress == null) {
			m_progress = new ProgressDialog(self);
			m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
		}
		m_progress.show();
	}
    /**
     * 計算使用金額，"免費"狀態因不須交易幣，故例外處理
     */
     void cal_useNum() {
            // The iPoint price is 1 per recipient and the crystal price 300, matching the sid sent
            // by the payment check; 10 recipients show 10 or 3000. Free mode shows the remaining
            // free count instead of a price.
            if (PAY_IPOINT.equals(pay_type)) {
                ((TextView) findViewById(R.id.tv_usenum_text)).setText(StringParser.iPairStrFormat("galsarex_error00001808", String.valueOf(1 * select_numsVal), "galsarex_error00000437"));
            } else if (PAY_CRY.equals(pay_type)) {
                ((TextView) findViewById(R.id.tv_usenum_text)).setText(StringParser.iPairStrFormat("galsarex_error00001808", String.valueOf(300 * select_numsVal), "galsarex_error00000436"));
            } else{
                ((TextView) findViewById(R.id.tv_usenum_text)).setText(StringParser.iPairStrFormat(getString(R.string.ezdating_string00000074), String.valueOf(freeCount)));
            }
            
    }
	@Override
	public void SeekBarValueChanged(int bindex1, int bindex2) {
        // Slider positions are offsets from age 18, so positions 7 and 22 give a range of 25~40.
        // SearchConfig is only written when send() runs.
        age_s = bindex1 + 18;
        age_e = bindex2 + 18;
        ((TextView)findViewById(R.id.tv_age_value)).setText(age_s + "~" + age_e);
	}
}
