/*
 * Robolectric tests of MainActivity, driven by packages registered in the shadow package manager
 * whose APK files live in a per-test temporary folder. Each test installs its packages first and
 * then builds the activity, since the list is filled when the activity starts or restarts. The
 * tests cover which apps are listed, per-row and select-all selection, reloading on restart, and
 * backing up ticked APKs to external storage. Backup results are read from the latest toast, and
 * the backup helper pumps the main looper until the progress dialog closes.
 */
package com.valberel.apkbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * A fresh folder is made for each test and removed after it, so installed APK files never
	 * carry over between tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Installs an app whose APK holds size bytes (none when size is negative); a launchable one gets
	 * a MAIN/LAUNCHER activity.
	 */
	private File install(String pack, int flags, boolean launchable, int size) throws Exception {
		// The APK is named after the package; the backup tests expect the copy in external storage
		// to carry the same file name.
		File apk = new File(temp.getRoot(), pack + ".apk");
		byte[] bytes = new byte[Math.max(size, 0)];
		for (int i = 0; i < bytes.length; i++) {
			// Adding the package name length makes APKs of equal size differ: the first byte is 17
			// for com.example.alpha and 16 for com.example.beta.
			bytes[i] = (byte) (i * 31 + pack.length());
		}
		// With a negative size, sourceDir still names this path but no file is written, which is
		// how a test builds an unreadable APK.
		if (size >= 0) {
			Files.write(apk.toPath(), bytes);
		}
		PackageInfo info = new PackageInfo();
		info.packageName = pack;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pack;
		// A non-localized label gives the app the label "<pack> label" without any resources; the
		// tests compare getTaskName against it.
		info.applicationInfo.nonLocalizedLabel = pack + " label";
		info.applicationInfo.flags = flags;
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		// Without a MAIN/LAUNCHER filter the app is installed but, as
		// listHoldsLaunchableUserAppsOnly checks, left out of the list.
		if (launchable) {
			ComponentName component = new ComponentName(pack, pack + ".Start");
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addActivityIfNotPresent(component);
			pm.addIntentFilterForActivity(component, filter);
		}
		return apk;
	}

	/**
	 * Linear search by package name; null means the app is not in the list, which the tests use to
	 * check that it was excluded.
	 */
	private ApkItem item(MainActivity activity, String pack) {
		for (int i = 0; i < activity.adapter.getCount(); i++) {
			if (activity.adapter.getItem(i).getPackName().equals(pack)) {
				return activity.adapter.getItem(i);
			}
		}
		return null;
	}

	/** Clicks Backup and waits for the worker to report through the main looper. */
	private void backup(MainActivity activity) throws Exception {
		activity.findViewById(R.id.btn_Backup).performClick();
		// Polls up to 500 times, 10 ms apart (about 5 seconds); idling the main looper runs the
		// messages posted to it, so the result can close the dialog.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the dialog is still open once polling stops.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void startShowsButtonsListAndAd() {
		// setupActivity runs the activity through create, start and resume before the views are
		// checked.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Select all", ((Button) activity.findViewById(R.id.btn_selectAll)).getText().toString());
		assertEquals("Backup", ((Button) activity.findViewById(R.id.btn_Backup)).getText().toString());
		assertTrue(activity.findViewById(R.id.btn_Backup).isShown());
		assertEquals(activity.adapter, activity.lv.getAdapter());
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
	}

	@Test
	public void listHoldsLaunchableUserAppsOnly() throws Exception {
		install("com.example.alpha", 0, true, 10);
		install("com.example.beta", 0, true, 10);
		// FLAG_SYSTEM marks a system app, which must be left out even though it is launchable.
		install("com.example.system", ApplicationInfo.FLAG_SYSTEM, true, 10);
		install("com.example.hidden", 0, false, 10);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("com.example.alpha label", item(activity, "com.example.alpha").getTaskName());
		assertEquals("com.example.beta label", item(activity, "com.example.beta").getTaskName());
		assertNull(item(activity, "com.example.system"));
		assertNull(item(activity, "com.example.hidden"));
	}

	@Test
	public void tickSelectsTheItemTheRowShows() throws Exception {
		install("com.example.alpha", 0, true, 10);
		install("com.example.beta", 0, true, 10);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ApkItem first = activity.adapter.getItem(0);
		ApkItem second = activity.adapter.getItem(1);
		// A null convertView makes the adapter inflate a new row for item 0.
		View row = activity.adapter.getView(0, null, activity.lv);
		((CheckBox) row.findViewById(R.id.cb)).performClick();
		assertTrue(first.isSelected());

		// Passing the old row as convertView mimics list recycling: the box must show item 1's
		// unticked state, and rebinding it must not clear item 0's selection.
		View recycled = activity.adapter.getView(1, row, activity.lv);
		assertTrue(first.isSelected());
		assertFalse(((CheckBox) recycled.findViewById(R.id.cb)).isChecked());
		((CheckBox) recycled.findViewById(R.id.cb)).performClick();
		assertTrue(second.isSelected());
		assertTrue(first.isSelected());
	}

	@Test
	public void selectAllToggles() throws Exception {
		install("com.example.alpha", 0, true, 10);
		install("com.example.beta", 0, true, 10);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View selectAll = activity.findViewById(R.id.btn_selectAll);
		// The first click ticks all items and the second clears them; with one of two items
		// ticked, the next click ticks all rather than clearing.
		selectAll.performClick();
		assertEquals(activity.adapter.getCount(), selected(activity).size());
		selectAll.performClick();
		assertEquals(0, selected(activity).size());
		activity.adapter.getItem(0).setSelected(true);
		selectAll.performClick();
		assertEquals(activity.adapter.getCount(), selected(activity).size());
	}

	private List<ApkItem> selected(MainActivity activity) {
		List<ApkItem> items = new ArrayList<ApkItem>();
		for (int i = 0; i < activity.adapter.getCount(); i++) {
			if (activity.adapter.getItem(i).isSelected()) {
				items.add(activity.adapter.getItem(i));
			}
		}
		return items;
	}

	@Test
	public void restartReloadsListAndResetsSelection() throws Exception {
		install("com.example.alpha", 0, true, 10);
		// The controller is kept so the test can drive the later lifecycle steps itself.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.findViewById(R.id.btn_selectAll).performClick();
		// Gamma is installed after the activity started, so it can only appear if the restart
		// reloads the package list.
		install("com.example.gamma", 0, true, 10);
		controller.pause().stop().restart();
		assertEquals("com.example.gamma label", item(activity, "com.example.gamma").getTaskName());
		assertEquals(0, selected(activity).size());
	}

	@Test
	public void pauseLetsTheUserLeave() throws Exception {
		// Pausing and then waiting 200 ms lets any delayed action run; the activity must neither
		// finish nor start another activity.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().get();
		Thread.sleep(200);
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backupCopiesTickedApksAndSkipsSameLength() throws Exception {
		// The storage state is set to mounted because backup refuses to run otherwise, as
		// backupRefusesWithoutSelectionOrStorage shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File alpha = install("com.example.alpha", 0, true, 30000);
		File beta = install("com.example.beta", 0, true, 20000);
		install("com.example.gamma", 0, true, 100);
		// A 100-byte file of zeros already sits where gamma's copy would go, the same length as
		// gamma's patterned 100-byte APK.
		File kept = new File(Environment.getExternalStorageDirectory(), "com.example.gamma.apk");
		Files.write(kept.toPath(), new byte[100]);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		item(activity, "com.example.alpha").setSelected(true);
		item(activity, "com.example.beta").setSelected(true);
		item(activity, "com.example.gamma").setSelected(true);

		backup(activity);
		assertArrayEquals(Files.readAllBytes(alpha.toPath()), Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "com.example.alpha.apk").toPath()));
		assertArrayEquals(Files.readAllBytes(beta.toPath()), Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "com.example.beta.apk").toPath()));
		// Gamma's existing copy still holds zeros, so a target file of the same length was left as
		// it was.
		assertArrayEquals(new byte[100], Files.readAllBytes(kept.toPath()));
		// On Linux, /proc/self/fd lists this process's open descriptors; none may still point at
		// the alpha copy after backup.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().endsWith("com.example.alpha.apk"));
		}
		// All three ticked apps are counted, including gamma, whose copy was skipped.
		assertEquals("3 sBackup successfully", ShadowToast.getTextOfLatestToast());
		// Every tick is cleared once the backup completes.
		assertEquals(0, selected(activity).size());
	}

	@Test
	public void backupCountsUnreadableApkAsFailed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		install("com.example.alpha", 0, true, 100);
		// Size -1 leaves beta without an APK file, so its copy fails while alpha's succeeds,
		// giving one success and one failure.
		install("com.example.beta", 0, true, -1);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		item(activity, "com.example.alpha").setSelected(true);
		item(activity, "com.example.beta").setSelected(true);

		backup(activity);
		assertEquals("1 Application backup successfully 1 failed please check free space",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backupRefusesWithoutSelectionOrStorage() throws Exception {
		install("com.example.alpha", 0, true, 100);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.btn_Backup).performClick();
		// With nothing ticked, backup shows this toast and opens no progress dialog.
		assertEquals("Select at least file", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// With a tick but storage unmounted, backup refuses with a different toast and still opens
		// no dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		activity.adapter.getItem(0).setSelected(true);
		activity.findViewById(R.id.btn_Backup).performClick();
		assertEquals("Please insert memory card", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void scaledIconHasTheAskedSize() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		Drawable icon = new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
		// The arguments are taken as width then height: a 96x96 icon comes back as 48 wide and 32
		// high, so aspect ratio is not kept.
		Bitmap scaled = ((BitmapDrawable) activity.getScaledIcon(icon, 48, 32)).getBitmap();
		assertEquals(48, scaled.getWidth());
		assertEquals(32, scaled.getHeight());
	}
}
