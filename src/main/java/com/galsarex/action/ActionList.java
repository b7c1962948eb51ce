/*
 * Fragment listing promotions fetched from "/promotion/list.php". Its handler parses the reply
 * into ActionItem objects, which lsAdapter shows with their banner, title and remark. The handler
 * also gets message 987 when a banner image finishes loading, which sets the bitmap and refreshes
 * the list. Tapping a row acts on the item's WindowType: 0 and 1 open the page in an in-app window
 * with or without a title bar, and 2 opens it outside the app with session cookies added to the
 * query.
 */
package com.galsarex.action;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.part.IpartFragment;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionList extends IpartFragment {
	View html;
	
	public static ActionList newInstance() {
		ActionList f = new ActionList();
	    return f;
	}
	lsAdapter adapter;
	ArrayList<ActionItem> actionItems=new ArrayList<ActionItem>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		html = inflater.inflate(R.layout.action_list, null);
		
		self.CloseTag();
		
		html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				self.ClosedisplayFragmentForce();
			}
		});
		ListView lv=(ListView) html.findViewById(R.id.lv_games);
		adapter=new lsAdapter();
		lv.setAdapter(adapter);
		
		// Cleared before loading so a recreated view does not append a second copy of the list.
		actionItems.clear();
		load();
		return html;
	}
	void load(){
		// The loading mask stays up until the list reply arrives and the handler hides it.
		html.findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
		new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/promotion/list.php?", handler, 1).setGet().start();
	
	}
	
	
	
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				try {
					html.findViewById(R.id.loading_mask).setVisibility(View.GONE);
					JSONObject jobj = new JSONObject(msg.getData().getString("result"));
			    	// Items are read only when "s" is 1; any other value leaves the list empty and
			    	// shows the no-data view.
			    	if(jobj.getInt("s")==1){
			    		JSONArray jsons = jobj.getJSONArray("list");
			    		for(int i = 0 ; i < jsons.length() ; i++){
			    			// Each item has its own try, so an entry missing a required field is
			    			// logged and skipped while the rest still load.
			    			try {
			    				JSONObject reItem = jsons.getJSONObject(i);
			    				ActionItem actionItem = new ActionItem();
			    				actionItem.banner = reItem.getString("banner");
			    				actionItem.title = reItem.getString("title");
			    				actionItem.remark = reItem.getString("remark");
			    				actionItem.nxtUri = reItem.getString("nxtUri");
			    				// WindowType is optional and defaults to 0; the int is narrowed to
			    				// a byte, so only values within byte range keep their meaning.
			    				if(!reItem.isNull("WindowType")){
			    					actionItem.WindowType=(byte) reItem.getInt("WindowType");
			    				}
			    				actionItems.add(actionItem); 
			    			}catch (Exception e) {Error_log.ipart_ErrProcess(e,msg);}
			    		}
			    		adapter.notifyDataSetChanged();
			    	}
			    	
			    	// Runs after the parse whatever "s" was, so the no-data view tracks the final
			    	// list size.
			    	if(actionItems.size()==0){
			    		html.findViewById(R.id.nodata).setVisibility(View.VISIBLE);
			    	}else{
			    		html.findViewById(R.id.nodata).setVisibility(View.GONE);
			    	}
				} catch (JSONException e) {Error_log.ipart_ErrProcess(e,msg);}
				catch (NumberFormatException e) {Error_log.ipart_ErrProcess(e,msg);}
				catch(Exception e){Error_log.ipart_ErrProcess(e, msg);}
				break;
			// 987 arrives from the image loader once a banner bitmap is ready; the adapter refresh
			// redraws rows that show it.
			case 987:
				((ImageBox)msg.obj).setBitmapToViewAndDestory();
				if(adapter!=null)adapter.notifyDataSetChanged();
				break;
			}
			
		}
	};
	
	class ActionItem{
		String banner,title,remark,nxtUri;
		byte WindowType = 0;
	}
	class lsAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return actionItems.size();
		}
		@Override
		public Object getItem(int position) {
			return actionItems.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep the Holder set in makeView, so lookups by view id happen only
			// once per row view.
			if(convertView==null){
				convertView=makeView();
			}
			Holder holder=(Holder)convertView.getTag();
			try {
				final ActionItem actionItem=actionItems.get(position);
				if(actionItem!=null){
					// Keyed by the banner URL; the loaded image comes back to this fragment's
					// handler as message 987.
					IpartImageCenter.LoadBmp(handler, holder.tv_gamebanner, actionItem.banner,"ActionList");
					IpartImageCenter.Continue();
					holder.time.setText(actionItem.remark);
					holder.name.setText(actionItem.title);
					// The listener is replaced on every bind so a recycled row opens the item it
					// currently shows.
					convertView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// WindowType values other than 0, 1 or 2 have no case, so tapping such
							// a row does nothing.
							switch(actionItem.WindowType){
								case 0:
									Error_log.SaveTrack("活動:"+actionItem.title);
									sendGA("點擊事件", "子畫面", "活動:"+actionItem.title, 0);
									self.ActionNewWindowClick(actionItem.nxtUri,actionItem.title,true);
									break;
								case 1:
									Error_log.SaveTrack("活動:" + actionItem.title);
									sendGA("點擊事件", "子畫面", "活動:" + actionItem.title, 0);
									self.ActionNewWindowClick(actionItem.nxtUri, actionItem.title, false);
									break;
								case 2:
									try {
										// Builds "SID=...&REF=...&PHPSESSID=...&"; REF and
										// PHPSESSID are URL-decoded first, and the string keeps a
										// trailing "&".
										StringBuffer cookies=new StringBuffer();
										cookies.append("SID="+RareFunction.getCookie("SID")+"&");
										cookies.append("REF="+URLDecoder.decode(RareFunction.getCookie("REF"),"UTF-8")+"&");
										cookies.append("PHPSESSID="+URLDecoder.decode(RareFunction.getCookie("PHPSESSID"),"UTF-8")+"&");
										Intent intent = null;
										if(actionItem.nxtUri.indexOf("?")>-1){
											intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionItem.nxtUri+"&"+cookies.toString()));
										}else{
											intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionItem.nxtUri+"?"+cookies.toString()));
										}
										self.startActivityForResult(intent, 117);
									} catch (UnsupportedEncodingException e1) {Error_log.ipart_ErrProcess(e1);}
									
							}
						}
					});
				}
			} catch (Exception e) {Error_log.ipart_ErrProcess(e);}
			return convertView;
		}
		
		class Holder{
			ImageView tv_gamebanner;
			TextView time,name;
		}
		View makeView(){
			Holder holder=new Holder();
			View convertView=self.getLayoutInflater().inflate(R.layout.action_list_item, null);
			holder.tv_gamebanner=(ImageView)convertView.findViewById(R.id.tv_gamebanner);
			// This id comes from the lib.image R class, not the app's own R.
			holder.time=(TextView)convertView.findViewById(lib.image.R.id.time);
			holder.name=(TextView)convertView.findViewById(R.id.name);		
			convertView.setTag(holder);
			return convertView;
		}
	}
}
