/*
 * Screen where the user chooses how to reach a thermal printer and sets print options, all saved
 * through MyTool's shared-preference helpers. The connection can be Bluetooth, USB, Wi-Fi, or a
 * fourth port that exists only on AP02 models. onCreate runs init first, which gets the
 * PrinterManager shared through MyApplication and may show the first-run privacy,
 * overlay-permission or activation dialog. initView then reads the saved values into the labels,
 * and addListener wires each row to a list or input dialog that saves the chosen index and redraws
 * its label. A connect attempt goes through the shared PrinterManager, and its result arrives as
 * an Integer EventBus event at handlePrinterStatus, which closes the progress dialog and updates
 * the connect button.
 */
package com.calviren.printservice.printerservice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calviren.printservice.MyApplication;
import com.calviren.printservice.R;
import com.calviren.printservice.dialog.BasicListDialog;
import com.calviren.printservice.dialog.BlueDeviceDialog;
import com.calviren.printservice.dialog.CustomProcessDialog;
import com.calviren.printservice.dialog.UsbDeviceDialog;
import com.calviren.printservice.printerservice.tools.Constent;
import com.calviren.printservice.printerservice.tools.MyTool;
import com.calviren.printservice.util.MyToast;
import com.rt.printerlibrary.cmd.Cmd;
import com.rt.printerlibrary.cmd.EscFactory;
import com.rt.printerlibrary.enumerate.SettingEnum;
import com.rt.printerlibrary.factory.cmd.CmdFactory;
import com.rt.printerlibrary.factory.printer.PrinterFactory;
import com.rt.printerlibrary.factory.printer.ThermalPrinterFactory;
import com.rt.printerlibrary.posdevice.RTPosDevice;
import com.rt.printerlibrary.setting.TextSetting;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrintServiceSettingActivity extends Activity {

	/**
	 * Same instance MyApplication holds: init reuses an existing manager or creates one and stores
	 * it on the application object, so the app keeps one connection holder across launches of this
	 * screen.
	 */
	private PrinterManager printerManager = null;

	/**
	 * Filled only when the Bluetooth chooser is requested; a null result there means the device
	 * has no Bluetooth adapter.
	 */
	private BluetoothAdapter mBluetoothAdapter;

	private ImageButton ibAboutUs;
	private TextView select_device;
	private TextView tv_selet_papertype, tv_selet_fontsize, tv_printerType, tv_connectType, tv_paperratio, tv_pagespace, tv_effect,tv_margin, tv_bottommargin;
	private RelativeLayout fragment_connet;
	private RelativeLayout rl_papertype, rl_fontsize, rl_printerType, rl_connectType, rl_paperratio, rl_pagespace, rl_effect, rl_margin, rl_bottommargin;
	private TextView connect_device, print_test, print_msg;

	/**
	 * Label arrays loaded from resources in init. The saved preference values are positions in
	 * these arrays, so their order must match the index mapping in the set...Text methods.
	 */
	private String[] paperTypeList, fontSizeList, connectType, printerTypeArray,activationCode;
	/**
	 * 申请定位权限的requestCode
	 */
	private final int PERMS_REQUEST_CODE = 200;
	private Context context;

	/**
	 * Kept equal to Constent.SP_CONNECT_TYPE by selectPort; value 3 is only reachable when
	 * connectType holds the four-entry AP02 list.
	 */
	private int conType = 0; //0:bluetooth; 1:usb; 2:wifi; 3:AP03
	private int printerType = 58; // или 80, 104
	private float paterRatio = 2.0f; // 打印次数

	/**
	 * Created in init from ThermalPrinterFactory. In this file it is only checked for null before
	 * test printing and when labelling the connect button; bytes are written through
	 * printerManager.
	 */
	private RTPosDevice rtPrinter = null;
	private PrinterFactory printerFactory;

	/**
	 * Choosers are kept after they are shown so Connect_Device can read the device last picked in
	 * them; each stays null until the user opens it.
	 */
	private BlueDeviceDialog blueDeviceDialog = null;
	private UsbDeviceDialog usbDeviceDialog = null;

	/**
	 * Resolved from the saved address or vendor/product ids in initView and selectPort; used here
	 * only to fill the select_device label.
	 */
	private UsbDevice mUsbDevice = null;
	private BluetoothDevice mBTDevice = null;

	/**
	 * One progress dialog reused across connect attempts and closed by handlePrinterStatus.
	 */
	private CustomProcessDialog mProcessDialog = null;
	/**
	 * Set in init before any label is drawn; it switches the connect-type labels to the AP02 list
	 * and turns on the rule that ties type 3 to the 58 mm width.
	 */
	private boolean isAP02Model = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init must run before initView, because initView indexes the label arrays and, for a
		// saved USB device, uses the context field, and init sets both.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_service_setting);
		init();
		initView();
		addListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The connection lives in the shared PrinterManager, so the button text is read again on
		// every resume instead of being kept from before the pause.
		if (getApp().getPrinterManager().getIsConnect()) {
			connect_device.setText(R.string.disconnect);
		} else connect_device.setText(R.string.connect);
		// Registration lasts only from onResume to onPause, so handlePrinterStatus receives status
		// events only while this screen is in the foreground; the pairing also keeps register and
		// unregister calls balanced.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initView() {
		select_device = findViewById(R.id.select_device);
		tv_selet_papertype = findViewById(R.id.tv_selet_papertype);
		tv_selet_fontsize = findViewById(R.id.tv_selet_fontsize);
		tv_printerType = findViewById(R.id.tv_printertype);
		tv_connectType = findViewById(R.id.tv_connecttype);
		tv_paperratio = findViewById(R.id.tv_paperratio);

		fragment_connet = findViewById(R.id.fragment_connect_relative);
		rl_papertype = findViewById(R.id.rl_papertype);
		rl_fontsize = findViewById(R.id.rl_fontsize);
		rl_connectType = findViewById(R.id.rl_connecttype);
		rl_printerType = findViewById(R.id.rl_printertype);
		rl_paperratio = findViewById(R.id.rl_paperratio);
		rl_pagespace= findViewById(R.id.rl_pagespace);
		tv_pagespace = findViewById(R.id.tv_pagespace);
		rl_effect = findViewById(R.id.rl_effect);
		tv_effect = findViewById(R.id.tv_effect);
		rl_margin = findViewById(R.id.rl_margin);
		tv_margin = findViewById(R.id.tv_margin);
		rl_bottommargin = findViewById(R.id.rl_bottommargin);
		tv_bottommargin = findViewById(R.id.tv_bottommargin);
		connect_device = findViewById(R.id.connect_device);
		print_test = findViewById(R.id.print_test);
		print_msg = findViewById(R.id.print_msg);
		ibAboutUs = findViewById(R.id.ib_about_us);

		// Restores the last printer width (58 by default), connection type (0, Bluetooth) and
		// ratio (2.0) before any label is drawn.
		printerType = MyTool.getSPInt(getApplicationContext(), Constent.SP_PRINTER_TYPE, 58);
		conType = MyTool.getSPInt(getApplicationContext(), Constent.SP_CONNECT_TYPE, 0);
		paterRatio = MyTool.getSPFloat(getApplicationContext(), Constent.SP_TIMES, 2.0f);
		tv_paperratio.setText(String.valueOf(paterRatio));

		// Resolves the saved devices again; each is null when nothing was saved or MyTool's lookup
		// finds no match.
		mUsbDevice = getUsbDevice();
		mBTDevice = getBTDevice();

		setPaperTypeText(); //默认的纸张类型
		setFontSizeText(); //默认的字体大小
		setConnectTypeText(); //默认连接方式
		setPrinterTypeText(); //默认的打印机纸张类型
		setPageSpaceText();
		setEffectText();
		setMarginText();
		setBottomMarginText();
		switch (conType) {
			case 0: {
				if (mBTDevice != null) {
					select_device.setText(mBTDevice.getName() + " [" + mBTDevice.getAddress() + "]");
				} else {
					select_device.setText(R.string.pls_select_bt_device);
				}
				break;
			}
			case 1: {
				if (mUsbDevice != null) {
					select_device.setText(context.getResources().getString(R.string.print_device) + mUsbDevice.getDeviceId());
				} else {
					select_device.setText(R.string.pls_select_usb_device);
				}
				break;
			}
			case 2: {
				String strIp = MyTool.getSPString(getApplicationContext(), Constent.SP_WIFI_IP, "192.168.0.0");
				String strPort = MyTool.getSPString(getApplicationContext(), Constent.SP_WIFI_PORT, "9100");
				select_device.setText(strIp + " : " + strPort);
				break;
			}
			case 3: {
				select_device.setText(R.string.tip_AP02_default_com);
				break;
			}
			default: {
				if (mBTDevice != null) {
					select_device.setText(mBTDevice.getName() + " [" + mBTDevice.getAddress() + "]");
				} else {
					select_device.setText(R.string.pls_select_bt_device);
				}
				break;
			}

		}

	}

	public MyApplication getApp() {
		// The cast only works when MyApplication is the application class declared for the app;
		// any other class throws ClassCastException here.
		return (MyApplication) getApplicationContext();
	}

	private void init() {
		// Reuses the manager created on an earlier launch so an open connection is kept; on first
		// launch it creates the manager and publishes it on the application object.
		printerManager = getApp().getPrinterManager();
		if (printerManager == null) {
			printerManager = new PrinterManager(getApplicationContext());
			getApp().setPrinterManager(printerManager);
		}
		// First-run consent is checked only for one package name, and the consent dialog appears
		// until SP_LAUNCHER is saved as true. The overlay note is shown here only when consent is
		// not pending; otherwise showLauncherCheckDialog shows it after the user agrees, so the
		// two dialogs do not open together.
		if (MyTool.getAppName(getApplicationContext()).equals("com.calviren.printservice")
				&& !MyTool.getSPBoolean(getApplication(), Constent.SP_LAUNCHER, false)) {
			/**
			 * 用户隐私政策
			 */
			showLauncherCheckDialog();
		} else if (!MyTool.checkDrawOverlays(getApplicationContext())) {
			String title = getResources().getString(R.string.tip_overlays_title);
			String note = getResources().getString(R.string.tip_overlays_note);
			showNoteDialog(title, note);
		}

		// Chooses the connect-type label list; the AP02 list adds a fourth entry, which becomes
		// connection type 3.
		if(MyTool.isAP02Model(getApplicationContext())) {
			isAP02Model = true;
			connectType = getResources().getStringArray(R.array.connect_type_ap02);
		}else{
			connectType = getResources().getStringArray(R.array.connect_type); //蓝牙、USB、Wifi
		}
		paperTypeList = getResources().getStringArray(R.array.paper_type);
		fontSizeList = getResources().getStringArray(R.array.font_size); // 字体大小列表
		printerTypeArray = getResources().getStringArray(R.array.printer_type);  //58mm、80mm、104mm
		activationCode = getResources().getStringArray(R.array.activation_code); //激活码列表

		// Application context kept for toasts and resources used in listener code; initView's USB
		// label also reads it.
		context = getBaseContext().getApplicationContext();
		printerFactory = new ThermalPrinterFactory();
		rtPrinter = printerFactory.create();
		// The activation prompt applies only to the other package name checked here, when
		// MyTool.checkActivation allows it and SP_ACTIVATIONCODE is not 1. A failed attempt saves
		// 0, so the prompt comes back on the next launch.
		if(MyTool.getAppName(getApplicationContext()).equals("com.polpos.printservice") && MyTool.checkActivation()){
			if(MyTool.getSPInt(getApplicationContext(), Constent.SP_ACTIVATIONCODE, -1) != 1){
				showActivationCodeDialog();
			}

		}

	}

	private void addListener() {
		// Both a row layout and its text view get the same listener, so a tap on either one opens
		// the same dialog; fragment_connet opens the chooser for the current connection type.
		fragment_connet.setOnClickListener(new Select_Device());
		rl_papertype.setOnClickListener(new Select_PaperType());
		rl_fontsize.setOnClickListener(new Select_FontSize());
		rl_printerType.setOnClickListener(new SelectPrintType());
		rl_connectType.setOnClickListener(new SelectConnectType());
		rl_paperratio.setOnClickListener(new setPaperRatio());
		rl_pagespace.setOnClickListener(new selectPageSpace());
		tv_pagespace.setOnClickListener(new selectPageSpace());
		rl_effect.setOnClickListener(new selectEffect());
		tv_effect.setOnClickListener(new selectEffect());
		rl_margin.setOnClickListener(new selectMargin());
		rl_bottommargin.setOnClickListener(new selectBottomMargin());
		tv_bottommargin.setOnClickListener(new selectBottomMargin());
		tv_paperratio.setOnClickListener(new setPaperRatio());
		tv_selet_papertype.setOnClickListener(new Select_PaperType());
		tv_selet_fontsize.setOnClickListener(new Select_FontSize());
		tv_connectType.setOnClickListener(new SelectConnectType());
		tv_printerType.setOnClickListener(new SelectPrintType());
		connect_device.setOnClickListener(new Connect_Device());
		print_test.setOnClickListener(new PrintTest());
		print_msg.setOnClickListener(new PrintMsg());
		ibAboutUs.setOnClickListener(new aboutUs());
	}

	private void selectPort(int index) {
		// Changing the port always drops the current connection first, then shows the saved device
		// for the new type and saves conType. Example: choosing index 1 with saved USB ids shows
		// that device's id; with no ids saved it shows the select-USB prompt.
		doDisConnect();
		switch (index) {
		case 0: //BT
			mBTDevice = getBTDevice();
			if (mBTDevice != null) {
				select_device.setText(mBTDevice.getName() + " [" + mBTDevice.getAddress() + "]");
			} else {
				select_device.setText(R.string.pls_select_bt_device);
			}
			conType = 0;
			break;
		case 1: //USB
			mUsbDevice = getUsbDevice();
			if (mUsbDevice != null) {
				select_device.setText(context.getResources().getString(R.string.print_device) + mUsbDevice.getDeviceId());
			} else {
				select_device.setText(R.string.pls_select_usb_device);
			}
			conType = 1;
			break;

		case 2: //WIFI
			String strIp = MyTool.getSPString(getApplicationContext(), Constent.SP_WIFI_IP, "192.168.0.0");
			String strPort = MyTool.getSPString(getApplicationContext(), Constent.SP_WIFI_PORT, "9100");
			select_device.setText(strIp + " : " + strPort);
			conType = 2;
			break;

		// The fourth port is tied to the 58 mm width: the label and SP_PRINTER_TYPE are forced to
		// the first printer type, and SelectPrintType then ignores taps on the width row.
		case 3: //AP03
			select_device.setText(getResources().getString(R.string.tip_AP02_default_com));
			tv_printerType.setText(printerTypeArray[0]);
			MyTool.saveSPInt(getApplicationContext(),Constent.SP_PRINTER_TYPE, 58);
			conType = 3;
			break;

		// Out-of-range positions are treated as Bluetooth, so this method only ever saves 0 to 3.
		default:
			select_device.setText(R.string.pls_select_bt_device);
			conType = 0;
			break;
		}
		MyTool.saveSPInt(getApplicationContext(), Constent.SP_CONNECT_TYPE, conType);
	}

	private void setFontSizeText() {
		// The stored value is the position picked in showFontSizeDialog. Positions 0 to 8 select
		// that entry of fontSizeList, and any other value shows the choose prompt.
		int type = MyTool.getSPInt(getApplicationContext(), Constent.SP_FONT_SIZE, 0);
		switch (type) {

		case 0:
			tv_selet_fontsize.setText(fontSizeList[0]);
			break;
		case 1:
			tv_selet_fontsize.setText(fontSizeList[1]);
			break;
		case 2:
			tv_selet_fontsize.setText(fontSizeList[2]);
			break;
		case 3:
			tv_selet_fontsize.setText(fontSizeList[3]);
			break;
		case 4:
			tv_selet_fontsize.setText(fontSizeList[4]);
			break;
		case 5:
			tv_selet_fontsize.setText(fontSizeList[5]);
			break;
		case 6:
			tv_selet_fontsize.setText(fontSizeList[6]);
			break;
		case 7:
			tv_selet_fontsize.setText(fontSizeList[7]);
			break;
		case 8:
			tv_selet_fontsize.setText(fontSizeList[8]);
			break;
		default:
			tv_selet_fontsize.setText(getResources().getText(R.string.tip_choose_fontsize));
			break;
		}
	}

	private void showFontSizeDialog() {
		final BasicListDialog fontChooseDialog = new BasicListDialog();
		// The dialog list is a copy of fontSizeList, so the clicked position is the same array
		// index that setFontSizeText reads back.
		ArrayList<String> contentList = new ArrayList<>(Arrays.asList(fontSizeList));
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.tip_choose_fontsize));
		args.putStringArrayList("list", contentList);
		fontChooseDialog.setArguments(args);
		fontChooseDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				tv_selet_fontsize.setText(parent.getAdapter().getItem(position).toString());
				MyTool.saveSPInt(getApplicationContext(), Constent.SP_FONT_SIZE, position);
				fontChooseDialog.dismiss();
			}
		});
		fontChooseDialog.show(getFragmentManager(), null);
	}

	private void showEffectDialog() {
		final BasicListDialog effectDialog = new BasicListDialog();
		// Entries are added as image, second image, then text, so positions 0, 1 and 2 line up
		// with the cases in setEffectText.
		ArrayList<String> contentList = new ArrayList<>();
		String text = getResources().getString(R.string.str_effectchar);
		String pic1 = getResources().getString(R.string.str_effectpic);
		String pic2 = getResources().getString(R.string.str_effectpic2);
		contentList.add(pic1);
		contentList.add(pic2);
		contentList.add(text);
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.tip_effect));
		args.putStringArrayList("list", contentList);
		effectDialog.setArguments(args);
		effectDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The label is redrawn from the saved value rather than from the clicked item, so
				// setEffectText stays the only mapping from value to text.
				MyTool.saveSPInt(getApplicationContext(), Constent.SP_EFFECT, position);
				setEffectText();
				effectDialog.dismiss();
			}
		});
		effectDialog.show(getFragmentManager(), null);
	}

	private void showMarginDialog() {
		final BasicListDialog marginDialog = new BasicListDialog();
		// The margin list runs big, medium, small (positions 0, 1, 2), which is the reverse of the
		// page-space list; setMarginText follows the same order.
		ArrayList<String> contentList = new ArrayList<>();
		String big = getResources().getString(R.string.str_bigspace);
		String mid = getResources().getString(R.string.str_mediumspace);
		String small = getResources().getString(R.string.str_smallspace);
		contentList.add(big);
		contentList.add(mid);
		contentList.add(small);
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.tip_margin));
		args.putStringArrayList("list", contentList);
		marginDialog.setArguments(args);
		marginDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyTool.saveSPInt(getApplicationContext(), Constent.SP_MARGIN, position);
				setMarginText();
				marginDialog.dismiss();
			}
		});
		marginDialog.show(getFragmentManager(), null);
	}

	private void  setMarginText() {
		// Unknown values show the big-space text, the same as the default value 0.
		int type = MyTool.getSPInt(getApplicationContext(), Constent.SP_MARGIN, 0);
		switch(type){
			case 0:
				tv_margin.setText(getResources().getString(R.string.str_bigspace));
				break;
			case 1:
				tv_margin.setText(getResources().getString(R.string.str_mediumspace));
				break;
			case 2:
				tv_margin.setText(getResources().getString(R.string.str_smallspace));
				break;
			default:
				tv_margin.setText(getResources().getString(R.string.str_bigspace));
				break;
		}

	}

	private void showBottomMarginDialog() {
		final BasicListDialog bottomMarginDialog = new BasicListDialog();
		ArrayList<String> contentList = new ArrayList<>();
		// Ten entries, "1" to "10"; the saved value is the position, which is one less than the
		// number shown.
		for(int i = 0; i<10; i++){
			contentList.add(""+(i+1));
		}
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.tip_marginbottom));
		args.putStringArrayList("list", contentList);
		bottomMarginDialog.setArguments(args);
		bottomMarginDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyTool.saveSPInt(getApplicationContext(), Constent.SP_BOTTOM_MARGIN, position);
				setBottomMarginText();
				bottomMarginDialog.dismiss();
			}
		});
		bottomMarginDialog.show(getFragmentManager(), null);
	}

	private void  setBottomMarginText() {
		// The default -1 means nothing was saved and falls into the default branch, which shows
		// "5". Example: picking "7" saves 6, and case 6 shows "7" again.
		int type = MyTool.getSPInt(getApplicationContext(), Constent.SP_BOTTOM_MARGIN, -1);
		switch(type){
			case 0:
				tv_bottommargin.setText("1");
				break;
			case 1:
				tv_bottommargin.setText("2");
				break;
			case 2:
				tv_bottommargin.setText("3");
				break;
			case 3:
				tv_bottommargin.setText("4");
				break;
			case 4:
				tv_bottommargin.setText("5");
				break;
			case 5:
				tv_bottommargin.setText("6");
				break;
			case 6:
				tv_bottommargin.setText("7");
				break;
			case 7:
				tv_bottommargin.setText("8");
				break;
			case 8:
				tv_bottommargin.setText("9");
				break;
			case 9:
				tv_bottommargin.setText("10");
				break;
			default:
				tv_bottommargin.setText("5");
				break;
		}

	}


	private void setEffectText() {
		// Values 0 and 1 are the two image modes and 2 is text; showPrinterTypeDialog also writes
		// this value when the width changes.
		int type = MyTool.getSPInt(getApplicationContext(), Constent.SP_EFFECT, 0);

		switch(type){
			case 0:
				tv_effect.setText(getResources().getString(R.string.str_effectpic));
				break;
			case 1:
				tv_effect.setText(getResources().getString(R.string.str_effectpic2));
				break;
			case 2:
				tv_effect.setText(getResources().getString(R.string.str_effectchar));
				break;
			default:
				tv_effect.setText(getResources().getString(R.string.str_effectpic));
				break;
		}

	}

	private void showPageSpaceDialog() {
		final BasicListDialog pageSpaceDialog = new BasicListDialog();
		// Order small, medium, big gives positions 0, 1 and 2, the order setPageSpaceText expects.
		ArrayList<String> contentList = new ArrayList<>();
		String small = getResources().getString(R.string.str_smallspace);
		String mid = getResources().getString(R.string.str_mediumspace);
		String big = getResources().getString(R.string.str_bigspace);
		contentList.add(small);
		contentList.add(mid);
		contentList.add(big);
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.tip_pagespace));
		args.putStringArrayList("list", contentList);
		pageSpaceDialog.setArguments(args);
		pageSpaceDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MyTool.saveSPInt(getApplicationContext(), Constent.SP_PAGE_SPACE, position);
				setPageSpaceText();
				pageSpaceDialog.dismiss();
			}
		});
		pageSpaceDialog.show(getFragmentManager(), null);
	}

	private void setPageSpaceText() {
		int type = MyTool.getSPInt(getApplicationContext(), Constent.SP_PAGE_SPACE, 0);

		switch(type){
			case 0:
				tv_pagespace.setText(getResources().getString(R.string.str_smallspace));
				break;
			case 1:
				tv_pagespace.setText(getResources().getString(R.string.str_mediumspace));
				break;
			case 2:
				tv_pagespace.setText(getResources().getString(R.string.str_bigspace));
				break;
			default:
				tv_pagespace.setText(getResources().getString(R.string.str_smallspace));
				break;
		}

	}

	private void showPrinterTypeDialog() {
		final BasicListDialog printerTypeDialog = new BasicListDialog();
		// List positions follow printerTypeArray: 0 is 58 mm, 1 is 80 mm, 2 is 104 mm.
		ArrayList<String> contentList = new ArrayList<>(Arrays.asList(printerTypeArray));
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.tip_choose_printertype));
		args.putStringArrayList("list", contentList);
		printerTypeDialog.setArguments(args);
		printerTypeDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A width change drops any open connection before the new value is saved.
				doDisConnect();
				tv_printerType.setText(parent.getAdapter().getItem(position).toString());
				// The position is converted to a width number, so SP_PRINTER_TYPE holds 58, 80 or
				// 104 rather than an index. The effect resets to 0 for 58 and 80 and to 1 for 104,
				// and its label is redrawn.
				if(position == 0) { //58mm
					MyTool.saveSPInt(getApplicationContext(), Constent.SP_PRINTER_TYPE, 58);
					MyTool.saveSPInt(getApplicationContext(), Constent.SP_EFFECT, 0 );
					setEffectText();
				}else if(position == 1){ //80mm
					MyTool.saveSPInt(getApplicationContext(), Constent.SP_PRINTER_TYPE, 80);
					MyTool.saveSPInt(getApplicationContext(), Constent.SP_EFFECT, 0 );
					setEffectText();
				}else if(position == 2){ //104mm
					MyTool.saveSPInt(getApplicationContext(), Constent.SP_PRINTER_TYPE, 104);
					MyTool.saveSPInt(getApplicationContext(), Constent.SP_EFFECT, 1 );
					setEffectText();
				}

				printerTypeDialog.dismiss();
			}
		});
		printerTypeDialog.show(getFragmentManager(), null);
	}

	private void setPrinterTypeText() {
		// Turns the saved width back into an index into printerTypeArray; any value other than 58,
		// 80 or 104 shows the choose prompt.
		int type = MyTool.getSPInt(getApplicationContext(), Constent.SP_PRINTER_TYPE, 58);
		int connectType = MyTool.getSPInt(getApplicationContext(), Constent.SP_CONNECT_TYPE, 0);

		// On AP02 models with connection type 3, the width is forced to 58 and written back,
		// matching what selectPort does for that port.
		if(isAP02Model) {
			if (connectType == 3) {
				tv_printerType.setText(printerTypeArray[0]);
				MyTool.saveSPInt(getApplicationContext(), Constent.SP_PRINTER_TYPE, 58);
			}else{
				switch (type) {
					case 58:
						tv_printerType.setText(printerTypeArray[0]);
						break;
					case 80:
						tv_printerType.setText(printerTypeArray[1]);
						break;
					case 104:
						tv_printerType.setText(printerTypeArray[2]);
						break;
					default:
						tv_printerType.setText(getResources().getText(R.string.tip_choose_printertype));
						break;
				}
			}

		}else {
			switch (type) {
				case 58:
					tv_printerType.setText(printerTypeArray[0]);
					break;
				case 80:
					tv_printerType.setText(printerTypeArray[1]);
					break;
				case 104:
					tv_printerType.setText(printerTypeArray[2]);
					break;
				default:
					tv_printerType.setText(getResources().getText(R.string.tip_choose_printertype));
					break;
			}
		}

	}

	private void showConnectTypeDialog() {
		final BasicListDialog connectTypeDialog = new BasicListDialog();
		ArrayList<String> contentList = new ArrayList<>(Arrays.asList(connectType));
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.tip_choose_connecttype));
		args.putStringArrayList("list", contentList);
		connectTypeDialog.setArguments(args);
		connectTypeDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is used directly as conType inside selectPort, which also saves it,
				// so the list order must match that method's cases 0 to 3.
				tv_connectType.setText(parent.getAdapter().getItem(position).toString());
				selectPort(position);
				// 保存
				MyTool.saveSPInt(getApplicationContext(), Constent.SP_CONNECT_TYPE, position);
				connectTypeDialog.dismiss();
			}
		});
		connectTypeDialog.show(getFragmentManager(), null);
	}

	private void setConnectTypeText() {
		// Type 3 maps to a label only on AP02 models, because only that list has a fourth entry;
		// elsewhere 3 shows the choose prompt.
		int type = MyTool.getSPInt(getApplicationContext(), Constent.SP_CONNECT_TYPE, 0);
		if(isAP02Model) {
			switch (type) {
				case 0: //Blutooth
					tv_connectType.setText(connectType[0]);
					break;
				case 1: //USB
					tv_connectType.setText(connectType[1]);
					break;
				case 2: //WIFI
					tv_connectType.setText(connectType[2]);
					break;
				case 3: //AP03
					tv_connectType.setText(connectType[3]);
					break;
				default:
					tv_connectType.setText(getResources().getText(R.string.tip_choose_connecttype));
					break;
			}

		}else{
			switch (type) {
				case 0: //Blutooth
					tv_connectType.setText(connectType[0]);
					break;
				case 1: //USB
					tv_connectType.setText(connectType[1]);
					break;
				case 2: //WIFI
					tv_connectType.setText(connectType[2]);
					break;
				default:
					tv_connectType.setText(getResources().getText(R.string.tip_choose_connecttype));
					break;
			}
		}

	}

	private void setPaperTypeText() {
		// The saved paper type is a list position from 0 to 3; other values show the choose
		// prompt.
		int type = MyTool.getSPInt(getApplicationContext(), Constent.SP_PAPER_TYPE, 0);
		switch (type) {
		case 0:
			tv_selet_papertype.setText(paperTypeList[0]);
			break;
		case 1:
			tv_selet_papertype.setText(paperTypeList[1]);
			break;
		case 2:
			tv_selet_papertype.setText(paperTypeList[2]);
			break;
		case 3:
			tv_selet_papertype.setText(paperTypeList[3]);
			break;
		default:
			tv_selet_papertype.setText(getResources().getText(R.string.tip_choose_paper_type));
			break;
		}
	}

	private void showPaperTypeDialog() {
		final BasicListDialog paperTypeDialog = new BasicListDialog();
		// The saved value is the clicked position in paperTypeList, which setPaperTypeText reads
		// back.
		ArrayList<String> contentList = new ArrayList<>(Arrays.asList(paperTypeList));
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.tip_choose_paper_type));
		args.putStringArrayList("list", contentList);
		paperTypeDialog.setArguments(args);
		paperTypeDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				tv_selet_papertype.setText(parent.getAdapter().getItem(position).toString());
				MyTool.saveSPInt(getApplicationContext(), Constent.SP_PAPER_TYPE, position);
				paperTypeDialog.dismiss();
			}
		});
		paperTypeDialog.show(getFragmentManager(), null);
	}

	/**
	 * Test printer
	 */
	private void printTest() {
		// Connection state is read from the manager on the application object, which after init is
		// the same instance as printerManager.
		if (!getApp().getPrinterManager().getIsConnect()) {
			MyToast.show(context.getString(R.string.pleconnectprinter));
		} else {
			// For Wi-Fi, checkWifiState() codes WIFI_VERY_WEAK and WIFI_WEAK stop the print with
			// the weak-signal tip.
			if(conType == 2) {
				int wifiStatus = MyTool.checkWifiState(getApplicationContext());
				if (wifiStatus == Constent.WIFI_VERY_WEAK || wifiStatus == Constent.WIFI_WEAK) {
					MyToast.show(context.getString(R.string.tip_weaksignal));
					return;
				}
			}
			// An encoding error while building the text is only printed to the log; nothing is
			// sent and no message is shown.
			try {
				escPrint();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	private void escPrint() throws UnsupportedEncodingException {
		// Builds the whole job in one Cmd buffer: the init header, then UTF-8 charset, then a text
		// setting with bold, underline, anti-white and double size all disabled, then the resource
		// message.
		if (rtPrinter != null) {
			String s = getResources().getString(R.string.str_test_msg) + "\n";

			CmdFactory escFac = new EscFactory();
			Cmd escCmd = escFac.create();
			escCmd.append(escCmd.getHeaderCmd());
			// The charset is set after the header and before getTextCmd, so the message text is
			// encoded with it.
			escCmd.setChartsetName("UTF-8");
			TextSetting textSetting = new TextSetting();
			textSetting.setAlign(0);
			textSetting.setBold(SettingEnum.Disable);
			textSetting.setUnderline(SettingEnum.Disable);
			textSetting.setIsAntiWhite(SettingEnum.Disable);
			textSetting.setDoubleHeight(SettingEnum.Disable);
			textSetting.setDoubleWidth(SettingEnum.Disable);
			escCmd.append(escCmd.getTextCmd(textSetting,s));
			// Six line feeds push the paper forward after the message.
			escCmd.append(escCmd.getLFCRCmd());
			escCmd.append(escCmd.getLFCRCmd());
			escCmd.append(escCmd.getLFCRCmd());
			escCmd.append(escCmd.getLFCRCmd());
			escCmd.append(escCmd.getLFCRCmd());
			escCmd.append(escCmd.getLFCRCmd());
			// The whole buffer is sent in a single write through printerManager.
			printerManager.writeMsg(escCmd.getAppendCmds());

		}


	}

	/**
	 * Print self-test page
	 */
	private void printSelfTestPage() {
		if (!getApp().getPrinterManager().getIsConnect()) {
			MyToast.show(context.getString(R.string.pleconnectprinter));
		} else {
			escSelftestPrint();
		}
	}

	private void escSelftestPrint() {
		// Self-test job: the init header, a blank line, the library's self-test command and
		// another blank line, sent in one write; unlike printTest there is no Wi-Fi signal check.
		CmdFactory cmdFactory = new EscFactory();
		Cmd cmd = cmdFactory.create();
		cmd.append(cmd.getHeaderCmd());//初始化打印机
		cmd.append(cmd.getLFCRCmd());  //添加一个空行

		cmd.append(cmd.getSelfTestCmd());
		cmd.append(cmd.getLFCRCmd());  //添加一个空行

		printerManager.writeMsg(cmd.getAppendCmds());
	}

	/**
	 * 校验IP
	 * 
	 * @param text
	 * @return
	 */
	public boolean ipCheck(String text) {
		if (text != null && !text.isEmpty()) {
			String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\."
					+ "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
					+ "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
					+ "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
			if (text.matches(regex)) {
				return true;
			} else
				return false;
		}
		return false;
	}

	/**
	 * 设定激活码
	 */
	private void showActivationCodeDialog() {
		// Reuses the paper-ratio layout: its number field is restyled as a plain text field for
		// the code, and the item title is hidden once the dialog is shown.
		View etView = View.inflate(this, R.layout.dialog_paper_ratio, null);
		final EditText etActivationCode = etView.findViewById(R.id.et_paperratio);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		etActivationCode.setLayoutParams(lp);
		etActivationCode.setInputType(InputType.TYPE_CLASS_TEXT);
		etActivationCode.setHint(getText(R.string.tip_activation_enter));
		etActivationCode.setTextSize(15f);
		TextView title = etView.findViewById(R.id.tv_dialog_title);
		TextView itemTitle = etView.findViewById(R.id.item_title);
		Button btn_cancle = etView.findViewById(R.id.negativeButton);
		btn_cancle.setText(R.string.str_exit);
		Button btn_comfirm = etView.findViewById(R.id.positiveButton);
		title.setText(getText(R.string.tip_activation_enter));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(etView);
		final AlertDialog dialog = builder.create();
		// The dialog can't be cancelled, so the only ways out are a matching code or the exit
		// button, which finishes this activity.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		itemTitle.setVisibility(View.GONE);
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_comfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The trimmed input is compared exactly with each entry of the activation_code
				// array; a match saves 1 and closes the dialog.
				for(int i = 0;  i < activationCode.length; i++){
					if (etActivationCode.getText().toString().trim().equals(activationCode[i])) {
						dialog.dismiss();
						/**已经激活*/
						MyToast.show(R.string.tip_activation_success);
						MyTool.saveSPInt(getApplicationContext(), Constent.SP_ACTIVATIONCODE, 1);
						return;
					}
				}
				// Without a match, 0 is saved and the dialog stays open for another try.
				MyTool.saveSPInt(getApplicationContext(), Constent.SP_ACTIVATIONCODE, 0);
				MyToast.show(R.string.tip_activation_error);

			}
		});
	}



	private void showLauncherCheckDialog() {
		String[] notes = {"欢迎使用蓝鲸打印服务！在你使用前，请认真阅读并了解隐私政策和用户协议。我们将严格按照" ,
							"《隐私政策》" , "和" , "《用户协议》" , "为你提供服务，保护你的个人信息。"};
		View launcherView = View.inflate(this, R.layout.activity_launcher, null);
		Button btnConfirm = launcherView.findViewById(R.id.btn_pracy_agreed);
		TextView tvPracyContent = launcherView.findViewById(R.id.tv_pracy_content);
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("");

		// Fragments are appended in order; only fragments 1 and 3 become links, opening the policy
		// page and the user agreement page, and the rest stay plain text.
		for(int i = 0;i<notes.length;i++) {
			SpannableStringBuilder noteStringBuilder = new SpannableStringBuilder(notes[i]);
			if(i == 1){
				policyUtil(noteStringBuilder, notes[i],"policy");
			}else if(i == 3){
				policyUtil(noteStringBuilder, notes[i],"user");
			}
			spannableStringBuilder.append(noteStringBuilder);
		}
		tvPracyContent.setText(spannableStringBuilder);
		tvPracyContent.setMovementMethod(LinkMovementMethod.getInstance());	//在TextView上只有调用了这个方法后，我们设置的点击时间才会有效

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(launcherView);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Consent is saved before the overlay check, so later launches skip the consent
				// dialog whatever happens with the overlay note.
				MyTool.saveSPBoolean(getApplicationContext(), Constent.SP_LAUNCHER, true);
				if (!MyTool.checkDrawOverlays(getApplicationContext())) {
					String title = getResources().getString(R.string.tip_overlays_title);
					String note = getResources().getString(R.string.tip_overlays_note);
					showNoteDialog(title, note);
				}
			}
		});
	}

	/**
	 * Marks the whole fragment, from 0 to note.length(), as clickable and in the primary color. It
	 * changes noteStringBuilder in place and returns the same object, and the type string goes to
	 * PrivicyPolicyActivity under the extra "url".
	 */
	private SpannableStringBuilder policyUtil(SpannableStringBuilder noteStringBuilder, final String note, final String type){
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				Intent intent  = new Intent(PrintServiceSettingActivity.this, PrivicyPolicyActivity.class);
				intent.putExtra("url", type);
				startActivity(intent);
			}
		};
		// EXCLUSIVE_EXCLUSIVE keeps text appended later next to the fragment outside the span.
		noteStringBuilder.setSpan(clickableSpan, 0, note.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary));
		noteStringBuilder.setSpan(foregroundColorSpan, 0, note.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return noteStringBuilder;
	}

	private void showNoteDialog(String title, String note) {
		// Only the confirm button is shown and the dialog can't be cancelled, so the user always
		// goes on to the system overlay-permission screen; onActivityResult reports the outcome.
		View noteView = View.inflate(this, R.layout.dialog_note, null);
		TextView tvTitle = noteView.findViewById(R.id.tv_dialog_title);
		TextView tvNote = noteView.findViewById(R.id.item_note);
		Button btn_cancle = noteView.findViewById(R.id.negativeButton);
		Button btn_comfirm = noteView.findViewById(R.id.positiveButton);

		tvTitle.setText(title);
		tvNote.setText(note);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(noteView);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();

		btn_cancle.setVisibility(View.GONE);
		btn_comfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				// The "package:" URI opens the overlay setting for this app directly instead of
				// the list of all apps.
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, MyTool.DrawOverlaysResquestCode);
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the overlay permission screen is answered here.
		if (requestCode != MyTool.DrawOverlaysResquestCode) return;
		// The outcome comes from checking the permission again, not from resultCode.
		boolean canOverlays = MyTool.checkDrawOverlays(getApplication());
		if (canOverlays) {
			MyToast.show("Authorization successful");
		} else {
			MyToast.show("Authorization failed, please restart and try");
		}
	}

	private void showPaperRatioDialog(String strTitle) {
		// The field starts with the saved ratio, 2.0 by default. Cancel closes without saving, and
		// confirm saves only input that parses as a number.
		float ratio = MyTool.getSPFloat(getApplicationContext(), Constent.SP_TIMES, 2.0f);
		View etView = View.inflate(this, R.layout.dialog_paper_ratio, null);
		final EditText etRatio = etView.findViewById(R.id.et_paperratio);
		etRatio.setText(String.valueOf(ratio));
		TextView title = etView.findViewById(R.id.tv_dialog_title);
		Button btn_cancle = etView.findViewById(R.id.negativeButton);
		Button btn_comfirm = etView.findViewById(R.id.positiveButton);

		title.setText(strTitle);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(etView);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 不保存信息
				InputMethodManager imm = (InputMethodManager) getBaseContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden through the dialog window's token before dismissing,
				// because the input field lives in that window.
				imm.hideSoftInputFromWindow(dialog.getWindow()
						.getDecorView().getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		btn_comfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Input that does not parse as a float is ignored, and the dialog stays open.
				float temp;
				try {
					temp = Float.parseFloat(etRatio.getText().toString().trim());
				} catch (NumberFormatException e) {
					// 输入不是数字时不保存
					return;
				}
				// Values above 4 are clamped: typing 5.5 saves 4.0, shows it in both the label and
				// the field, and keeps the dialog open with the max-value toast. Values up to 4
				// are saved as typed and close the dialog.
				if(temp>4){
					temp = 4;
					tv_paperratio.setText(String.valueOf(temp));
					etRatio.setText(String.valueOf(temp));
					MyTool.saveSPFloat(getApplicationContext(), Constent.SP_TIMES, temp);
					MyToast.show(getResources().getString(R.string.tip_maxvalue));
				}else {
					tv_paperratio.setText(String.valueOf(temp));
					MyTool.saveSPFloat(getApplicationContext(), Constent.SP_TIMES, temp);
					MyToast.show(getResources().getString(R.string.success_saved));
					InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), 0);
					dialog.dismiss();
				}

			}
		});
	}

	/**
	 * Set the mode via wifi
	 * 
	 * @param strTitle
	 */
	private void showWifiConfigDialog(String strTitle) {
		String strIp = MyTool.getSPString(getApplicationContext(), Constent.SP_WIFI_IP, "192.168.0.0");
		String strPort = MyTool.getSPString(getApplicationContext(), Constent.SP_WIFI_PORT, "9100");
		View etView = View.inflate(this, R.layout.dialog_wifi_config, null);
		final EditText etWifiIp = etView.findViewById(R.id.et_wifi_ip);
		final EditText etWifiPort = etView.findViewById(R.id.et_wifi_port);
		etWifiIp.setText(strIp);
		etWifiPort.setText(strPort);
		TextView title = etView.findViewById(R.id.tv_dialog_title);
		Button btn_cancle = etView.findViewById(R.id.negativeButton);
		Button btn_comfirm = etView.findViewById(R.id.positiveButton);

		title.setText(strTitle);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(etView);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 不保存ip信息
				InputMethodManager imm = (InputMethodManager) getBaseContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(dialog.getWindow()
						.getDecorView().getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		// IP and port are saved only once the IP passes the check. The port is not checked.
		btn_comfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 保存ip信息
				String strIp = etWifiIp.getText().toString().trim();
				String strPort = etWifiPort.getText().toString().trim();
				// On a failed ipCheck nothing is saved, and the dialog stays open with the
				// illegal-IP toast.
				if (ipCheck(strIp)) {
					MyTool.saveSPString(getApplicationContext(), Constent.SP_WIFI_IP, strIp);
					MyTool.saveSPString(getApplicationContext(), Constent.SP_WIFI_PORT, strPort);
					select_device.setText(strIp + " : " + strPort);
					InputMethodManager imm = (InputMethodManager) getBaseContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(dialog.getWindow()
							.getDecorView().getWindowToken(), 0);
					dialog.dismiss();
				} else {
					MyToast.show(getResources().getString(R.string.tip_illegal_ip));
				}
			}
		});
	}

	/**
	 * Called before changing the port, the width or the device, so no earlier connection stays
	 * open under the new settings.
	 */
	private void doDisConnect() {
		//  断开当前连接, 释放连接
		printerManager.disConnectPrinter();
	}


	/**
	 * Connect button logic. Overlay permission is required first, and a tap while connected
	 * disconnects. Otherwise a device is chosen and saved for Bluetooth or USB, and then
	 * connectPrinter is called.
	 */
	private class Connect_Device implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!MyTool.checkDrawOverlays(getApplicationContext())) {
				String title = getResources().getString(R.string.tip_overlays_title);
				String note = getResources().getString(R.string.tip_overlays_note);
				showNoteDialog(title, note);
			} else if (printerManager.getIsConnect()) {
				printerManager.disConnectPrinter();
			} else {
				switch (conType) {
					case 0: {  //BT
						// Prefers the device picked in this session's chooser, then the saved
						// address; the address is saved before the connect call.
						BluetoothDevice bluetoothDevice = null;
						if (blueDeviceDialog != null) {
							bluetoothDevice = blueDeviceDialog.getCurrentbluedevice();
							Log.d("OrvelKKKKK","blueDeviceDialog != null");
						}
						if (bluetoothDevice == null) {
							bluetoothDevice = getBTDevice();
						}
						if (bluetoothDevice != null) {
							Log.d("OrvelKKKKK","bluetoothDevice != null###");
							showProgressDialog();
							MyTool.saveSPString(getApplicationContext(), Constent.SP_BT_ADD, bluetoothDevice.getAddress());
							Log.d("OrvelKKKKK","bluetoothDevice != null###2222");
						} else {
							MyToast.show(context.getString(R.string.tip_cantconnect));
						}
						break;
					}

					case 1: {  //USB
						// Once the USB chooser has been opened, only its current device is used,
						// with no fallback to the saved ids. Progress shows only when
						// checkUSBPermission returns true, and the ids are saved either way.
						UsbDevice usbDevice = null;
						if (usbDeviceDialog != null) {
							usbDevice = usbDeviceDialog.getCurrentdevice();
						} else {
							usbDevice = getUsbDevice();
						}
						if (usbDevice != null) {
							if (printerManager.checkUSBPermission(usbDevice)) {
								showProgressDialog();
							}
							MyTool.saveSPInt(getApplicationContext(), Constent.SP_USB_PRODUCTID, usbDevice.getProductId());
							MyTool.saveSPInt(getApplicationContext(), Constent.SP_USB_VENDORID, usbDevice.getVendorId());
						} else {
							MyToast.show(context.getString(R.string.pleconnectprinter));
						}
						break;
					}

					default:
						break;
				}
				// Runs after the switch for every connection type, including Wi-Fi and type 3, and
				// also when no device was found.
				if (printerManager != null)
					printerManager.connectPrinter();
			}
		}
	}

	/**
	 * 打印
	 * @ClassName: PrintMsg
	 */
	private class PrintMsg implements View.OnClickListener { // 打印TEST

		@Override
		public void onClick(View arg0) {
			// Bound to print_msg: sends the short test text, while PrintTest sends the self-test
			// page.
			printTest();
		}

	}

	private class aboutUs implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PrintServiceSettingActivity.this, AboutActivity.class);
			startActivity(intent);
		}
	}
	/**
	 * 打印自检页
	 * @ClassName: PrintTest
	 */
	private class PrintTest implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			printSelfTestPage();

		}

	}

	private class selectBottomMargin implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showBottomMarginDialog();
		}
	}

	private class selectMargin implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			showMarginDialog();
		}
	}

	private class selectEffect implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			showEffectDialog();
		}
	}

	private class selectPageSpace implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showPageSpaceDialog();
		}
	}

	private class setPaperRatio implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			showPaperRatioDialog(getResources().getString(R.string.tip_set_paperratio));

		}

	}

	/**
	 * 纸张设置
	 * @ClassName: Select_PaperType
	 */
	private class Select_PaperType implements View.OnClickListener {

		@Override
		public void onClick(View v) {
           showPaperTypeDialog();
		}

	}

	/**
	 * 连接类型设置
	 * @ClassName: SelectConnectType
	 */
	private class SelectConnectType implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			showConnectTypeDialog();
		}

	}

	/**
	 * 打印机型号设置
	 * @ClassName: SelectPrintType
	 */
	private class SelectPrintType implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The saved connection type is read again into conType; with type 3 the width is fixed
			// at 58 mm, so the tap does nothing.
			conType = MyTool.getSPInt(getApplicationContext(), Constent.SP_CONNECT_TYPE, 0);
			if(conType != 3) {
				showPrinterTypeDialog();
			}
		}

	}

	private class Select_FontSize implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			showFontSizeDialog();
		}

	}

	/**
	 * 选择打印连接端口
	 * @ClassName: Select_Device
	 */
	private class Select_Device implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			showConnectDialog();
		}

	}

	/**
	 *  显示选择设备对话框,根据当前连接类型选择对话框
	 */
	private void showConnectDialog() {
		// Drops any connection before a new device is chosen; type 3 opens no chooser.
		doDisConnect();
		switch (conType) {
		case 0: {  //BT
			showBluetoothDeviceChooseDialog();
			break;
		}

		case 1: {  //USB
			showUSBDeviceChooseDialog();
			break;
		}

		case 2: {  //WIFI
			showWifiConfigDialog(getResources().getString(R.string.pls_set_wifi_config));
			break;
		}

		case 3: {  //AP03
			break;
		}
		default:
			showBluetoothDeviceChooseDialog();
			break;
		}
	}


	/**
	 * Select BT Dialog
	 */
	private void showBluetoothDeviceChooseDialog() {
		// With no adapter, a toast is shown and nothing else happens. If Bluetooth is off, the
		// system enable prompt opens and no chooser appears on this tap. On API 23 and above, fine
		// location permission must be granted first; if it is missing, it is requested and the
		// chooser opens from onRequestPermissionsResult.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Ensures Bluetooth is enabled on the device. If Bluetooth is not
		// currently enabled,
		// fire an intent to display a dialog asking the user to grant
		// permission to enable it.
		if (mBluetoothAdapter == null) {
			MyToast.show(getResources().getString(R.string.device_does_not_support_bluetooth));
			return;
		} else if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);
		} else {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
				if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMS_REQUEST_CODE);
					return;
				}

				blueDeviceDialog = new BlueDeviceDialog(this, select_device);
				blueDeviceDialog.show();
			} else {
				blueDeviceDialog = new BlueDeviceDialog(this, select_device);
				blueDeviceDialog.show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The chooser opens whether or not the permission was granted; on denial a toast is shown
		// first.
		boolean perMission = false;
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case PERMS_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				perMission = true;
			if (!perMission)
				MyToast.show(getResources().getString(R.string.tip_cantsearchbt));
			blueDeviceDialog = new BlueDeviceDialog(this, select_device);
			blueDeviceDialog.show();
		}
	}

	/**
	 *  显示选择USB设备对话框,选择USB打印机
	 */
	private void showUSBDeviceChooseDialog() {
		// The chooser is kept in usbDeviceDialog so Connect_Device can read its current device; it
		// receives select_device as the label to update.
		usbDeviceDialog = new UsbDeviceDialog(select_device,this);
		usbDeviceDialog.show();
	}

	/**
	 * 获取SP中保存的PID,VID信息获取设备
	 * @return
	 */
	private UsbDevice getUsbDevice() {
		// -1 means no id was saved; the lookup runs only when both the vendor id and the product
		// id exist.
		UsbDevice usbDevice = null;
		int usbProductId = MyTool.getSPInt(getApplicationContext(), Constent.SP_USB_PRODUCTID, -1);
		int usbVendorId = MyTool.getSPInt(getApplicationContext(), Constent.SP_USB_VENDORID, -1);
		if (usbProductId != -1 && usbVendorId != -1) {
			usbDevice = MyTool.getUSBDevices(getApplicationContext(), usbProductId, usbVendorId);
		}
		return usbDevice;
	}

	/**
	 *  获取SP中保存的蓝牙设备地址获取设备
	 * @return
	 */
	private BluetoothDevice getBTDevice() {
		// An empty string means no address was saved; otherwise MyTool turns the address into a
		// device.
		BluetoothDevice BTDevice = null;
		String BTDeviceAdd = MyTool.getSPString(getApplicationContext(), Constent.SP_BT_ADD, "");
		if (!BTDeviceAdd.equals("")) {
			BTDevice = MyTool.getBlueToothDevices(BTDeviceAdd);
		}
		return BTDevice;
	}

	private void showProgressDialog() {
		// One dialog instance is created lazily and reused. Any exception from show is printed and
		// ignored, so the connect call that follows still runs.
		if (mProcessDialog == null) {
			mProcessDialog = new CustomProcessDialog();
		}
		try {
			mProcessDialog.show(getFragmentManager(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void closeProgressDialog() {
		// Does nothing when no progress dialog has been created yet.
		if (mProcessDialog != null) {
			mProcessDialog.dismiss();
		}
	}

	/**
	 * EventBus通知dialog关闭
	 * @param status 打印机连接状态
	 */
	@Subscribe(threadMode = ThreadMode.MAIN) // 订阅方法
	public void handlePrinterStatus(Integer status) {
		// Delivered on the main thread, so views are changed directly. Status 0 means disconnected
		// and 1 means connected; any other value only closes the progress dialog.
		Log.d("OrvelKKKK","Orvel status "+status);
		closeProgressDialog();
		switch (status) {
			case 0:
				connect_device.setText(R.string.connect);
				MyToast.show(R.string.tip_printer_disconnect);
				break;
			case 1:
				if(rtPrinter != null) {
					connect_device.setText(R.string.disconnect);
				}else{
					connect_device.setText(R.string.connect);
				}
				MyToast.show(R.string.tip_printer_connect);
				break;
			default:
				break;
		}
	}

}
