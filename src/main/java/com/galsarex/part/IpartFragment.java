package com.galsarex.part;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.ed.mvc.controller.GAController;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import galsarex.com.eddate.R;

import java.lang.reflect.Field;

public class IpartFragment extends Fragment {
	public MainActivity self;
	public Fragment self_f;
	public View html=null;
	public DisplayMetrics displayMetrics;
	public GAController ga;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.self=(MainActivity)activity;
		displayMetrics = self.getResources().getDisplayMetrics();
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.PACKAGE_NAME = getActivity().getApplication().getPackageName();
		this.self_f=this;
		ga = new GAController(self);
	}

	public void onDetach(){
		super.onDetach();

		// Clear the support library's child fragment manager after detaching
		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);

			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) { }
		  catch (IllegalAccessException e) { }
	}

	@Override
	public void onResume(){
		super.onResume();
		if(html!=null) {
			TextView unread = (TextView) html.findViewById(R.id.tv_unread);
			if (UnreadCenter.getInstance(self).getUnreadItem().USR_VST>0 && unread!=null){
				unread.setText("N"); unread.setVisibility(View.VISIBLE);
			}else if(unread!=null) unread.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		RareFunction.debug("P requestCode: "+requestCode+"  resultCode: "+resultCode,3);
		if(requestCode==117){
			if(resultCode==117) {
				this.self.setResult(117);
				this.self.finish();
			}
		}
	}

	public void SendAdword(String val, boolean repeat) {
		AdWordsConversionReporter.reportWithConversionId(self, getString(R.string.adword_id), getString(R.string.adword_token), val, repeat);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	protected void initActionBar()
	{

	}

	public boolean sendGA(String cat, String act, String lab, long data) {
		return true;
	}
}
