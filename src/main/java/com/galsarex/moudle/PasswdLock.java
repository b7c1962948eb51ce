/*
 * A four-digit PIN pad that either checks an entered PIN against the one stored in the "pwdLock"
 * preferences or guides the user through setting a new one. The "CheckMode" extra (default true)
 * and the "EditMode" extra choose the flow in onCreate. Input fills the row of pw picked by mode,
 * one digit per pos, and calls checkPW after four digits; checkPW then finishes, advances mode or
 * resets the entry, and updateTextView relabels the screen.
 */
package com.galsarex.moudle;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galsarex.function.RareFunction;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

public class PasswdLock extends Activity {
	Activity m_activity;
	public static String PWD_SAVEKEY = "pwdLock";
	public static String PWD = "pw";
	public static String PWD_ENABLE = "Enable";

	public static short RESULT_OK = (short) 0x79d0,
						RESULT_FAIL = (short) 0x8630;

	public PasswdLock() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(Activity.RESULT_CANCELED);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pwd_lock);
		m_activity = this;
		// This replaces the RESULT_CANCELED set above, so the screen ends with RESULT_FAIL unless
		// a later step sets another code.
		setResult(RESULT_FAIL);

		EditMode = getIntent().getBooleanExtra("EditMode", false);
		CheckMode = getIntent().getBooleanExtra("CheckMode", true);
		// With the lock disabled or no PIN stored there is nothing to check, so the screen reports
		// RESULT_OK and finishes; finish() does not return, so the setup below still runs.
		if (CheckMode) {
			if (!m_activity.getSharedPreferences(PWD_SAVEKEY, 0).getBoolean(
					PWD_ENABLE, false)) {
				setResult(RESULT_OK);
				finish();
			}
			if (!"".equals(m_activity.getSharedPreferences(PWD_SAVEKEY, 0)
					.getString(PWD, ""))) {
			} else {

				setResult(RESULT_OK);
				finish();

			}
		}

		// Check and edit flows start at step 0 (enter the current PIN), while a plain set flow
		// starts at step 1 (enter the new PIN); orimode keeps that starting step so a failed
		// confirmation can restart from it.
		mode = orimode = (CheckMode || EditMode) ? oldPW : newPW;

		findViewById(R.id.b1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Input(1);

					}
				});
		findViewById(R.id.b2).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Input(2);

					}
				});
		findViewById(R.id.b3).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Input(3);

					}
				});
		findViewById(R.id.b4).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Input(4);

					}
				});
		findViewById(R.id.b5).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Input(5);

					}
				});
		findViewById(R.id.b6).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Input(6);

					}
				});
		findViewById(R.id.b7).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Input(7);

					}
				});
		findViewById(R.id.b8).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Input(8);

					}
				});
		findViewById(R.id.b9).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Input(9);

					}
				});
		findViewById(R.id.b0).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Input(0);

					}
				});
		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);

		findViewById(R.id.b_reset).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only in check mode does leaving report 117; otherwise the result set
						// earlier stays.
						if (CheckMode) {
							setResult(117);
						}
						finish();
					}
				});

		findViewById(R.id.b_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						back();
					}
				});

		IV_Arrp = new int[] { R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4 };

		updateTextView();
	}

	public void onBackPressed() {
		if (CheckMode) {
			setResult(117);
		}
		finish();
	}

	/**
	 * Rows are indexed by step (0 current PIN, 1 new PIN, 2 confirmation) and columns by digit
	 * position; reset writes -1 into a row's cells.
	 */
	int[][] pw = new int[3][4];
	byte pos = 0;
	TextView tv1;
	TextView tv2;
	int[] IV_Arrp;
	byte orimode = 1, mode = 1;

	byte oldPW = 0, newPW = 1, confirmPW = 2;

	boolean EditMode = false;
	boolean CheckMode = false;
	byte ErrorCount = 0;

	/**
	 * A message whose what is 778 runs checkPW on this handler's thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 778) {
				checkPW();
			}
		}
	};

	void updateTextView() {
		if (CheckMode) {
			tv1.setText(R.string.ezdating_string00000028);
			tv2.setText(R.string.ezdating_string00000028);

		} else {
			switch (mode) {

			case 0:
				tv1.setText(R.string.ezdating_string00000028);
				tv2.setText(R.string.ezdating_string00000279);
				break;
			case 1:

				tv1.setText(R.string.ezdating_string00000063);
				tv2.setText(R.string.ezdating_string00000062);

				break;
			case 2:
				tv1.setText(R.string.ezdating_string00000276);
				tv2.setText(R.string.ezdating_string00000277);

				break;

			}
		}
	}

	void back() {
		// Example: after two digits pos is 2, so this clears cell 2, drops pos to 1 and turns off
		// the second indicator; the next Input overwrites cell 1.
		if (pos > 0) {
			pw[mode][pos] = -1;
			pos--;
			findViewById(IV_Arrp[pos]).setBackgroundResource(
					R.drawable.settinglock_off);
		}
	}

	void Input(int num) {
		
RareFunction.debug("pos:" + pos + "/" + IV_Arrp.length,4);

		// Each digit lights indicator pos and fills cell pos of the current step's row; the fourth
		// digit, bringing pos to 4, triggers checkPW after a 100 ms pause.
		if (pos < 4) {

			findViewById(IV_Arrp[Math.min(pos, IV_Arrp.length)])
					.setBackgroundResource(R.drawable.settinglock_on);
			pw[mode][pos] = num;
			pos++;
			if (pos == 4) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
				checkPW();

			}
		}

		else {
			
			findViewById(IV_Arrp[Math.min(pos, IV_Arrp.length)])
					.setBackgroundResource(R.drawable.settinglock_on);
			checkPW();
		}
	}

	void reset() {
		pos = 0;
		// Only the row of the current mode is cleared, and checkPW usually advances mode first, so
		// the row just entered survives; this is what lets step 2 compare the new PIN with its
		// confirmation.
		for (byte i = 0; i < IV_Arrp.length; i++) {
			pw[mode][i] = -1;
			findViewById(IV_Arrp[i]).setBackgroundResource(
					R.drawable.settinglock_off);
		}
		updateTextView();
	}

	void checkPW() {
		if (CheckMode) {

			if (m_activity.getSharedPreferences(PWD_SAVEKEY, 0).contains(PWD)) {
				StringBuffer sb = new StringBuffer();
				// The four digits are joined as decimal text, e.g. 1,2,3,4 gives "1234", the same
				// form that step 2 stores.
				for (byte i = 0; i < 4; i++) {
					sb.append(pw[oldPW][i]);
				}

				if (m_activity.getSharedPreferences(PWD_SAVEKEY, 0)
						.getString(PWD, "").equals(sb.toString())) {
					MainActivity.ShowPassLock= false;
					setResult(RESULT_OK);
					finish();
				} else {
					mode = oldPW;
					RareFunction.ToastMsg(m_activity, m_activity.getString(R.string.ezdating_string00000286));
					reset();
				}
			}

		} else {
			switch (mode) {
			case 0:
				// 檢查舊密碼是否正確
				if (m_activity.getSharedPreferences(PWD_SAVEKEY, 0).contains(
						PWD)) {
					StringBuffer sb = new StringBuffer();
					for (byte i = 0; i < 4; i++) {
						sb.append(pw[oldPW][i]);
					}

					if (m_activity.getSharedPreferences(PWD_SAVEKEY, 0)
							.getString(PWD, "").equals(sb.toString())) {
						// A correct current PIN moves on to step 1 and a wrong one stays at step
						// 0; either way reset then clears the row of the resulting step.
						mode++;

					} else {
						RareFunction.ToastMsg(m_activity, m_activity.getString(R.string.ezdating_string00000286));

					}
					reset();
				} else {

					RareFunction.ToastMsg(m_activity, m_activity.getString(R.string.ezdating_string00000286));
					reset();

				}
				break;

			case 1:
				mode++;
				reset();
				break;
			case 2:
				boolean equal = true;
				// 驗證兩次輸入新密碼是否正確

				for (byte i = 0; i < 4; i++) {
					if (pw[newPW][i] != pw[confirmPW][i]) {
						equal = false;
						break;
					}

				}
				// Matching rows save the PIN as its four-digit string, and commit writes it
				// synchronously before the screen finishes.
				if (equal) {
					m_activity
							.getSharedPreferences(PWD_SAVEKEY, 0)
							.edit()
							.putString(
									PWD,
									String.valueOf(pw[newPW][0])
											+ String.valueOf(pw[newPW][1])
											+ String.valueOf(pw[newPW][2])
											+ String.valueOf(pw[newPW][3]))
							.commit();
					MainActivity.ShowPassLock= false;
					finish();
				} else {
					RareFunction.ToastMsg(m_activity, m_activity.getString(R.string.ezdating_string00000286));
					// An edit flow goes back to entering the new PIN, because the current PIN was
					// already verified, while a set flow restarts at its starting step.
					if (EditMode) {
						mode = newPW;
					} else {
						mode = orimode;
					}
					reset();
				}
				break;
			}
		}

	}

}
