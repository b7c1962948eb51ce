/*
 * Shows a list of wishable gifts fetched from the server and sends a wish request for a product
 * the user picks. onCreate calls load_data, whose reply reaches the handler's case 1; that case
 * fills gift_key (row order) and list (items keyed by ename hash code), then calls showGiftList.
 * Tapping a row opens showDetailDialog, and picking a product there wires btn_send to
 * sendWishGiftRequest. The POST reply arrives in case 671 or -671, which dismiss the shared
 * m_progress dialog before reacting to the status.
 */
package com.galsarex.gift;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wish_Activity extends IpartActivity {

	/**
	 * Server-ordered ename values that decide row order; stays null until the first successful
	 * list reply.
	 */
	String[] gift_key=null;
	/**
	 * Keyed by ename.hashCode(), the same key showGiftList uses to look items up.
	 */
	SparseArray<GiftV2ListItem> list = new SparseArray<GiftV2ListItem>();
	/**
	 * One LayoutParams shared by every row; its margins are set in showGiftList.
	 */
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	ProgressDialog m_progress=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gift_v3_girl_wish);

		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Wish_Activity.this.finish();
			}
		});

		// The reply is handled asynchronously in the handler's case 1.
		load_data();

		Error_log.SaveTrack("許願中");
	}

	private void load_data() {
		// GET with type=wishProduct; 1 and -1 are the message codes given to the loader, and only
		// 1 has a case in the handler.
		new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler,
				1, -1).set_paraData("type", "wishProduct").setGet().setKeepAlive().start();
	}

	/*
	 *
	 * 顯示禮物列表
	 *
	 */
	private void showGiftList() {
		// Margins are left 6, top 4, right 4... applied as (6, 4, 6, 4) px on every call, before
		// the null check.
		this.lp.setMargins(6, 4, 6, 4);

		if( this.gift_key == null ) {
			return;
		}

		LinearLayout views = (LinearLayout)findViewById(R.id.giftbuylist);
		// Clearing first keeps a reload from stacking duplicate rows.
		views.removeAllViews();
		for (int i = 0; i < this.gift_key.length; i++) {
			// A null key, or a key whose item failed to parse, is skipped, so there can be fewer
			// rows than gift_key.length.
			GiftV2ListItem itemInfo = this.gift_key[i] == null ? null : this.list.get(this.gift_key[i].hashCode());
			if( itemInfo != null ) {
				RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.gift_v3_wish_item, null);

				TextView _name = (TextView) view.findViewById(R.id.item_name);	// name
				ImageView _image = (ImageView) view.findViewById(R.id.item_pic);// image
				IpartImageCenter.LoadBmp(handler, _image, itemInfo.img,"WishActivity");
				_name.setText(itemInfo.name);

				// The tag carries the item to show_detail, which reads it back with getTag.
				view.setTag(itemInfo);
				view.setOnClickListener(show_detail);// 按鈕
				views.addView(view, this.lp);
			}
		}
	}


	/*
	 *
	 * Button
	 *
	 */
	private View.OnClickListener show_detail = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			GiftV2ListItem btn_item = (GiftV2ListItem)v.getTag();
			showDetailDialog(btn_item);
		}
	};


	/*
	 * ## dialog
	 *@ param g
	 * */
	private void showDetailDialog(final GiftV2ListItem g)
	{

		// With no item or no product data, the dialog shows this single entry; its click is
		// ignored below.
		CharSequence[] item_name = new CharSequence[] { "NoData" };


		if(g != null && g.data != null ){
			item_name = new CharSequence[g.data.length];

			for (int i = 0; i < item_name.length; i++) {
				item_name[i] = g.data[i].pname;
			}
		}

		try
		{
			AlertDialog.Builder builder = new android.app.AlertDialog.Builder(self);
			builder.setItems(item_name, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// "NoData" entry has no gift behind it
					if (g == null || g.data == null) {
						return;
					}
					// which indexes g.data directly because item_name was built in the same order.
					final int id = g.data[ which ].pid;
					TextView _gname = (TextView)findViewById(R.id.gname);
					_gname.setText(g.data[ which ].pname);

					Button _btn_send = (Button) self.findViewById(R.id.btn_send);
					// The send button only gets a listener once a product is picked; each pick
					// replaces it, so the latest pid is sent.
					_btn_send.setClickable(true);
					_btn_send.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							sendWishGiftRequest( id );
						}
					});
				}
			});

			builder.show();
		} catch(ParseException e) {
			Error_log.ipart_ErrProcess(e, "");
		} catch(Exception e) {
			Error_log.ipart_ErrProcess(e, "");
		}
	}


	/*
	 *
	 * send wish gift request
	 */
	private void sendWishGiftRequest( int pid )
	{
		EditText msg = (EditText)findViewById(R.id.edt_msg);

		// A message that is empty after trimming blocks the request, and no progress dialog is
		// shown.
		if( msg.getText().toString().trim().length() == 0 ) {
			Toast.makeText(self, "galsarex_error00000500", Toast.LENGTH_SHORT).show();
			return;
		}

		// Created once and reused across sends; the handler's 671 and -671 cases dismiss it.
		if( m_progress == null ) {
			m_progress = new ProgressDialog(self);
		}

		m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
		m_progress.show();

		try
		{
			// 671 and -671 are the codes the handler handles for this request's reply and for its
			// error toast.
			HttpLoader hl = new HttpLoader( AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 671, -671);
			hl.set_paraData("type"   , "wishMake");
			hl.set_paraData("thought", msg.getText().toString().trim());
			hl.set_paraData("gift"   , pid);
			hl.setPost().start();

		} catch(NumberFormatException e) {
			// A NumberFormatException while building the request closes the screen with the
			// slide-out animation.
			this.finish();
			this.overridePendingTransition(R.anim.slid_right, R.anim.slid_out_right);

		}
	}


	/*
	 *
	 * Handler
	 *
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg)
		{
			JSONObject JSON_main;

			switch( msg.what )
			{
				case 1:   // Load Gift List
					try {
						JSON_main = new JSONObject(msg.getData().getString("result"));

						// Only s == 1 fills the list; any other status leaves the screen empty
						// with no message.
						if( JSON_main.getInt( "s" ) == 1 )
						{
							JSONArray pic_array	     = JSON_main.getJSONArray( "pic");
							JSONObject purName_array = JSON_main.getJSONObject( "product");

							// Sized to the pic array; a slot stays null if that element cannot be
							// read as an object.
							gift_key = new String[ pic_array.length() ];

							for (int i = 0; i < pic_array.length(); i++)
							{
								try {
									JSONObject tmp = pic_array.getJSONObject( i );
									gift_key[ i ]=tmp.getString("ename");
									GiftV2ListItem item = new GiftV2ListItem(tmp.getString( "ename" ), tmp.getString( "cname" ), tmp.getString( "url" ), tmp.getString( "type" ));

									// Products are grouped by ename; a gift without a group gets
									// null data, so its dialog shows only "NoData".
									if( purName_array.has( tmp.getString( "ename" ) ) )
									{
										JSONArray purGift_array = purName_array.getJSONArray( tmp.getString( "ename" ) );
										item.data = new GiftV2DetailItem[purGift_array.length()];

										for (int j = 0; j < purGift_array.length(); j++) {
											JSONObject goods = purGift_array.getJSONObject(j);
											item.data[j] = new GiftV2DetailItem();
											item.data[j].pid = goods.getInt("pid");
											item.data[j].sendid = goods.getInt("sendid");
											item.data[j].pname = goods.getString("pname");
											item.data[j].price = goods.getInt("price");
										}
									} else {
										item.data = null;
									}

									list.append(tmp.getString( "ename" ).hashCode(), item);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							showGiftList();
						}
					} catch(JSONException e){
						Error_log.ipart_ErrProcess(e, msg);
					} catch(Exception e){
						Error_log.ipart_ErrProcess(e, msg);
					}
					break;

				case 671: // Json
					if (m_progress != null) m_progress.dismiss();
					try
					{
						JSONObject result = new JSONObject( msg.getData().getString( "result" ) );

						// Set before "s" is read, so the caller receives this result code whenever
						// the reply parses as JSON.
						Wish_Activity.this.setResult( 7788 );

						int stat_code = result.getInt( "s" );
						// Status 1, -6 and any unlisted code close the screen; -4 and -5 only show
						// a toast and leave it open for another try.
						switch (stat_code)
						{
							case 1:	// Successful.
								Toast.makeText(self, R.string.ezdating_string00000250, Toast.LENGTH_LONG).show();
								Wish_Activity.this.finish();
								Wish_Activity.this.overridePendingTransition( R.anim.slid_right, R.anim.slid_out_right );
								break;

							case -4:
								Toast.makeText(self, "galsarex_error00000016", Toast.LENGTH_LONG).show();
								break;

							case -5:
								Toast.makeText(self, "galsarex_error00000017", Toast.LENGTH_LONG).show();
								break;

							case -6:
								Toast.makeText(self, "galsarex_error00000018", Toast.LENGTH_LONG).show();
								Wish_Activity.this.finish();
								Wish_Activity.this.overridePendingTransition( R.anim.slid_right, R.anim.slid_out_right );
								break;

							default :
								Wish_Activity.this.finish();
								Wish_Activity.this.overridePendingTransition( R.anim.slid_right, R.anim.slid_out_right );
								break;
						}

					} catch( JSONException e ) {
						Error_log.ipart_ErrProcess(e, msg);
					} catch (Exception e) {
						Error_log.ipart_ErrProcess(e, msg);
					}
					break;

				case -671 :
					if (m_progress != null) m_progress.dismiss();
					Toast.makeText( self, "galsarex_error00000176", Toast.LENGTH_LONG ).show();
					break;

				// Messages with what 987 carry an ImageBox in obj, and its
				// setBitmapToViewAndDestory method is called on the UI thread.
				case 987:  ((ImageBox)msg.obj).setBitmapToViewAndDestory();
					break;
			}
		}
	};
}
