/*
 * Lists installed non-system apps that have a launcher entry, lets the user tick them, and copies
 * each ticked app's APK to the external storage root as the package name plus ".apk". loadTasks
 * fills mObjectList, which the ListAdapter wraps directly, so list and adapter are rebuilt
 * together. A Backup click counts the selected items, shows a non-cancelable progress dialog and
 * starts a worker thread that copies the files; toasts, the final reset of selections and most
 * progress updates go back to the UI thread through progressBarHandler.
 */
package com.valberel.apkbackup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {
	private List<ApkItem> mObjectList = new ArrayList<ApkItem>();
	ListAdapter adapter;
	Drawable icon;
	Button btnBackup, btnSelectAll;
	ListView lv;
	Integer position_in_list;
	private static final String TAG = null;
	/**
	 * Static and bumped by the worker thread per finished item; posted runnables read it when they
	 * run, not when posted.
	 */
	private static int progressBarStatus = 0;
	/**
	 * Reset at each Backup click, counted up by the worker and compared with the selected count in
	 * the final summary.
	 */
	int countsuccesfull = 0;
	int countfaliuler = 0;
	ProgressDialog progressBar;
	/**
	 * Created while the activity is constructed on the main thread, so its posts run on the main
	 * looper.
	 */
	Handler progressBarHandler = new Handler();
	public static final int DIALOG_LOADING = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		lv = findViewById(android.R.id.list);

		btnSelectAll = findViewById(R.id.btn_selectAll);
		btnBackup = findViewById(R.id.btn_Backup);

		btnBackup.setOnClickListener(this);
		btnSelectAll.setOnClickListener(this);

		// The adapter set on the ListView is the one built after loadTasks, because each adapter
		// keeps the list instance it was given and mObjectList is reassigned in between.
		adapter = new ListAdapter(this, R.layout.listview_elements, mObjectList);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v,
					int position, long id) {
				position_in_list = position;
				return false;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// A tap records the position and opens the ListView's context menu; the long-click
				// handler returns false, so that event is not consumed.
				position_in_list = position;
				registerForContextMenu(lv);
				openContextMenu(lv);
			}
		});
		mObjectList = new ArrayList<ApkItem>();
		loadTasks();
		adapter = new ListAdapter(this, R.layout.listview_elements, mObjectList);

		lv.setAdapter(adapter);

		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		mAdView.loadAd(adRequest);
	}

	/**
	 * Requires a BitmapDrawable, since the cast fails for other drawable types; scaling has
	 * filtering off, so pixels are sampled rather than smoothed.
	 */
	public Drawable getScaledIcon(Drawable drawable, int imageWidth,
			int imageHeight) {

		Bitmap original = ((BitmapDrawable) drawable).getBitmap();
		Bitmap scaled = Bitmap.createScaledBitmap(original, imageWidth,
				imageHeight, false);
		return new BitmapDrawable(getResources(), scaled);

	}

	public void addItem(String TaskName, String TaskMemory, Drawable img,
			String App_pakage) {
		ApkItem item = new ApkItem(TaskName, TaskMemory, img, App_pakage);
		mObjectList.add(item);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void onRestart() {
		super.onRestart();
		// The old adapter still points at the previous list, so the list is reloaded and a new
		// adapter set to pick up apps installed or removed while the activity was stopped.
		mObjectList = new ArrayList<ApkItem>();
		loadTasks();
		adapter = new ListAdapter(this, R.layout.listview_elements, mObjectList);

		lv.setAdapter(adapter);
	}

	public void loadTasks() {
		try {
			PackageManager pm = this.getPackageManager();
			List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo packageInfo : packages) {
				Drawable img = null;
				if (isSystem(packageInfo)) {
					continue;
				} else {
					String AppName = getPackageManager()
							.getApplicationLabel(packageInfo).toString();
					String Packname = packageInfo.packageName;
					try {

						// getLaunchIntentForPackage returns null for packages without a launcher
						// activity; the next call then throws and the catch skips the package, so
						// only launchable apps are listed.
						Intent launchIntent = pm
								.getLaunchIntentForPackage(Packname);

						launchIntent.setAction(Intent.ACTION_MAIN);
						launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						launchIntent
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						pm.resolveActivity(launchIntent, 0);

					} catch (Exception ex) {
						continue;
					}

					Log.d(TAG, "Installed package :" + packageInfo.packageName);

					try {
						// If the icon lookup fails the item is still added, with a null image.
						img = pm.getApplicationIcon(packageInfo.packageName);
					} catch (PackageManager.NameNotFoundException e) {

						e.printStackTrace();
					}

					addItem(AppName, "", img, Packname);
					Log.d(TAG,
							"Launch Activity :"
									+ pm.getLaunchIntentForPackage(packageInfo.packageName));

				}

			}
		} catch (SecurityException e) {

		}
	}

	boolean isSystem(ApplicationInfo info) {
		return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_Backup:
			if (checkAvailabilityOfExternalStorage()) {
				countsuccesfull = 0;
				countfaliuler = 0;

				Log.v("ApkBackUp", "ApkBackUp  Butonn clicked ");
				final PackageManager pm = this.getPackageManager();
				// A final copy so the worker and the final runnable can compare the success count
				// against it.
				final int finalcount;
				int count = 0;
				for (ApkItem model : mObjectList) {
					if (model.isSelected()) {
						count++;
					}
				}
				finalcount = count;
				if (finalcount == 0) {
					Toast.makeText(this, "Select at least file",
							Toast.LENGTH_LONG).show();
					break;
				} else {
					progressBar = new ProgressDialog(this);
					progressBar.setCancelable(false);
					progressBar.setMessage("Please Wait");
					progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressBar.setProgress(0);
					// The maximum equals the number of selected items; each item that is copied,
					// skipped or fails with an IOException advances the bar by one.
					progressBar.setMax(finalcount);
					progressBar.show();
					progressBarStatus = 0;

					Thread t = new Thread(new Runnable() {
						public void run() {

							for (ApkItem model : mObjectList) {

								String pakageName = model.getPackName();
								Log.v("ApkBackUp", "ApkBackUp in for loop");

								if (model.isSelected()) {
									Intent launchIntent;
									File apkFile = null;
									try {
										Log.v("ApkBackUp",
												"ApkBackUp item selected "
														+ model.getTaskName());
										// The APK path comes from resolving the launch intent
										// again; any failure here counts as a failure and moves to
										// the next item without advancing the progress bar.
										launchIntent = pm
												.getLaunchIntentForPackage(pakageName);
										launchIntent.setAction(Intent.ACTION_MAIN);
										launchIntent
												.addCategory(Intent.CATEGORY_LAUNCHER);
										launchIntent
												.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										ResolveInfo appInfo = pm
												.resolveActivity(launchIntent,
														0);

										// Getting Origanl apkFile.
										apkFile = new File(
												appInfo.activityInfo.applicationInfo.publicSourceDir);
										Log.v(""
												+ appInfo.activityInfo.applicationInfo.publicSourceDir,
												""
														+ appInfo.activityInfo.applicationInfo.publicSourceDir);

									} catch (Exception ex) {
										countfaliuler++;
										continue;
									}

									FileOutputStream fos = null;
									FileInputStream fis = null;

									// Buffer for read file.
									byte[] buf = new byte[10240];
									// Reading length
									int i = 0;
									File file = null;
									try {
										// Backup file on the external storage
										file = new File(Environment.getExternalStorageDirectory(),
												pakageName + ".apk");

										// An existing backup whose size equals the source APK
										// counts as a success without copying, e.g. a
										// 5,242,880-byte APK with a 5,242,880-byte backup present
										// is skipped.
										if (file.exists()
												&& file.length() == apkFile
														.length()) {
											Log.e("ApkBackUp", "Skeeped"
													+ pakageName);
											progressBarStatus++;
											countsuccesfull++;
											progressBarHandler
													.post(new Runnable() {
														public void run() {
															progressBar.setProgress(progressBarStatus);
														}
													});
											continue;
										}
										// Reading only
										fis = new FileInputStream(apkFile);
										// Writing
										fos = new FileOutputStream(file);
										// Reading fis till i have data
										while ((i = fis.read(buf)) != -1) {
											// Writing data
											fos.write(buf, 0, i);
										}
										fos.flush();
										fos.close();
										Log.v("ApkBackUp", "ApkBackUp :"
												+ apkFile.getName()
												+ "File Write successfully");

										progressBarStatus++;
										countsuccesfull++;
										progressBarHandler.post(new Runnable() {
											public void run() {
												progressBar
														.setProgress(progressBarStatus);
											}
										});

									} catch (IOException e) {
										progressBar
												.setProgress(progressBarStatus);
										progressBarStatus++;
										// getFreeSpace needs API level 9, hence the version check;
										// when the partly written backup is at least as large as
										// the remaining free space, a "Not enough memory" toast is
										// posted.
										if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && file.length() >= file.getFreeSpace()) {
											progressBarHandler
													.post(new Runnable() {
														public void run() {
															Toast.makeText(
																	getApplicationContext(),
																	"Not enough memory",
																	Toast.LENGTH_LONG)
																	.show();
														}
													});
										}
										countfaliuler++;
										Log.v("ApkBackUp",
												"ApkBackUp :"
														+ e.getMessage()
																.toString());
										e.printStackTrace();
									} catch (Exception e) {
										countfaliuler++;
										Log.v("ApkBackUp",
												"ApkBackUp :"
														+ e.getMessage()
																.toString());
										e.printStackTrace();

									} finally {
										try {
											if (fis != null)
												fis.close();
											if (fos != null)
												fos.close();
										} catch (IOException e) {
										}
									}
								} else {
									continue;
								}
							}

							// Runs on the main thread once every item has been processed:
							// dismisses the dialog, clears all selections and refreshes the list
							// before the summary.
							progressBarHandler.post(new Runnable() {
								public void run() {
									progressBar.dismiss();

									for (ApkItem model : mObjectList) {
										model.setSelected(false);
									}
									adapter.notifyDataSetChanged();

									// Skipped items count as successes, so three selected apps
									// with one skipped and two copied still give the full-success
									// message.
									if (countsuccesfull == finalcount)
										Toast.makeText(
												getApplicationContext(),
												finalcount
														+ " sBackup successfully",
												Toast.LENGTH_LONG).show();
									else
										Toast.makeText(
												getApplicationContext(),
												countsuccesfull
														+ " Application backup successfully "
														+ countfaliuler
														+ " failed please check free space",
												Toast.LENGTH_LONG).show();
								}
							});
						}

					});
					t.start();
					break;
				}

			} else
				Toast.makeText(getApplicationContext(),
						"Please insert memory card", Toast.LENGTH_LONG).show();
			break;
		case R.id.btn_selectAll:
			// Toggle: if every item is already selected all are cleared, otherwise all are
			// selected; the flag starts true, so an empty list counts as fully selected and both
			// loops do nothing.
			boolean isAllselected = true;
			for (ApkItem model : mObjectList) {
				if (!model.isSelected()) {
					// not all items are selected
					isAllselected = false;
				}
			}
			// check if all items are already selected
			if (isAllselected) {
				for (ApkItem model : mObjectList) {
					model.setSelected(false);
				}
				// deselect all objetcs
			} else {
				for (ApkItem model : mObjectList) {
					model.setSelected(true);

				}
			}
			adapter.notifyDataSetChanged();
			break;

		}

	}

	protected void onPause() {
		super.onPause();
	}

	public boolean checkAvailabilityOfExternalStorage() {
		// Retrieve the external storage state
		String state = Environment.getExternalStorageState();
		boolean checked = false;
		// compare and return the status
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			checked = true;
		}
		return checked;

	}
}
