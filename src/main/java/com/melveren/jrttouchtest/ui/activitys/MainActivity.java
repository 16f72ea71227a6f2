/*
 * Main screen that hosts five tool pages in a pager that cannot be swiped, so the bottom buttons
 * are the only way to switch pages. onCreate fills the static fragmentMap with one fragment per
 * page index before it attaches the adapter and the page listener. Every touch event passes
 * through dispatchTouchEvent before any page sees it, so the touch point in MultiTouchView follows
 * touches anywhere in the window. When storage permission is answered, the firmware update page
 * (index 4 in the map) refreshes its file search and its buttons.
 */
package com.melveren.jrttouchtest.ui.activitys;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import bitstream.DeviceInfo;

import app.calibrate.ConnectionFragment;
import app.calibrate.EquipmentCalibrateFragment;
import app.calibrate.FirmwareUpdateFragment;
import app.calibrate.SignalCheckFragment;
import app.calibrate.TouchSettingsFragment;

import app.usb.UsbCommunicator;

import com.melveren.jrttouchtest.R;
import com.melveren.jrttouchtest.views.MultiTouchView;
import com.melveren.jrttouchtest.views.MyViewPager;

import device.DeviceDataHolder;

import app.pages.MainPagerAdapter;
import app.pages.PageListener;

import permission.PermissionRequester;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	public boolean created;
	public MyViewPager viewPager;
	public Button firstButton, secondButton, thirdButton, fourthButton, fifthButton, exitButton;//底部button切换
	public ImageView connectStatusView;
	public TextView versionText;
	public MultiTouchView multiTouchView;
	/**
	 * Keyed by page index: 0 connection, 1 signal check, 2 touch settings, 3 calibration, 4
	 * firmware update. The map is static, so it outlives one activity instance; it is cleared in
	 * both onCreate and onDestroy.
	 */
	public static HashMap<Integer, Fragment> fragmentMap = new HashMap<>();
	public TextView languageText;
	public DeviceInfo deviceInfo;

	public MainActivity() {
		created = false;
	}

	@Override
	public final boolean dispatchTouchEvent(final MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (multiTouchView != null) {
					final PointF touchPoint = multiTouchView.touchPoint;
					touchPoint.x = ev.getX();
					touchPoint.y = ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (multiTouchView != null) {
					final PointF touchPoint = multiTouchView.touchPoint;
					touchPoint.x = 0.0f;
					touchPoint.y = 0.0f;
				}
				break;
				default:
					break;
		}
		// The overlay is redrawn on every event, including events that leave the point unchanged.
		if(multiTouchView != null){
			multiTouchView.invalidate();
		}
		// Returns the normal dispatch result, so touch handling inside the pages is not affected
		// by the tracking above.
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState stops the framework from restoring old
		// fragments, so the pages below are always created new.
		super.onCreate(null);
		this.setContentView(R.layout.activity_main);
		Log.d("MainActivity", "onCreate======");
		this.firstButton = this.findViewById(R.id.button_first);
		this.secondButton = this.findViewById(R.id.button_second);
		this.thirdButton = this.findViewById(R.id.button_third);
		this.fourthButton = this.findViewById(R.id.button_fourth);
		this.fifthButton = this.findViewById(R.id.button_fifth);
		this.exitButton = this.findViewById(R.id.btn_exit);
		this.multiTouchView = this.findViewById(R.id.multitouchview);
		this.viewPager = this.findViewById(R.id.viewpager);
		this.versionText = this.findViewById(R.id.tv_version_info);
		this.connectStatusView = this.findViewById(R.id.view_imgview_connect_status);
		this.languageText = this.findViewById(R.id.tv_language);
		final SignalCheckFragment signalCheckFragment = new SignalCheckFragment();
		final TouchSettingsFragment touchSettingsFragment = new TouchSettingsFragment();
		final EquipmentCalibrateFragment equipmentCalibrateFragment = new EquipmentCalibrateFragment();
		final FirmwareUpdateFragment firmwareUpdateFragment = new FirmwareUpdateFragment();
		final ConnectionFragment connectionFragment = new ConnectionFragment();
		// Cleared first so the map holds only the fragments created by this instance.
		MainActivity.fragmentMap.clear();
		MainActivity.fragmentMap.put(1, signalCheckFragment);
		MainActivity.fragmentMap.put(2, touchSettingsFragment);
		MainActivity.fragmentMap.put(3, equipmentCalibrateFragment);
		MainActivity.fragmentMap.put(4, firmwareUpdateFragment);
		MainActivity.fragmentMap.put(0, connectionFragment);
		Log.d("MainActivity", "addItem finished");
		Log.d("MainActivity", "mFragmentMap size:" + MainActivity.fragmentMap.size());
		final MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
		this.viewPager.removeAllViews();
		// A limit of five pages on each side keeps all five pages alive, so switching tabs never
		// destroys a page's views.
		this.viewPager.setOffscreenPageLimit(5);
		this.viewPager.setAdapter(adapter);
		final PageListener pageListener = new PageListener(this);
		this.viewPager.addOnPageChangeListener(pageListener);
		this.firstButton.setOnClickListener(this);
		this.secondButton.setOnClickListener(this);
		this.thirdButton.setOnClickListener(this);
		this.fourthButton.setOnClickListener(this);
		this.fifthButton.setOnClickListener(this);
		this.exitButton.setOnClickListener(this);
		// Starts on the connection page and turns swiping off, so the buttons in onClick are the
		// only way to change pages.
		this.viewPager.setCurrentItem(0);
		this.viewPager.setScrollable(false);
		this.updateTabSelection(0);
		this.connectStatusView.setSelected(false);
		// Shows the version name with a "v" prefix, for example "v1.2"; if the lookup fails, the
		// text is just "v".
		this.versionText.setText("v" + getAppVersionName(getApplicationContext()));
		updateTextByLanguageCode();
	}

	/**
	 * Looks up this app's own package. If NameNotFoundException is thrown, it prints the trace and
	 * returns an empty string.
	 */
	private static String getAppVersionName(final Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	@Override
	public final void onDestroy() {
		// Unregisters the USB communicator's receiver from the context it holds. Any exception,
		// such as one for a receiver that is already unregistered, is swallowed so the rest of
		// teardown still runs.
		final UsbCommunicator usbCommunicator = UsbCommunicator.getInstance(this.getApplicationContext());
		Objects.requireNonNull(usbCommunicator);
		try {
			if (usbCommunicator.context != null) {
				if (usbCommunicator.receiver != null) {
					usbCommunicator.context.unregisterReceiver(usbCommunicator.receiver);
				}
			}
		} catch (Exception ignored) {
		}
		// Detaches the adapter and drops the pager, then clears the static map so no fragment of
		// this instance stays reachable through it.
		if (this.viewPager != null) {
			this.viewPager.removeAllViews();
			this.viewPager.setAdapter(null);
			this.viewPager = null;
		}
		if (MainActivity.fragmentMap != null) {
			MainActivity.fragmentMap.clear();
		}
		super.onDestroy();
		Log.d("MainActivity", "end onDestroy");
	}
	
	/**
	 * For positions 0–4, exactly one of the five tab buttons ends up selected. Cases 0–3 break out
	 * and clear the fifth button after the switch, case 4 selects the fifth button and returns
	 * early, and any other position changes nothing.
	 */
	public final void updateTabSelection(final int position) {
		switch (position) {
			case 0:
				this.firstButton.setSelected(true);
				this.secondButton.setSelected(false);
				this.thirdButton.setSelected(false);
				this.fourthButton.setSelected(false);
				break;
			case 1:
				this.firstButton.setSelected(false);
				this.secondButton.setSelected(true);
				this.thirdButton.setSelected(false);
				this.fourthButton.setSelected(false);
				break;
			case 2:
				this.firstButton.setSelected(false);
				this.secondButton.setSelected(false);
				this.thirdButton.setSelected(true);
				this.fourthButton.setSelected(false);
				break;
			case 3:
				this.firstButton.setSelected(false);
				this.secondButton.setSelected(false);
				this.thirdButton.setSelected(false);
				this.fourthButton.setSelected(true);
				break;
			case 4:
				this.firstButton.setSelected(false);
				this.secondButton.setSelected(false);
				this.thirdButton.setSelected(false);
				this.fourthButton.setSelected(false);
				this.fifthButton.setSelected(true);
				return;
			default:
				return;
		}
		this.fifthButton.setSelected(false);
	}
	
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.button_first: {
				this.viewPager.setCurrentItem(0);
				break;
			}
			case R.id.button_second: {
				this.viewPager.setCurrentItem(1);
				break;
			}
			case R.id.button_third: {
				this.viewPager.setCurrentItem(2);
				break;
			}
			case R.id.button_fourth: {
				this.viewPager.setCurrentItem(3);
				break;
			}
			case R.id.button_fifth: {
				this.viewPager.setCurrentItem(4);
				break;
			}
			case R.id.btn_exit: {
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			}
		}
	}
	
	@Override
	public final void onSaveInstanceState(final Bundle outState, final PersistableBundle outPersistentState) {
	}
	
	private void updateTextByLanguageCode() {
		final int code = getSystemLanguageCode();
		// The code indexes languageNames directly, so the array needs entries for every code from
		// 0 to 2.
		this.languageText.setText(DeviceDataHolder.languageNames[code]);
	}

	// 0: simplified Chinese (default), 1: traditional Chinese, 2: English
	private int getSystemLanguageCode() {
		// Builds a tag from the language, adding "_" and the country when a country is set. For
		// example, zh with CN gives "zh_CN", which matches no case and falls to the default 0.
		// "zh_TW" gives 1, and "en_US" gives 2.
		String language = "";
		final Context context = getApplicationContext();
		if (context != null) {
			final Locale locale = context.getResources().getConfiguration().locale;
			language = locale.getLanguage();
			final String country = locale.getCountry();
			if (!TextUtils.isEmpty(country)) {
				language = language + "_" + country;
			}
		}
		if (language.equals("zh")) {
			return 0;
		} else if (language.equals("zh_TW") || language.equals("zh_")) {
			return 1;
		} else if (language.equals("en") || language.startsWith("en_")) {
			return 2;
		}
		return 0;
	}
	
	@Override
	public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the code that PermissionRequester asks with is handled.
		if (requestCode == PermissionRequester.REQUEST_CODE) {
			// Starts as true, so an empty result array counts as granted and still leads to the
			// file search below.
			boolean isStoragePermission = true;
			if (grantResults.length > 0) {
				for (int i = 0, length = grantResults.length; i < length; ++i) {
					// Each denied permission shows one toast.
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						isStoragePermission = false;
						Toast.makeText(this, this.getResources().getString(R.string.page_firmware_update_io_permission_failed_toast), Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Index 4 is the firmware update page put in the map in onCreate; requireNonNull
			// throws if the map has been cleared.
			final FirmwareUpdateFragment firmwareUpdateFragment = (FirmwareUpdateFragment) MainActivity.fragmentMap.get(4);
			Objects.requireNonNull(firmwareUpdateFragment);
			if (isStoragePermission) {
				firmwareUpdateFragment.searchFiles();
				// After the search, the start and stop buttons are shown only if the fragment
				// itself reports storage permission. If any permission was denied, the page is
				// left unchanged.
				if (firmwareUpdateFragment.hasStoragePermission()) {
					firmwareUpdateFragment.startButton.setVisibility(View.VISIBLE);
					firmwareUpdateFragment.stopButton.setVisibility(View.VISIBLE);
				} else {
					firmwareUpdateFragment.startButton.setVisibility(View.INVISIBLE);
					firmwareUpdateFragment.stopButton.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

}
