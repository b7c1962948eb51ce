/*
 * A RelativeLayout that hands all its touches to a GestureDetector and turns a horizontal fling
 * into a callback carrying its profile: rightward velocity calls RightEvent, leftward calls
 * LeftEvent. The other gesture callbacks only consume events.
 */
package com.galsarex.Interest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.galsarex.obj_class.Profile;

public class Interest_MainItem extends RelativeLayout implements GestureDetector.OnGestureListener{
	GestureDetector detector;
	public Profile profile;
	/**
	 * Implemented by the owner through setListener to react to swipes on this item.
	 */
	public interface CustomTouchEvent{
		public void LeftEvent(Profile p);
		public void RightEvent(Profile p);
	}
	CustomTouchEvent listener;
	Context context;
	public Interest_MainItem(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		detector = new GestureDetector(context,this);
	}
	public Interest_MainItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		detector = new GestureDetector(context,this);
	}
	public Interest_MainItem(Context context) {
		super(context);
		this.context = context;
		detector = new GestureDetector(context,this);
	}
	public void setListener(CustomTouchEvent listener){
		this.listener = listener;
	}
	/**
	 * Returns whatever the detector reports, which is true for a down event here.
	 */
	public boolean onTouchEvent(MotionEvent me){
		return detector.onTouchEvent(me);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on down keeps the following moves and fling of the gesture coming to this
		// view.
		return true;
	}
	@Override
	public void onShowPress(MotionEvent e) {

	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Zero horizontal velocity triggers neither call, and nothing is called while no listener
		// is set.
		if (velocityX > 0) {
			if(listener!=null)listener.RightEvent(profile);
		}
		if(velocityX < 0) {
			if(listener!=null)listener.LeftEvent(profile);
		}
		return true;
	}
	

}
