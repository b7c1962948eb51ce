/*
 * Shows a grid of gifts fetched from the server and handles choosing one to send. onCreate
 * requests the gift list, and one shared handler receives every HTTP reply and image-load message
 * by its what code. The handler fills m_gifts and refreshes the adapter, passes a clicked gift's
 * point-check reply to CommonFunction.OpenRelationCheck, and toasts the send result. When the
 * screen started with request code 117 returns 5551, the id and uno from its result are sent. When
 * it returns 5554, this screen closes with result 889.
 */
package com.galsarex.gift;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftBox  extends IpartActivity{
	private static final String TAG = GiftBox.class.getSimpleName();

	private GiftItemAdapter m_adapter=null;
	private ArrayList<GiftInfo> m_gifts = new ArrayList<GiftInfo>();
	private boolean m_loadingMore=false;
	private int m_page_index=0;

	private ProgressDialog m_progress=null;
	private Context m_context=null;

	private boolean					inProcessing	= false;

	boolean isFemale=false;
	private String m_uno;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context=this;	
		Error_log.SaveTrack("小窩商品");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gift_box);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();		
			}	
		});	


		Bundle bundle=this.getIntent().getExtras();
		// The starting intent must carry these extras; uno is appended to every point check made
		// from a grid click.
		m_uno=bundle.getString("uno");
		isFemale=bundle.getBoolean("isFemale");

		GridView gifts=(GridView)findViewById(R.id.gv_photos);
		m_adapter= new GiftItemAdapter();
		gifts.setAdapter(m_adapter);
		gifts.setOnItemClickListener(itemClickListener);

		// The handler dismisses and drops this dialog after its first message of any kind, so it
		// covers only the initial list load.
		if(m_progress==null)
			m_progress= new ProgressDialog(m_context);

		m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
		m_progress.show();
		// The list reply comes back to the handler as what 1.
		new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/gbox/app_gift_list.php?",handler,
				1).setGet().start();
	}

	private AdapterView.OnItemClickListener itemClickListener= new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {

			// The position indexes m_gifts directly, matching getItemId. The gift's crystal value
			// and type go into the check request, its id and uno are appended, and the reply comes
			// back as what 31.
			GiftInfo info=m_gifts.get(position);
			new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_pay_ipoint_checkV2.php?",handler,
					31,-31).set_paraData("sid",info.crystal).set_paraData("t", "crystal").
					set_appendData("id", info.id).set_appendData("uno", m_uno).setPost().start();;
		}
	};


	class GiftItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return m_gifts.size();
		}

		@Override
		public Object getItem(int position) {
			return m_gifts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the Holder stored in their tag, while new rows get one from
			// makeView.
			if(convertView==null)convertView=makeView();
			Holder m_holder=(Holder)convertView.getTag();


			GiftInfo info=m_gifts.get(position);
			if(info!=null){
				// Loading reports back through the handler, where what 987 carries the ImageBox
				// that places the bitmap.
				IpartImageCenter.LoadBmp(handler,m_holder.iv_photo, info.url,"GiftBox");
				m_holder.btn_crystal.setText(String.valueOf(info.crystal));
			}

			return convertView;
		}

		View makeView() {
			Holder holder = new Holder();
			View convertView = GiftBox.this.self.getLayoutInflater().inflate(R.layout.gift_box_item, null);
			holder.iv_photo = (ImageView)convertView.findViewById(R.id.iv_photo);
			holder.btn_crystal= (Button)convertView.findViewById(R.id.btn_crystal);
			convertView.setTag(holder);
			return convertView;
		}


		class Holder {
			ImageView iv_photo;
			Button btn_crystal;
		}
	}	

	/**
	 * Replaces the whole list with the parsed array. An entry missing id, name, url or crystal is
	 * skipped without stopping the rest. A reply that is not a JSON array is logged and leaves the
	 * previous list untouched, since the clear comes after parsing.
	 */
	private void parseGiftBoxes(String result){	

		try{
			JSONArray jarray=new JSONArray(result);
			m_gifts.clear();
			int length=jarray.length();
			for(int i=0;i<length;i++){
				JSONObject json = null;
				try{
					json=jarray.getJSONObject(i);
					GiftInfo info=new GiftInfo();


					info.id=json.getString("id");
					info.name=json.getString("name");						
					info.url=json.getString("url");
					info.crystal=json.getString("crystal");

					m_gifts.add(info);
				}catch(Exception e){
				}
			}
			m_adapter.notifyDataSetChanged();
			m_loadingMore=false;
		}catch (JSONException e) {
			Error_log.ipart_ErrProcess(e, result);
		}catch (ParseException e) {
			Error_log.ipart_ErrProcess(e, result);
		}catch (Exception e) {
			Error_log.ipart_ErrProcess(e, result);
		}
	}

	private void parseGiftSend(String result){
		try{

			JSONObject data=new JSONObject(result);

			// Status 1, -2 and -3 each show a toast; any other value shows the reply's sysType and
			// sysDesc through Error_log.
			switch(data.getInt("s")){
			case 1:
				Toast.makeText(m_context, "galsarex_error00001942", Toast.LENGTH_SHORT).show();

				break;
			case -2:
				Toast.makeText(m_context, "galsarex_error00001943", Toast.LENGTH_SHORT).show();

				break;
			case -3:
				Toast.makeText(m_context, "galsarex_error00000181", Toast.LENGTH_SHORT).show();
				break;
			default:
				Error_log.ipart_ErrMsg(this, data.getString("sysType"), data.getString("sysDesc"));
			}
		} catch (JSONException e) {
			Error_log.ipart_ErrProcess(e, result);
		}catch (ParseException e) {
			Error_log.ipart_ErrProcess(e, result);
		}catch (Exception e) {
			Error_log.ipart_ErrProcess(e, result);
		}

	}

	//////////////////////////////////////////////////////
	//	 Handler
	/////////////////////////////////////////////////////
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1://禮物清單
				parseGiftBoxes(msg.getData().getString("result"));
				break;
			case 71://送出禮物
				parseGiftSend(msg.getData().getString("result"));
				break;
			case 987://圖片載入完成
				((ImageBox)msg.obj).setBitmapToViewAndDestory();
				break;
			case 31://點數檢查
				try {
					if(m_progress!=null)
						m_progress.dismiss();
					CommonFunction.OpenRelationCheck(self,msg.getData().getString("result"),
							msg.getData(), "Gift");
				} 
				catch (ParseException e) {	Error_log.ipart_ErrProcess(e,msg.getData().getString("result"));} 
				catch (Exception e) {Error_log.ipart_ErrProcess(e,msg.getData().getString("result"));}
			
				break;
			}
			// Runs after every message, image loads included, so later messages find no dialog to
			// dismiss.
			if(m_progress!=null){
				m_progress.dismiss();
				m_progress=null;
			}
			inProcessing=false;
		}
	};
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case 117:
			switch(resultCode){
			case 5551://確認送出
				// Id and uno come from the returned intent, and the reply arrives as what 71; a
				// null intent throws here, and the exception is swallowed so nothing is sent.
				try{
					new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/gbox/app_gift_send.php?",handler,
							71).set_paraData("id",data.getStringExtra("id")).set_paraData("uno", data.getStringExtra("uno")).set_paraData("AGW", "G").setGet().start();				
				}catch(Exception e){

				}

				break;
			case 5554://去儲值
				// Closes this screen with result 889 so its caller learns the top-up choice was
				// made.
				setResult(889);
				finish();				
				break;
			default:
			}
			break;
		default:
		}
	}

	/**
	 * Holds one gift; all four fields keep the string values read from the JSON.
	 */
	public class GiftInfo{
		public String id;
		public String name;
		public String url;
		public String crystal;
	}
}
