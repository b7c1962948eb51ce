/*
 * A Robolectric test of the quick reply opened from a chat push. A pushed message from amy to the
 * logged-in bob becomes a notification that carries a `GCM_BOX`. Sending the box with each of the
 * actions "CHAT" and "MSG" to `GcmActionRecevier` starts `Notify_Checker`, which finishes and
 * clears the notifications. `Notify_Dialog` then opens, and its reply is stored as a chat message
 * from bob to amy.
 */
package com.galsarex.notify_work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galsarex.obj_class.GCM_BOX;
import com.galsarex.part.Pushes;

import galsarex.com.eddate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Account;
import backend.Backend;
import backend.ChatArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class Notify_DialogTest {

	@Test
	public void aChatOrMessageActionOpensTheQuickReplyThatReachesTheSender() throws Exception {
		Backend backend = Start.freshBackend();
		Account amy = Start.member("amy", "F"), bob = Start.member("bob", "F");
		Application app = RuntimeEnvironment.getApplication();
		// bob is the member logged in on the device, so his reply is sent as him.
		Start.login(bob.email, "secret");
		Notification n = Pushes.gcm(Pushes.message(amy, bob, "CHAT", "Hi Bob")).get(0);
		// The same box the notification would deliver is read from its content intent and sent to
		// the receiver.
		GCM_BOX box = (GCM_BOX) shadowOf(n.contentIntent).getSavedIntent().getSerializableExtra("box");
		ChatArea chat = backend.area(ChatArea.class);
		for (String action : new String[] { "CHAT", "MSG" }) {
			// the system's part: the notification's action reaches the app's receiver
			app.sendBroadcast(new Intent(app, GcmActionRecevier.class).setAction(action).putExtra("box", box));
			assertTrue(Start.screen(Notify_Checker.class, Start.nextStarted(5000)).isFinishing());
			assertTrue(Pushes.notifications().isEmpty());

			Notify_Dialog popup = Start.screen(Notify_Dialog.class, Start.nextStarted(5000));
			assertEquals("amy", ((TextView) popup.findViewById(R.id.tv_nickname)).getText().toString());
			assertEquals("Hi Bob", ((TextView) popup.findViewById(R.id.tv_msg)).getText().toString());
			((EditText) popup.findViewById(R.id.edt_msg)).setText("Hello Amy " + action);
			popup.findViewById(R.id.btn_ok).performClick();
			assertTrue(popup.isFinishing());
			// The action name is part of the reply text, so the second pass cannot be satisfied by
			// the first pass's message.
			assertTrue(Start.runUntil(5000, () -> chat.messages.stream()
					.anyMatch(m -> m.from == bob.no && m.to == amy.no && m.msg.equals("Hello Amy " + action))));
		}
	}
}
