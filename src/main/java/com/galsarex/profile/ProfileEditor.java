/*
 * A profile-editing fragment that shows one section of the profile form, or every section, picked
 * by a mode string, fills it from a ProfileInfoV2 and posts the edits to the server. It must be
 * built through newInstance, which sets the mode, the profile and the height and weight lookup
 * arrays that onCreateView's pickers read. Picker listeners put server values into the shared
 * m_params map and show readable text on their buttons. The send listener posts either the typed
 * text fields or m_params, depending on the mode. Every network reply comes back through one
 * Handler keyed by message code: the zone list opens a region picker whose result onActivityResult
 * writes into m_params, and a save reply with s equal to 1 closes the fragment.
 */
package com.galsarex.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.LogFile;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.IpartDictionary;
import com.galsarex.obj_gson.ProfileInfoV2;
import com.galsarex.part.IpartFragment;
import com.galsarex.record.Error_log;
import com.galsarex.record.ZoneDialogV2;
import com.ed.mvc.activity.EDBillActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialogs, resources, intents and closing all go through the inherited self. View and dialog
 * callbacks run on the main thread and share the fields below without locking.
 */
public class ProfileEditor extends IpartFragment{

    /**
     * Mode keys passed to newInstance. onCreateView compares against them to choose which sections
     * to show and wire, and send compares against them to choose what to post. Any other string
     * makes onCreateView toast and close the fragment.
     */
    public static final String MODE_NICKNAME= "nickname";
    public static final String MODE_BRIEF = "brief";
    public static final String MODE_SIGN = "sign";
    public static final String MODE_OTHERDATA ="other";
    public static final String MODE_ALL = "all";

    /**
     * Request codes are offsets from 256: height 257, weight 258, zone 259, photo 260, album 261.
     * onActivityResult matches on the height, weight and zone codes.
     */
    private final int REQUEST_BASE_CODE = 256;
    private final int REQUEST_HEIGHT = REQUEST_BASE_CODE +1;
    private final int REQUEST_WEIGHT = REQUEST_BASE_CODE +2;
    private final int REQUEST_ZONE = REQUEST_BASE_CODE +3;
    private final int REQUEST_PHOTO = REQUEST_BASE_CODE +4;
    private final int REQUEST_ALBUM = REQUEST_BASE_CODE +5;

    /**
     * The profile being edited. It prefills the fields, supplies extras for the region picker, and
     * in brief mode supplies the nickname that is posted again.
     */
    ProfileInfoV2 m_info;
    View html;
    /**
     * Created on first use by send, then dismissed and set back to null by the handler after any
     * reply, so each save builds a fresh dialog.
     */
    private ProgressDialog m_progress = null;
    String mode=MODE_NICKNAME;
    /**
     * True while the out-of-range birth date alert is showing, so repeated date picks do not stack
     * copies of it; its OK button clears the flag.
     */
    boolean DateShow = false;
    /**
     * Changed fields, keyed by server parameter name and filled by the pickers and by
     * onActivityResult. A key exists only once the user has changed that field, so untouched
     * fields are not posted. Send posts this map in other-data and all modes.
     */
    private HashMap<String, String> m_params = new HashMap<String, String>();

    /**
     * Builds the editor and its lookup tables. IpartDictionary.init(3) runs before TextDB is read.
     * Each TextDB entry is a comma-separated list split into an array. height pairs with
     * trans_height, and weight with trans_weight, by index: the first array holds the label shown,
     * the second the value posted.
     */
    public static IpartFragment newInstance(String mode, ProfileInfoV2 userInfo) {
    	ProfileEditor editor = new ProfileEditor();
        editor.mode=mode;
        IpartDictionary.init(3);
        editor.height=IpartDictionary.TextDB.get("height").split(",");
        editor.trans_height=IpartDictionary.TextDB.get("trans_height").split(",");
        editor.weight=IpartDictionary.TextDB.get("weight").split(",");
        editor.trans_weight=IpartDictionary.TextDB.get("trans_weight").split(",");
        editor.m_info = userInfo;
        return editor;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root view takes no layout params from the container.
        // The view is kept in html because the listeners, onActivityCreated and onActivityResult
        // all look views up through it.
        html = inflater.inflate(R.layout.profile_editor, null);
        // Done posts through send; home closes the fragment without posting.
        html.findViewById(R.id.btn_done).setOnClickListener(send);
        html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				self.ClosedisplayALLFragment();
				
			}
		});
		// Two rows are hidden when is_marriage is 0 and shown for any other value, in every mode.
		if (m_info.is_marriage == 0) {
			html.findViewById(R.id.relativeLayout8).setVisibility(View.GONE);
			html.findViewById(R.id.relativeLayout9).setVisibility(View.GONE);
		} else {
			html.findViewById(R.id.relativeLayout8).setVisibility(View.VISIBLE);
			html.findViewById(R.id.relativeLayout9).setVisibility(View.VISIBLE);
		}
		// Each single-field mode shows one section, hides the other three and prefills that
		// section's field from m_info.
		if (MODE_NICKNAME.equals(mode)) {
			html.findViewById(R.id.div_sign).setVisibility(View.GONE);
			html.findViewById(R.id.div_nickname).setVisibility(View.VISIBLE);
			html.findViewById(R.id.div_otherdata).setVisibility(View.GONE);
			html.findViewById(R.id.div_brief).setVisibility(View.GONE);
			((EditText) html.findViewById(R.id.edt_nickname)).setText(m_info.nickname);

		} else if (MODE_SIGN .equals(mode)) {
			html.findViewById(R.id.div_sign).setVisibility(View.VISIBLE);
			html.findViewById(R.id.div_nickname).setVisibility(View.GONE);
			html.findViewById(R.id.div_otherdata).setVisibility(View.GONE);
			html.findViewById(R.id.div_brief).setVisibility(View.GONE);
			((EditText) html.findViewById(R.id.edt_sign)).setText(m_info.signature);

		} else if (MODE_OTHERDATA .equals(mode)) {
			html.findViewById(R.id.div_sign).setVisibility(View.GONE);
			html.findViewById(R.id.div_nickname).setVisibility(View.GONE);
			html.findViewById(R.id.div_otherdata).setVisibility(View.VISIBLE);
			html.findViewById(R.id.div_brief).setVisibility(View.GONE);
			// In other-data mode each field gets a picker. Picking shows the readable choice on
			// the button and stores the server value in m_params, and send posts that map.
			final TextView btn_birthday = (TextView) html.findViewById(R.id.btn_birthday);
			btn_birthday.setText(m_info.birth);
			btn_birthday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar now = Calendar.getInstance();
                    try {
                        // birth is split on dashes as year, month, day. The month is lowered by
                        // one because DatePickerDialog counts months from 0: 1990-05-20 opens the
                        // picker at 1990, 4, 20.
                        if (m_info.birth != null) {
                            String[] date = m_info.birth.split("-");
                            new DatePickerDialog(self, dateSetListener,
                                    Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2])).show();
                        } else {
                            // With no stored birth date, the picker opens on today's day and month
                            // eighteen years back.
                            new DatePickerDialog(self, dateSetListener,
                                    now.get(Calendar.YEAR) - 18, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
                        }
                    } catch (Exception e) {
                        // A birth string with fewer than three dash parts, or with a part that is
                        // not a number, throws above, and the picker falls back to the
                        // eighteen-years-back default.
                        e.printStackTrace();
                        new DatePickerDialog(self, dateSetListener,
                                now.get(Calendar.YEAR) - 18, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
                    }
                }
            });
			final TextView btn_blood = (TextView) html.findViewById(R.id.btn_blood);
			btn_blood.setText(m_info.blood);
			btn_blood.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final TextView button = (TextView) v;
					// Blood type posts the chosen label text itself rather than an index or code.
					final CharSequence[] items = self.getResources().getStringArray(R.array.blood);
					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							m_params.put("blood", (String) items[item]);
							button.setText(items[item]);
						}
					});
					builder.show();
				}
			});
			final TextView btn_height = (TextView) html.findViewById(R.id.btn_height);
			TextView btn_weight = (TextView) html.findViewById(R.id.btn_weight);
			btn_height.setText(m_info.height);
			btn_weight.setText(m_info.weight);
			btn_height.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setTitle("galsarex_error00000126");
					// The label at index which is shown and the trans_height entry at the same
					// index is posted, so both arrays must stay the same length and order.
					builder.setItems(height, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							TextView btn_height = (TextView) html.findViewById(R.id.btn_height);
							m_params.put("height", trans_height[which]);
							btn_height.setText(height[which]);
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});
			btn_weight.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setTitle("galsarex_error00000126");
					builder.setItems(weight, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Same pairing as height: the weight label is shown and the
							// trans_weight value at the same index is posted.
							TextView btn_weight = (TextView) html.findViewById(R.id.btn_weight);
							m_params.put("weight", trans_weight[which]);
							btn_weight.setText(weight[which]);
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});
			final TextView btn_relation = (TextView) html.findViewById(R.id.btn_relation);
			// Prefills the button with wish_c joined by commas, then removes the trailing comma:
			// ["A","B"] becomes "A,B," and then "A,B". A null or empty wish_c leaves the text
			// empty.
			StringBuffer wish = new StringBuffer();
			if (m_info.wish_c != null) {
				for (String s : m_info.wish_c) {
					wish.append(s + ",");
				}
			}
			if (wish.length() > 0) {
				wish.delete(wish.length() - 1, wish.length());
			}
			btn_relation.setText(wish.toString());
			btn_relation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final TextView button = (TextView) v;
					final CharSequence[] items = self.getResources().getStringArray(R.array.wish);
					// Every box starts unticked, whatever wishes are saved, so confirming replaces
					// the stored value with only what is ticked in this dialog.
					final boolean[] checks = new boolean[items.length];

					for (int i = 0; i < checks.length; i++)
						checks[i] = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setMultiChoiceItems(items, checks, new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							// count is the number of boxes already ticked before this click. The
							// change is kept while that count is at most 3. Otherwise the box is
							// forced unticked in both the array and the list view, and a message
							// is shown.
							int count = 0;
							for (boolean check : checks) {
								if (check)
									count++;
							}
							if (count <= 3) {
								checks[which] = isChecked;
							} else {
								checks[which] = false;
								((AlertDialog) dialog).getListView().setItemChecked(which, false);
								RareFunction.showMessageDialog(self, null, self.getString(R.string.ezdating_string00000011));
							}

						}
					});
					builder.setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							// The ticked indexes are summed as powers of two into a bitmask, and
							// their labels are joined with slashes. Ticking items 0 and 2 gives 1
							// + 4 = 5 and "first/third".
							double cate = 0;
							String result = "";
							for (int i = 0; i < checks.length; i++) {
								if (checks[i]) {
									cate += Math.pow(2, i);
									result += "/" + items[i];
								}
							}
							// This drops the leading slash. With nothing ticked the text stays
							// empty and wish is posted as "0".
							if (result.length() > 0) {
								result = result.substring(1);
							}
							m_params.put("wish", String.valueOf((int) cate));
							button.setText(result);
							dialog.dismiss();
						}
					});
					// Cancel dismisses without touching m_params or the button text.
					builder.setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							// cancel
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});
			final TextView btn_body = (TextView) html.findViewById(R.id.btn_body);
			btn_body.setText(m_info.figure_c);
			btn_body.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final TextView button = (TextView) v;

					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setItems(R.array.body, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Body type is single choice, posted as 2 to the power of the index:
							// the first item gives 1 and the fourth gives 8.
							final CharSequence[] items = self.getResources().getStringArray(R.array.body);
							double cate = Math.pow(2, which);
							m_params.put("figure", String.valueOf((int) cate));
							button.setText(items[which]);
						}
					});
					builder.show();
				}
			});
			TextView btn_address = (TextView) html.findViewById(R.id.btn_address);
			btn_address.setText(m_info.city_c+m_info.zone_c);
			btn_address.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The address button fetches the location list with a GET. Reply code 4454
                    // opens the region picker, and -4454 logs the failure.
                    HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/location/index.php?", handler, 4454, -4454);
                    loader.set_paraData("type", "big3");
                    loader.setGet().start();
                }
            });

			final TextView btn_lovestatus = (TextView) html.findViewById(R.id.btn_lovestatus);
			TextView btn_race = (TextView) html.findViewById(R.id.btn_race);
			LogFile.d("dev", "RACE = " + m_info.race_c);
			btn_race.setText(m_info.race_c);
			btn_race.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TextView button = (TextView) v;
                    // items and race_val are fields rather than locals so the nested listener can
                    // read them. Both are reloaded on every click. The label is shown and race_val
                    // at the same index is posted, so the two resource arrays must line up.
                    items = self.getResources().getStringArray(R.array.race);
                    race_val = self.getResources().getIntArray(R.array.race_val);
                    AlertDialog.Builder builder = new AlertDialog.Builder(self);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            button.setText(items[which]);
                            m_params.put("race", String.valueOf(race_val[which]));
                            dialog.dismiss();
                        }
                    });
                    builder.show();

                }
            });
			LogFile.d("dev", "marriage_c = " + m_info.marriage_c);
			btn_lovestatus.setText(m_info.marriage_c);
			btn_lovestatus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final TextView button = (TextView) v;
					final CharSequence[] items = self.getResources().getStringArray(R.array.loves);

					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Marriage status is posted as 2 to the power of the index: the third
							// item gives 4.
							double cate = Math.pow(2, which);
							m_params.put("marriage", String.valueOf((int) cate));
							button.setText(items[which]);
						}
					});
					builder.show();
				}
			});
		} else if (MODE_BRIEF .equals(mode)) {
			// Brief mode shows only the self-introduction box, prefilled from m_info.
			html.findViewById(R.id.div_sign).setVisibility(View.GONE);
			html.findViewById(R.id.div_nickname).setVisibility(View.GONE);
			html.findViewById(R.id.div_otherdata).setVisibility(View.GONE);
			html.findViewById(R.id.div_brief).setVisibility(View.VISIBLE);
			((EditText) html.findViewById(R.id.edt_brief)).setText(m_info.brief);
		} else if(MODE_ALL .equals(mode)){
			
			// All mode changes no section visibility, so the sections keep whatever the layout
			// sets. It fills the three text boxes, then wires the same pickers as other-data mode
			// into the same m_params. An edit to either branch's pickers needs mirroring in the
			// other.
			if(m_info.nickname.length()>0)
				((EditText) html.findViewById(R.id.edt_nickname)).setText(m_info.nickname);
			else
				((EditText) html.findViewById(R.id.edt_nickname)).setText("");

			if(m_info.brief.length()>0)
				((EditText) html.findViewById(R.id.edt_brief)).setText(m_info.brief);
			else
				((EditText) html.findViewById(R.id.edt_brief)).setText("");

			if(m_info.signature.length()>0)
				((EditText) html.findViewById(R.id.edt_sign)).setText(m_info.signature);
			else
				((EditText) html.findViewById(R.id.edt_sign)).setText("");

			final TextView btn_birthday = (TextView) html.findViewById(R.id.btn_birthday);
			btn_birthday.setText(m_info.birth);
			btn_birthday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar now = Calendar.getInstance();
                    try {
                        if (m_info.birth != null) {
                            String[] date = m_info.birth.split("-");
                            new DatePickerDialog(self, dateSetListener,
                                    Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2])).show();
                        } else {
                            new DatePickerDialog(self, dateSetListener,
                                    now.get(Calendar.YEAR) - 18, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        new DatePickerDialog(self, dateSetListener,
                                now.get(Calendar.YEAR) - 18, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
                    }
                }
            });
			final TextView btn_blood = (TextView) html.findViewById(R.id.btn_blood);
			btn_blood.setText(m_info.blood);
			btn_blood.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final TextView button = (TextView) v;
					final CharSequence[] items = self.getResources().getStringArray(R.array.blood);
					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							m_params.put("blood", (String) items[item]);
							button.setText(items[item]);
						}
					});
					builder.show();
				}
			});
			final TextView btn_height = (TextView) html.findViewById(R.id.btn_height);
			TextView btn_weight = (TextView) html.findViewById(R.id.btn_weight);
			btn_height.setText(m_info.height);
			btn_weight.setText(m_info.weight);
			btn_height.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setTitle("galsarex_error00000126");
					builder.setItems(height, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							TextView btn_height = (TextView) html.findViewById(R.id.btn_height);
							m_params.put("height", trans_height[which]);
							btn_height.setText(height[which]);
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});
			btn_weight.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setTitle("galsarex_error00000126");
					builder.setItems(weight, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TextView btn_weight = (TextView) html.findViewById(R.id.btn_weight);
							m_params.put("weight", trans_weight[which]);
							btn_weight.setText(weight[which]);
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});
			final TextView btn_relation = (TextView) html.findViewById(R.id.btn_relation);
			StringBuffer wish = new StringBuffer();
			if (m_info.wish_c != null) {
				for (String s : m_info.wish_c) {
					wish.append(s + ",");
				}
			}
			if (wish.length() > 0) {
				wish.delete(wish.length() - 1, wish.length());
			}
			btn_relation.setText(wish.toString());
			btn_relation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final TextView button = (TextView) v;
					final CharSequence[] items = self.getResources().getStringArray(R.array.wish);
					final boolean[] checks = new boolean[items.length];

					for (int i = 0; i < checks.length; i++)
						checks[i] = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setMultiChoiceItems(items, checks, new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							int count = 0;
							for (boolean check : checks) {
								if (check)
									count++;
							}
							if (count <= 3) {
								checks[which] = isChecked;
							} else {
								checks[which] = false;
								((AlertDialog) dialog).getListView().setItemChecked(which, false);
								RareFunction.showMessageDialog(self, null, self.getString(R.string.ezdating_string00000011));
							}

						}
					});
					builder.setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							double cate = 0;
							String result = "";
							for (int i = 0; i < checks.length; i++) {
								if (checks[i]) {
									cate += Math.pow(2, i);
									result += "/" + items[i];
								}
							}
							if (result.length() > 0) {
								result = result.substring(1);
							}
							m_params.put("wish", String.valueOf((int) cate));
							button.setText(result);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							// cancel
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});
			final TextView btn_body = (TextView) html.findViewById(R.id.btn_body);
			btn_body.setText(m_info.figure_c);
			btn_body.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final TextView button = (TextView) v;

					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setItems(R.array.body, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							final CharSequence[] items = self.getResources().getStringArray(R.array.body);
							double cate = Math.pow(2, which);
							m_params.put("figure", String.valueOf((int) cate));
							button.setText(items[which]);
						}
					});
					builder.show();
				}
			});
			TextView btn_address = (TextView) html.findViewById(R.id.btn_address);
			btn_address.setText(m_info.city_c+m_info.zone_c);
			btn_address.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/location/index.php?", handler, 4454, -4454);
                    loader.set_paraData("type", "big3");
                    loader.setGet().start();
                }
            });

			final TextView btn_lovestatus = (TextView) html.findViewById(R.id.btn_lovestatus);
			TextView btn_race = (TextView) html.findViewById(R.id.btn_race);
			LogFile.d("dev", "RACE = " + m_info.race_c);
			btn_race.setText(m_info.race_c);
			btn_race.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TextView button = (TextView) v;
                    items = self.getResources().getStringArray(R.array.race);
                    race_val = self.getResources().getIntArray(R.array.race_val);
                    AlertDialog.Builder builder = new AlertDialog.Builder(self);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            button.setText(items[which]);
                            m_params.put("race", String.valueOf(race_val[which]));
                            dialog.dismiss();
                        }
                    });
                    builder.show();

                }
            });
			LogFile.d("dev", "marriage_c = " + m_info.marriage_c);
			btn_lovestatus.setText(m_info.marriage_c);
			btn_lovestatus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final TextView button = (TextView) v;
					final CharSequence[] items = self.getResources().getStringArray(R.array.loves);

					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							double cate = Math.pow(2, which);
							m_params.put("marriage", String.valueOf((int) cate));
							button.setText(items[which]);
						}
					});
					builder.show();
				}
			});
		} else {
			// An unknown mode gives a toast and closes at once, but the inflated view is still
			// returned.
			RareFunction.ToastMsg(self, "OOPS");
			self.ClosedisplayALLFragment();
		}
		return html;
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// This runs after onCreateView, so html is set. For a user whose vip is 0 and who is not
		// female, the signature box is made unfocusable so it takes no typing. It stays enabled so
		// clicks still reach the listener below, which offers the billing screen.
		super.onActivityCreated(savedInstanceState);
		


		//未加值者
		if(UserConfig.getInstance().vip == 0 && !UserConfig.getInstance().isFemale()){
			((EditText) html.findViewById(R.id.edt_sign)).setFocusable(false);
			((EditText) html.findViewById(R.id.edt_sign)).setEnabled(true);
			((EditText) html.findViewById(R.id.edt_sign)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(self);
                    builder.setMessage(R.string.ezdating_string00001061);
                    builder.setPositiveButton(R.string.ezdating_string00000148
                            , new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming opens EDBillActivity; cancel has a null listener
                                    // and only closes the dialog.
                                    startActivity(new Intent(self, EDBillActivity.class));
                                }
                            });
                    builder.setNegativeButton(R.string.ezdating_string00000005, null);
                    builder.show();

                }

          });
		}
	}
	
	/**
	 * Posts the edits for the current mode. Every request uses reply codes 10 and -10, so the
	 * handler closes the editor on success whichever mode sent it.
	 */
	View.OnClickListener send = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // An empty nickname sends nothing and gives no message; the progress dialog is shown
            // only when a request goes out.
            if (MODE_NICKNAME .equals(mode)) {
                String nickname = ((EditText) html.findViewById(R.id.edt_nickname)).getText().toString();
                if (nickname != null && !"".equals(nickname)) {
                    if (m_progress == null)
                        m_progress = new ProgressDialog(self);
                    m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
                    m_progress.show();
                    ga.sendEvent("我的檔案", "編輯暱稱", null, 1);
                    new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/me/index.php?", handler, 10, -10).set_paraData("nick", ((EditText) html.findViewById(R.id.edt_nickname)).getText().toString()).setPost().start();
                }
            } else if (MODE_SIGN .equals(mode)) {
                // An empty signature is likewise skipped without a request.
                if (((EditText) html.findViewById(R.id.edt_sign)).length() > 0) {
                    if (m_progress == null)
                        m_progress = new ProgressDialog(self);
                    m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
                    m_progress.show();
                    ga.sendEvent("我的檔案", "編輯簽名", null, 1);
                    new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/me/index.php?", handler, 10, -10).set_paraData("sign", ((EditText) html.findViewById(R.id.edt_sign)).getText().toString()).setPost().start();
                }
            } else if (MODE_BRIEF .equals(mode)) {
                // Brief mode always shows progress and always posts. Non-empty text is posted with
                // the current nickname from m_info; empty text posts brief as an empty string,
                // which clears it.
                String briel = ((EditText) html.findViewById(R.id.edt_brief)).getText().toString();
                if (m_progress == null)
                    m_progress = new ProgressDialog(self);
                m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
                m_progress.show();
                RareFunction.debug("profile","MODE_BRIEF");
                if(((EditText) html.findViewById(R.id.edt_brief)).getText().length()>0){
                     new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/me/index.php?", handler, 10, -10).set_paraData("nick", m_info.nickname).set_paraData("brief", ((EditText) html.findViewById(R.id.edt_brief)).getText().toString()).setPost().start();
                }else{
                    new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/me/index.php?", handler, 10, -10).set_paraData("brief", "").setPost().start();
                }
                ga.sendEvent("我的檔案", "編輯自我介紹", null, 1);
            } else if (MODE_OTHERDATA .equals(mode)) {
                // checkFields can refuse the post, and in that case no progress dialog is shown.
                if (checkFields()) {
                    if (m_progress == null)
                        m_progress = new ProgressDialog(self);
                    m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
                    m_progress.show();

                    String URL = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/me/index.php?";
                    HttpLoader httpLoader = new HttpLoader(URL, handler, 10, -10);
                    RareFunction.debug("profile", "m_params = " + m_params);
                    // Only the keys the user changed in this session are posted.
                    httpLoader.set_MapparaData(m_params);
                    httpLoader.setPost().start();
                    ga.sendEvent("我的檔案", "編輯基本資料", null, 1);
                }
            } else if(MODE_ALL .equals(mode)){
                // All mode shows no progress dialog. It posts the three text boxes and then
                // m_params. m_params never holds nick, sign or brief keys, so the two sources do
                // not overlap.
                ga.sendEvent("我的檔案", "編輯", null, 1);
                new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/me/index.php?", handler, 10, -10)
                        .set_paraData("nick", ((EditText) html.findViewById(R.id.edt_nickname)).getText().toString())
                        .set_paraData("sign", ((EditText) html.findViewById(R.id.edt_sign)).getText().toString())
                        .set_paraData("brief", ((EditText) html.findViewById(R.id.edt_brief)).getText().toString())
                        .set_MapparaData(m_params)
                        .setPost().start();
            }
        }
    };
	
	/**
	 * A key is rejected only when it is present with an empty value. Absent keys pass, so an empty
	 * map returns true. The first failing key shows its message and stops the check. Any exception
	 * is logged and treated as a failure.
	 */
	private boolean checkFields() {
		try {
			if (m_params.containsKey("birth") && m_params.get("birth").equals("")) {
				RareFunction.showMessageDialog(self, null, "galsarex_error00000133");
				return false;
			}
			if (m_params.containsKey("job") && m_params.get("job").equals("")) {
				RareFunction.showMessageDialog(self, null, "galsarex_error00000136");
				return false;
			}
			if (m_params.containsKey("city") && m_params.get("city").equals("")) {
				RareFunction.showMessageDialog(self, null, "galsarex_error00000139");
				return false;
			}
			if (m_params.containsKey("blood") && m_params.get("blood").equals("")) {
				RareFunction.showMessageDialog(self, null, "galsarex_error00000135");
				return false;
			}
			if (m_params.containsKey("height") && m_params.get("height").equals("")) {
				RareFunction.showMessageDialog(self, null, "galsarex_error00000137");
				return false;
			}
			if (m_params.containsKey("weight") && m_params.get("weight").equals("")) {
				RareFunction.showMessageDialog(self, null, "galsarex_error00001921");
				return false;
			}
			if (m_params.containsKey("relationship") && m_params.get("relationship").equals("")) {
				RareFunction.showMessageDialog(self, null, "galsarex_error00000141");
				return false;
			}
			return true;
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
			return false;
		}
	}
	

	/**
	 * Fetches the user's profile from the mobile API by UNO with a GET. Reply code 1 is parsed
	 * into loadedInfo.
	 */
	void load() {
		new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN_MOBILEAPI + "/gt3/user?", handler, 1, -1).set_paraData("fno", UserConfig.getInstance().UNO).setGet().start();
		return;
	}

	/**
	 * Created without a looper argument, so it handles messages on the thread that builds the
	 * fragment. Each HttpLoader is given a success and failure code, and this switch uses the same
	 * codes; the reply body is read from the bundle key result.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			RareFunction.debug("AiOut", "handler(" + msg.what + ") = " + msg.getData(), 2);
			switch (msg.what) {
			case 4454: {
				try {
					JSONObject resObj = new JSONObject(msg.getData().getString("result"));
					// The return value is not used. The call throws when the reply has no d array,
					// which sends control to the catch so the region picker is not opened.
					resObj.getJSONArray("d");
					// The region picker gets the raw reply plus the current country, city and
					// birthday, and returns through onActivityResult with REQUEST_ZONE.
					Intent intent = new Intent(self, ZoneDialogV2.class);
					intent.putExtra("json", msg.getData().getString("result"));
					intent.putExtra("canModLoc", 1);
					intent.putExtra("country", m_info.country);
					intent.putExtra("city", m_info.city);
					intent.putExtra("birthday", m_info.birth);
					intent.putExtra("city", m_info.city);
					startActivityForResult(intent, REQUEST_ZONE);
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(9994, e, msg, "REG API -4453 地區資料 DIE");
				}
				break;
			}
			case -4454: {
				Error_log.ipart_ErrProcess(9994, null, msg, "REG API -4454 地區資料 DIE");
				break;
			}
			case 1:
				final Gson gson1 = new Gson();
				// Gson maps the reply straight onto ProfileInfoV2; this code does not handle a
				// malformed reply.
				ProfileInfoV2 mProfile = gson1.fromJson(msg.getData().getString("result"), new TypeToken<ProfileInfoV2>() {}.getType());
				loadedInfo=mProfile;
				break;
			case -1:
	    		break;
	    		//更新資料
			case 10:
				try {
					JSONObject json = new JSONObject(msg.getData().getString("result"));
					if (1 == json.getInt("s")) {
						self.onactivityEvent(117, 54, null);
						self.ClosedisplayALLFragment();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Unparseable save replies show a toast and keep the editor open.
					RareFunction.ToastMsg(self, "OOPS");
				}
				break;
			}
			// Runs after every code, including failures and unknown codes, so a failed save never
			// leaves the progress dialog on screen.
			if (m_progress != null) {
				m_progress.dismiss();
				m_progress=null;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Checks the picked date against two bounds before storing it. It must be at least eighteen
	 * years before today and not before 1 January 1922.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			SimpleDateFormat dash = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat slash = new SimpleDateFormat("yyyy/MM/dd");
			// Starts from now, so the picked date keeps the current time of day, and the
			// comparisons below use it too.
			Calendar user = Calendar.getInstance();
			user.set(Calendar.YEAR, year);
			user.set(Calendar.MONTH, monthOfYear);
			user.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			// The lower bound is 1 January 1922. Its fields are set on top of the current instant,
			// so only the date and the listed fields are fixed.
			Calendar limit = Calendar.getInstance();
			limit.set(Calendar.YEAR, 1922);
			limit.set(Calendar.MONTH, 0);
			limit.set(Calendar.DAY_OF_MONTH, 1);
			limit.set(Calendar.HOUR, 0);
			limit.set(Calendar.MINUTE, 0);
			limit.set(Calendar.SECOND, 0);
			// The eighteenth-birthday cutoff is today shifted back eighteen years. A date earlier
			// than this passes the age check.
			Calendar min = Calendar.getInstance();
			min.add(Calendar.YEAR, -18);
			// For example, a pick of 1990-05-20 is before both the cutoff and not before 1922, so
			// it is stored. A pick of 1910-01-01 hits the lower-bound alert. A date within the
			// last eighteen years hits the final branch.
			if (user.compareTo(min) < 0) {
				if (user.compareTo(limit) < 0) {
					if(!DateShow){
					DateShow=true;
					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setMessage("galsarex_error00001576").setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							DateShow=false;
							dialog.dismiss();
						}
					}).show();
					}
				} else {
					((TextView) self.findViewById(R.id.btn_birthday)).setText(dash.format(user.getTime()));
					// The button shows the date with dashes, while m_params gets slashes: 20 May
					// 1990 appears as 1990-05-20 and is posted as 1990/05/20. The button is found
					// through self, not html.
					m_params.put("birth", slash.format(user.getTime()));
				}
			} else {
				// Too-recent dates show a message and leave both the button and m_params
				// unchanged.
				AlertDialog.Builder builder = new AlertDialog.Builder(self);
				builder.setMessage(R.string.ezdating_string00000310).setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).show();

			}

		}
	};
	/**
	 * Set by newInstance and read by the height and weight pickers.
	 */
	String[] height=null;
	String[] trans_height=null;
	String[] weight=null;
	String[] trans_weight=null;
	/**
	 * Reloaded on each race click and read by its nested listener.
	 */
	String[] items=null;
	int[] race_val;
	/**
	 * Filled by the code-1 reply to load.
	 */
	ProfileInfoV2 loadedInfo;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are applied, so a cancelled picker leaves the form and m_params
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			TextView btn_height, btn_weight;
			switch (requestCode) {
			case REQUEST_HEIGHT:
				btn_height = (TextView) html.findViewById(R.id.btn_height);
				// If the result extra is missing, both the posted value and the shown value fall
				// back to 160.
				m_params.put("height", String.valueOf(data.getIntExtra("result", 160)));
				btn_height.setText(String.valueOf(data.getIntExtra("result", 160)));
				break;
			case REQUEST_WEIGHT:
				btn_weight = (TextView) html.findViewById(R.id.btn_weight);
				m_params.put("weight", String.valueOf(data.getIntExtra("result", 160)));
				btn_weight.setText(String.valueOf(data.getIntExtra("result", 160)));
				break;
			// The button shows city_c followed by zone_c, and the country, city and zone codes go
			// into m_params. The city key is one of those that checkFields refuses when empty.
			case REQUEST_ZONE:
				TextView btn_address = (TextView) html.findViewById(R.id.btn_address);
				btn_address.setText(data.getStringExtra("city_c")+data.getStringExtra("zone_c"));
				m_params.put("country", data.getStringExtra("country"));
				m_params.put("city", data.getStringExtra("city"));
				m_params.put("zone", data.getStringExtra("zone"));
				break;
			default:
				break;
			}
		}
	}
}
