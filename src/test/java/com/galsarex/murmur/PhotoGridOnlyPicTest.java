/*
 * A Robolectric test that bob opens amy's mood-post list and taps the photo strip in its header.
 * The photo grid then lists only the photos of her posts shared with everyone, and tapping a cell
 * opens the full-screen viewer at that photo's position.
 */
package com.galsarex.murmur;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;
import backend.PostsArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class PhotoGridOnlyPicTest {
	@Test
	public void theHeaderOfAMembersListOpensHerPhotosAndOneOfThemFullScreen() throws Exception {
		Posts.fresh();
		Account amy = Start.member("amy", "F"), bob = Start.member("bob", "M");
		Posts.post(amy, "one", PostsArea.EVERYONE, Posts.photo());
		Posts.post(amy, "two", PostsArea.EVERYONE, Posts.photo(), Posts.photo());
		// This photo belongs to a SELF post and must not reach the grid, which is why the grid
		// holds 1 + 2 = 3 cells.
		Posts.post(amy, "hidden", PostsArea.SELF, Posts.photo());
		MainActivity main = Start.main(bob);
		main.MurMur_OtherClick(amy.no, true);
		MurMur_MyList hers = Start.shown(main, R.id.frag_alldisplay, MurMur_MyList.class);
		// Two visible posts plus the list's leading entry give 3.
		Start.runInRealTimeUntil(5000, () -> hers.arrayList.size() == 3);
		Start.rows((ListView) hers.getView().findViewById(R.id.listView)).get(0).findViewById(R.id.rl_onlypic).performClick();

		PhotoGridOnlyPic grid = Start.open(PhotoGridOnlyPic.class);
		Start.runInRealTimeUntil(5000, () -> grid.arrayList.size() == 3);
		List<View> cells = Start.rows((GridView) grid.findViewById(R.id.gridView));
		assertEquals(3, cells.size());
		// Cell 1 is the second of three photos, hence the viewer's "2/3".
		grid.gridView.performItemClick(cells.get(1), 1, 1);
		PhotoShowMeMurMur photo = Start.open(PhotoShowMeMurMur.class);
		assertEquals("2/3", Start.text(photo.getWindow().getDecorView(), R.id.tv_index));
	}
}
