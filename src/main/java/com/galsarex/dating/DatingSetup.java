/*
 * Holds constant resource ID tables for the dating options: a drawable and a string for each
 * choice, and the view IDs of the selectable cells. Each drawable and string table has one entry
 * more than its matching cell table. A one-based value taken from a cell's position (position + 1)
 * therefore indexes them directly.
 */
package com.galsarex.dating;

import galsarex.com.eddate.R;

public class DatingSetup {
	// 約會相關設定

	public final int[] type = {
			R.drawable.data_style_8,
			R.drawable.data_style_1,
			R.drawable.data_style_2,
			R.drawable.data_style_3,
			R.drawable.data_style_4,
			R.drawable.data_style_5,
			R.drawable.data_style_6,
			R.drawable.data_style_7,
			R.drawable.data_style_8,
			R.drawable.data_style_9,
			R.drawable.data_style_10,
			R.drawable.data_style_11,
			R.drawable.data_style_12 };
	public final int[] time = {
			R.drawable.data_style_8,
			R.drawable.data_time_1,
			R.drawable.data_time_2,
			R.drawable.data_time_3,
			R.drawable.data_time_4 };
	public final int[] person = {
			R.drawable.data_style_8,
			R.drawable.data_person_1,
			R.drawable.data_person_2,
			R.drawable.data_person_3 };
	
	/**
	 * Thirteen strings, lining up one for one with the thirteen drawables in type.
	 */
	public final int[] typeStr = {
			R.string.ezdating_string00000044,
			R.string.ezdating_string00000046,
			R.string.ezdating_string00000117,
			R.string.ezdating_string00000116,
			R.string.ezdating_string00000047,

			R.string.ezdating_string00000118,
			R.string.ezdating_string00000119,
			R.string.ezdating_string00000050,
			R.string.ezdating_string00000120,
			R.string.ezdating_string00000048,

			R.string.ezdating_string00000049,
			R.string.ezdating_string00000121,
			R.string.ezdating_string00000122
			};
	public final int[] timeStr = {
			R.string.ezdating_string00000044,
			R.string.ezdating_string00000051,
			R.string.ezdating_string00000052,
			R.string.ezdating_string00000054,
			R.string.ezdating_string00000053 };
	/**
	 * Twelve cells; the cell at position p stands for type value p + 1, as DatingV2_CreateDate
	 * sets it.
	 */
	final int[] rl_type = {
			R.id.rl_type1,
			R.id.rl_type2,
			R.id.rl_type3,
			R.id.rl_type4,
			R.id.rl_type5,
			R.id.rl_type6,
			R.id.rl_type7,
			R.id.rl_type8,
			R.id.rl_type9,
			R.id.rl_type10,
			R.id.rl_type11,
			R.id.rl_type12 };
	final int[] rl_time = {
			R.id.rl_time1,
			R.id.rl_time2,
			R.id.rl_time3,
			R.id.rl_time4 };
	/**
	 * Two payer cells, giving pay 1 or 2.
	 */
	final int[] rl_whopay = {
			R.id.div_pay_1,
			R.id.div_pay_2 };
}
