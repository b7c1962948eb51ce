/*
 * Drives the date tab's own-date screen through Robolectric for a date that Mike owns and Amy has
 * applied to. setUp resets the shared Dates state and adds the date and the applicant. The mine
 * helper then opens the screen and waits for the applicant count. One test loads Amy's photo into
 * her grid cell and opens a one-to-one chat from that cell. The other ends the date and checks
 * that it leaves the other member's lobby.
 */
package com.ed.mvc.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsarex.dating.Dates;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Account;
import backend.DatingArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class MyDateV3FragmentTest {
	/**
	 * Recreated for each test in setUp, after Dates.fresh, so no test sees another test's date or
	 * applicants.
	 */
	private Account amy, mike;
	private DatingArea.Dating date;

	@Before
	public void setUp() throws Exception {
		Dates.fresh();
		amy = Start.member("amy", "F");
		mike = Start.member("mike", "M");
		date = Dates.dates.add(mike, "101", 2, 2, 1, 2, "USD", "Bowling?");
		// Amy's account number maps to the time she applied, which makes her the date's single
		// applicant; mine waits for the count "1" that this produces.
		date.applicants.put(amy.no, System.currentTimeMillis());
	}

	/** Mike's dates, from the date tab, once the applicants are in. */
	private MyDateV3Fragment mine(MainActivity main) throws Exception {
		// menubutton2 on the lobby switches to the owner's dates, and the fragment is then looked
		// up in frag_display.
		Dates.lobby(main).getView().findViewById(R.id.menubutton2).performClick();
		MyDateV3Fragment mine = Start.shown(main, R.id.frag_display, MyDateV3Fragment.class);
		// The count view is null-checked first because it may not be inflated yet when polling
		// starts; the helper returns only once the count reads "1" or 5 s pass.
		Start.runUntil(5000, () -> mine.getView().findViewById(R.id.tv_ppl_num) != null
				&& "1".equals(((TextView) mine.getView().findViewById(R.id.tv_ppl_num)).getText().toString()));
		return mine;
	}

	@Test
	public void myDateListsItsApplicantsWithTheirPhotosAndOneOpensTheChat() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 32×32 RGB image becomes Amy's photo, so the grid cell must get a real decoded
		// drawable.
		BufferedImage face = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 32 * 32; i++)
			face.setRGB(i % 32, i / 32, i * 7919);
		ImageIO.write(face, "png", png);
		amy.photo = Dates.backend.store(png.toByteArray(), "png");
		MainActivity main = Dates.main(mike);
		MyDateV3Fragment mine = mine(main);
		assertEquals("Bowling?", ((TextView) mine.getView().findViewById(R.id.date_info)).getText().toString());
		GridView grid = (GridView) mine.getView().findViewById(R.id.grid);
		// the header takes the first row, the applicants follow
		grid.setSelection(grid.getNumColumns());
		assertTrue(Start.runUntil(40000, () -> {
			// getChildAt counts only visible children, so the first applicant's adapter position
			// is offset by the first visible one; with 3 columns and first visible 3, this is
			// child 0.
			View cell = grid.getChildAt(grid.getNumColumns() - grid.getFirstVisiblePosition());
			return cell != null && ((ImageView) cell.findViewById(R.id.iv_photo)).getDrawable() != null;
		}));
		// Position numColumns is the first cell after the header row, which is Amy's, so the chat
		// it opens must carry her number as "tno".
		grid.performItemClick(null, grid.getNumColumns(), 0);
		IMV3_1by1Fragment chat = Start.shown(main, R.id.frag_alldisplay, IMV3_1by1Fragment.class);
		assertEquals(String.valueOf(amy.no), chat.getArguments().getString("tno"));
	}

	@Test
	public void anEndedDateLeavesTheLobby() throws Exception {
		MyDateV3Fragment mine = mine(Dates.main(mike));
		// ibtn_icon4 asks for confirmation, and the positive button of the latest dialog confirms
		// ending the date.
		mine.getView().findViewById(R.id.ibtn_icon4).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Start.runUntil(5000, () -> !date.open));
		assertTrue(mine.getView().findViewById(R.id.tv_done).isShown());
		// A fresh activity for Amy rebuilds her lobby, which must now list no rows because the
		// ended date is gone.
		assertEquals(0, Dates.rows(Dates.lobby(Dates.main(amy))));
	}
}
