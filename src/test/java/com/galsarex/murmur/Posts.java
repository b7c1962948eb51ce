package com.galsarex.murmur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

import backend.Account;
import backend.Backend;
import backend.PostsArea;
import start.Start;

/** What the post tests share: the posts of the backend, and photos of real JPEG bytes (as ImageIO writes them). */
public final class Posts {
	public static Backend backend;
	public static PostsArea area;

	private Posts() {
	}

	public static void fresh() throws Exception {
		backend = Start.freshBackend();
		area = backend.area(PostsArea.class);
	}

	public static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** An uploaded JPEG's path. */
	public static String photo() throws Exception {
		return backend.store(jpeg(), "jpg");
	}

	/** A JPEG in the device's pictures, as the gallery hands it over. */
	public static Uri galleryPhoto(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		Files.write(f.toPath(), jpeg());
		return Uri.fromFile(f);
	}

	/** Answers the next activity that from started, which must be of this kind (an action or a class). */
	public static void answer(Activity from, String kind, int resultCode, Intent data) throws Exception {
		shadowOf(from).receiveResult(Start.next(kind), resultCode, data);
	}

	public static PostsArea.Post post(Account a, String msg, int type, String... photos) {
		return area.post(a, msg, type, 1, new ArrayList<String>(Arrays.asList(photos)));
	}
}
