/*
 * Shows a menu screen where the user picks who can see a message (everyone, friends or only self)
 * and whether messages are allowed, all kept together in the byte bit mask OptionVal. onCreate
 * seeds the mask from the caller's extras and draws a check mark for each set bit. The first three
 * buttons each pick one audience bit while keeping the messages choice, and the fourth flips only
 * the messages bit. Tapping the root view or pressing back closes the screen, and the mask is
 * handed back as the activity result code only when it differs from the starting value.
 */
package com.galsarex.murmur;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.galsarex.function.RareFunction;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

public class MurMurPrivateSetting extends IpartActivity {
	// Bit flags: 1 = all, 2 = friends, 4 = self only, 8 = messages allowed

	private byte OptionVal;
	private byte nowType;

	/**
	 * The mask on entry; closing compares against it, so switching away and back again counts as
	 * no change and sets no result.
	 */
	private byte startOption;

	/**
	 * The buttons always produce exactly one audience bit, optionally ORed with CanMsg, e.g.
	 * friends with messages is 2|8 = 10.
	 */
	private byte PublishAll = 1;
	private byte PublishFriend = 2;
	private byte PublishSelf = 4;
	private byte CanMsg = 8;
	/**
	 * Keeps the messages choice separately so that picking a new audience can re-apply it.
	 */
	private boolean CanMsgONOFF = true;
	Bundle data = null;
	int pos = 0;

	private boolean isChange = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflated = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflated.inflate(R.layout.share_me_private_menu, null);
		setContentView(view);

		Bundle bundle = getIntent().getExtras();

		if (bundle.containsKey("index"))
			pos = bundle.getInt("index");
		// Without an optionVal extra the mask starts as everyone plus messages, 1|8 = 9.
		if (bundle.containsKey("optionVal"))
			OptionVal = bundle.getByte("optionVal");
		else
			OptionVal = (byte) (PublishAll | CanMsg);
		startOption = OptionVal;
		RareFunction.debug("AiOut", "mur setting = " + OptionVal, 2);
		// Derived from the incoming mask, e.g. 2 (friends, no messages) starts with the toggle
		// off.
		CanMsgONOFF = ((OptionVal & CanMsg) == CanMsg);
		// Tapping the root view closes the screen the same way onBackPressed does.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RareFunction.debug("OptionVal = " + OptionVal);
				if (startOption != OptionVal) {
					// The mask itself is the result code, e.g. 10 for friends with messages,
					// returned with the intent this activity was started with.
					setResult(OptionVal, getIntent());
					RareFunction.ToastMsg(self, self
							.getString(R.string.ezdating_string00000250));
				}
				finish();
				overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
			}
		});

		Button btn1 = (Button) findViewById(R.id.btn1);
		Button btn2 = (Button) findViewById(R.id.btn2);
		Button btn3 = (Button) findViewById(R.id.btn3);
		Button btn4 = (Button) findViewById(R.id.btn4);
		final ImageView iv1 = (ImageView) findViewById(R.id.iv1);
		final ImageView iv2 = (ImageView) findViewById(R.id.iv2);
		final ImageView iv3 = (ImageView) findViewById(R.id.iv3);
		final ImageView iv4 = (ImageView) findViewById(R.id.iv4);
		// Each check mark is visible exactly when its bit is set in the mask.
		iv1.setVisibility((OptionVal & PublishAll) > 0 ? View.VISIBLE
				: View.INVISIBLE);
		iv2.setVisibility((OptionVal & PublishFriend) > 0 ? View.VISIBLE
				: View.INVISIBLE);
		iv3.setVisibility((OptionVal & PublishSelf) > 0 ? View.VISIBLE
				: View.INVISIBLE);
		iv4.setVisibility((OptionVal & CanMsg) > 0 ? View.VISIBLE
				: View.INVISIBLE);
		btn1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(android.view.View v) {
				// Choosing an audience replaces the whole mask, clearing any other audience bit,
				// and adds CanMsg back only when the toggle is on.
				OptionVal = (CanMsgONOFF) ? (byte) (PublishAll | CanMsg)
						: PublishAll;
				iv1.setVisibility((OptionVal & PublishAll) > 0 ? View.VISIBLE
						: View.INVISIBLE);
				iv2.setVisibility((OptionVal & PublishFriend) > 0 ? View.VISIBLE
						: View.INVISIBLE);
				iv3.setVisibility((OptionVal & PublishSelf) > 0 ? View.VISIBLE
						: View.INVISIBLE);
				iv4.setVisibility((OptionVal & CanMsg) > 0 ? View.VISIBLE
						: View.INVISIBLE);
			};
		});
		btn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(android.view.View v) {
				OptionVal = (CanMsgONOFF) ? (byte) (PublishFriend | CanMsg)
						: PublishFriend;
				iv1.setVisibility((OptionVal & PublishAll) > 0 ? View.VISIBLE
						: View.INVISIBLE);
				iv2.setVisibility((OptionVal & PublishFriend) > 0 ? View.VISIBLE
						: View.INVISIBLE);
				iv3.setVisibility((OptionVal & PublishSelf) > 0 ? View.VISIBLE
						: View.INVISIBLE);
				iv4.setVisibility((OptionVal & CanMsg) > 0 ? View.VISIBLE
						: View.INVISIBLE);
			};
		});
		btn3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(android.view.View v) {
				OptionVal = (CanMsgONOFF) ? (byte) (PublishSelf | CanMsg)
						: PublishSelf;
				iv1.setVisibility((OptionVal & PublishAll) > 0 ? View.VISIBLE
						: View.INVISIBLE);
				iv2.setVisibility((OptionVal & PublishFriend) > 0 ? View.VISIBLE
						: View.INVISIBLE);
				iv3.setVisibility((OptionVal & PublishSelf) > 0 ? View.VISIBLE
						: View.INVISIBLE);
				iv4.setVisibility((OptionVal & CanMsg) > 0 ? View.VISIBLE
						: View.INVISIBLE);
			};
		});
		btn4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(android.view.View v) {
				// Only the messages flag flips; the audience bit already in the mask is kept.
				CanMsgONOFF = !CanMsgONOFF;
				// Each branch rebuilds the mask from its own audience bit, e.g. 10 with the toggle
				// turned off becomes 2. After one branch runs only that audience bit remains, so
				// the later checks fail; with no audience bit set, the mask stays unchanged while
				// the check mark still flips.
				if ((OptionVal & PublishAll) > 0)
					OptionVal = (CanMsgONOFF) ? (byte) (PublishAll | CanMsg)
							: PublishAll;
				if ((OptionVal & PublishFriend) > 0)
					OptionVal = (CanMsgONOFF) ? (byte) (PublishFriend | CanMsg)
							: PublishFriend;
				if ((OptionVal & PublishSelf) > 0)
					OptionVal = (CanMsgONOFF) ? (byte) (PublishSelf | CanMsg)
							: PublishSelf;

				// Only the messages indicator is redrawn, since the audience has not changed.
				ImageView iv4 = (ImageView) findViewById(R.id.iv4);
				iv4.setVisibility(CanMsgONOFF ? View.VISIBLE : View.INVISIBLE);
			};
		});

	}

	@Override
	public void onBackPressed() {
		RareFunction.debug("OptionVal = " + OptionVal);
		// Same close path as the root-view tap.
		if (startOption != OptionVal) {
			setResult(OptionVal, getIntent());
			RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000250));
		}
		finish();
		overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
	}
}
