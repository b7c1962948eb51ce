/*
 * Drives the one-to-one chat fragment against the test backend's ChatArea and PeopleArea. open()
 * logs in, opens the chat with a partner and waits until the server history fills the list.
 * Private fields ppl and the recorder's file are read by reflection. Messages sent from the screen
 * are checked in ChatArea.messages through last(). ChatPeer phones stand in for the partner's
 * device, sending messages and polling what it received.
 */
package com.ed.mvc.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ed.mvc.activity.IMFavDialogActivity;
import com.ed.mvc.controller.ChatPeer;
import com.galsarex.bill.BillDialogV3;
import com.galsarex.imv2.IMV2_MessageInfo;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Account;
import backend.Backend;
import backend.ChatArea;
import backend.PeopleArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class IMV3_1by1FragmentTest {
	private Backend backend;
	private ChatArea chat;
	private Account amy, bea;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		backend = Start.freshBackend();
		// ChatArea holds every message the backend accepted, in arrival order, plus unread counts
		// and chat status.
		chat = backend.area(ChatArea.class);
		amy = Start.member("amy", "F");
		bea = Start.member("bea", "F");
		// Storage, camera and microphone permissions cover the photo and voice paths.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
	}

	/** me logs in and opens the chat with other as a profile's chat button does; the chat once the server's history shows n messages. */
	private View open(Account me, Account other, int n) throws Exception {
		main = Start.main(me);
		// Opens the chat as a profile's chat button does, for the given partner id and nickname.
		main.Chat1by1V2Click("" + other.no, 0, other.nickname, true);
		Field ppl = IMV3_1by1Fragment.class.getDeclaredField("ppl");
		ppl.setAccessible(true);
		// Waits for the fragment, its private ppl field and exactly n history messages. Until ppl
		// is set, the chat is not ready for input.
		assertTrue(Start.runUntil(10000, () -> chat() != null && ppl.get(chat()) != null && list().getAdapter().getCount() == n));
		// Gives the fragment a short extra span after loading before it is touched.
		Start.runUntil(200, () -> false);
		return chat().getView();
	}

	private IMV3_1by1Fragment chat() {
		return (IMV3_1by1Fragment) main.getSupportFragmentManager().findFragmentById(R.id.frag_alldisplay);
	}

	private ListView list() {
		return chat().getView().findViewById(R.id.list);
	}

	private ChatArea.Msg last() {
		// Null when nothing has been sent, which the sticker wait checks for first.
		return chat.messages.isEmpty() ? null : chat.messages.get(chat.messages.size() - 1);
	}

	private boolean until(Callable<Boolean> done) throws Exception {
		return Start.runUntil(10000, done);
	}

	@After
	public void tearDown() {
		Start.closeScreens();
	}

	@Test
	public void historyShowsTextGoesToTheOtherListenerAndLeavingClearsUnread() throws Exception {
		ChatPeer beasPhone = new ChatPeer(bea);
		beasPhone.say(amy, "hello");
		beasPhone.say(amy, "still there?");
		View chatView = open(amy, bea, 2);
		// Both of bea's messages are still counted unread for amy while the chat is open.
		assertEquals(2, chat.unread(amy.no));

		((EditText) chatView.findViewById(R.id.edt_msg)).setText("hi bea");
		chatView.findViewById(R.id.btn_send).performClick();
		assertTrue(until(() -> last().from == amy.no && "hi bea".equals(last().msg)));
		// bea's phone polls the listener endpoint with her CCUID, and the first entry of d is
		// amy's text.
		JSONObject heard = beasPhone.call("/im/index.php", "CCUID", bea.ccuid);
		assertEquals("hi bea", heard.getJSONArray("d").getJSONObject(0).getString("msg"));
		assertTrue(until(() -> list().getAdapter().getCount() == 3));

		// Leaving the chat clears amy's unread count on the server.
		main.onBackPressed();
		assertTrue(until(() -> chat.unread(amy.no) == 0));
	}

	@Test
	public void stickerPhotoAndVoiceArriveAsMessagesWithTheirFiles() throws Exception {
		View chatView = open(amy, bea, 0);
		// The icon opens the sticker grid, and the first sticker is sent as a type 2 message.
		chatView.findViewById(R.id.icon).performClick();
		GridView stickers = chatView.findViewById(R.id.gv_photos);
		stickers.performItemClick(stickers.getAdapter().getView(0, null, stickers), 0, 0);
		assertTrue(until(() -> last() != null && last().type == 2));
		assertEquals("Drawing301", new JSONObject(last().msg).getString("id"));

		chatView.findViewById(R.id.ibtn_photo).performClick();
		// Item 1 of the photo chooser starts the picker answered on the next lines.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Start.photo())));
		assertTrue(until(() -> last().type == 3));
		String photo = new JSONObject(last().msg).getString("url");
		// The URL path from "/u/" on names the uploaded file, which must not be empty.
		assertTrue(backend.upload(photo.substring(photo.indexOf("/u/"))).length > 0);

		chatView.findViewById(R.id.mic).performClick();
		View button = chatView.findViewById(R.id.btn_recorder);
		Start.runUntil(200, () -> false);
		// Pressing the recorder button starts a recording whose file is then filled directly.
		button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		byte[] voice = "#!AMR\nvoice".getBytes("UTF-8");
		Files.write(recording(), voice);
		// Shorter clips are refused, so more than one real second must pass between down and up.
		Thread.sleep(1100); // clips under a second are refused, by the wall clock
		Start.runUntil(100, () -> false);
		button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(until(() -> last().type == 4));
		JSONObject sent = new JSONObject(last().msg);
		// The voice message reports at least one second and points to an upload with the written
		// bytes.
		assertTrue(sent.getInt("sec") >= 1);
		String url = sent.getString("url");
		assertEquals("#!AMR\nvoice", new String(backend.upload(url.substring(url.indexOf("/u/"))), "UTF-8"));
	}

	/** The file the chat's recorder is writing. */
	private java.nio.file.Path recording() throws Exception {
		// Reads the fragment's recorder and then its current output file, both private.
		Field rc = IMV3_1by1Fragment.class.getDeclaredField("recorderController");
		rc.setAccessible(true);
		Object recorder = rc.get(chat());
		Field file = recorder.getClass().getDeclaredField("recodeFile");
		file.setAccessible(true);
		return ((File) file.get(recorder)).toPath();
	}

	@Test
	public void afterFiveMessagesEachWayTheFavouriteDialogPutsTheFriendOnTop() throws Exception {
		ChatPeer beasPhone = new ChatPeer(bea), me = new ChatPeer(amy);
		// bea sends five messages and amy four, nine in all, so the open waits for nine.
		for (int i = 0; i < 5; i++) {
			beasPhone.say(amy, "b" + i);
			if (i < 4)
				me.say(bea, "a" + i);
		}
		View chatView = open(amy, bea, 9);
		((EditText) chatView.findViewById(R.id.edt_msg)).setText("a4");
		chatView.findViewById(R.id.btn_send).performClick();

		IMFavDialogActivity fav = Start.open(IMFavDialogActivity.class);
		fav.findViewById(R.id.btn_fav).performClick();
		// Confirming the dialog sets the pair's chat status to 0x10.
		assertTrue(until(() -> chat.chatStatus(amy.no, bea.no) == 0x10));
	}

	@Test
	public void reportAndBlockFromTheMenuAndTheServerRefusesTheBlockedMember() throws Exception {
		View chatView = open(amy, bea, 0);
		chatView.findViewById(R.id.iv_moremenu).performClick();
		chatView.findViewById(R.id.btn_report).performClick();
		// Item 0 of the report reasons is sent, recorded with p "chat" and u set to bea.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PeopleArea people = backend.area(PeopleArea.class);
		assertTrue(until(() -> people.reports.size() == 1));
		assertEquals("chat", people.reports.get(0).get("p"));
		assertEquals("" + bea.no, people.reports.get(0).get("u"));

		chatView.findViewById(R.id.btn_block).performClick();
		// The block asks for confirmation, and only the positive button sends it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(until(() -> people.blocks(amy.no, bea.no)));
		// After blocking, the input area is hidden and the server answers bea's next send with s
		// -2.
		assertEquals(View.GONE, chatView.findViewById(R.id.div_bottom).getVisibility());
		assertEquals(-2, new ChatPeer(bea).say(amy, "hello?").getInt("s"));
	}

	@Test
	public void olderMessagesComeFromTheServerPageByPageAtTheTop() throws Exception {
		ChatPeer beasPhone = new ChatPeer(bea);
		for (int i = 0; i < 25; i++)
			beasPhone.say(amy, "m" + i);
		// Clears amy's unread count for bea before the chat opens.
		new ChatPeer(amy).call("/chat/clearUnread", "uId", "" + bea.no);
		// The first page shows 20 of the 25 messages.
		open(amy, bea, 20);
		list().setSelection(0);
		Start.runUntil(200, () -> false);
		// An idle scroll at the top asks the server for the older page, bringing the list to 25
		// with m0 first.
		chat().chatScroll.onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(until(() -> list().getAdapter().getCount() == 25));
		assertEquals("m0", ((IMV2_MessageInfo) list().getAdapter().getItem(0)).msg);
	}

	@Test
	public void aPrivatePhotoRequestIsGrantedFromTheChat() throws Exception {
		ChatPeer beasPhone = new ChatPeer(bea);
		// The first private-photo request returns s 1, and a repeat returns s -9.
		assertEquals(1, beasPhone.call("/chat/regPrivate", "uId", "" + amy.no).getInt("s"));
		assertEquals(-9, beasPhone.call("/chat/regPrivate", "uId", "" + amy.no).getInt("s"));
		// The single history message is the request, whose row shows the grant button.
		View chatView = open(amy, bea, 1);
		ListView list = chatView.findViewById(R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.sendPrivate).getVisibility());

		row.findViewById(R.id.sendPrivate).performClick();
		assertTrue(until(() -> backend.area(PeopleArea.class).privateAllowed(amy.no, bea.no)));
		assertEquals(bea.no, last().to);
		// The grant goes to the server and also to bea as a message with status "1".
		assertEquals("1", new JSONObject(last().msg).getString("status"));
	}

	@Test
	public void aManWithoutVipFindsTheChatClosedAndItsCheckAnswersUnpaid() throws Exception {
		Account dan = Start.member("dan", "M");
		View chatView = open(dan, amy, 0);
		// For dan the input is hidden and the bill button opens BillDialogV3.
		assertEquals(View.GONE, chatView.findViewById(R.id.edt_msg).getVisibility());
		chatView.findViewById(R.id.billOpen).performClick();
		BillDialogV3 bill = Start.open(BillDialogV3.class);
		// The check passed to the bill dialog answers s 0.
		assertEquals(0, new JSONObject(bill.getIntent().getStringExtra("SERVER_JSON")).getInt("s"));
		// The server refuses dan's direct send with s -1 and stores nothing.
		assertEquals(-1, new ChatPeer(dan).say(amy, "hi").getInt("s"));
		assertTrue(chat.messages.isEmpty());
	}
}
