/*
 * Shows a full-screen popup listing the phone's bonded Bluetooth devices and, on request,
 * imaging-class devices found by discovery. Picking an entry from either list stores it in
 * currentbluedevice and writes its name and address into the TextView given to the constructor.
 * show() must run first, because it inflates the views that initData and every listener use. The
 * discovery receiver is built once, on the first search, and registered again for each search.
 * mRegistered records whether it is currently registered, so item clicks and the
 * discovery-finished broadcast can unregister it.
 */
package com.calviren.printservice.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calviren.printservice.R;
import com.calviren.printservice.adapter.BluetoothDeviceAdapter;
import com.calviren.printservice.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 蓝牙设备选择弹窗
 */
public class BlueDeviceDialog
{
    private final  String TAG =getClass().getSimpleName();

    /**蓝牙搜索广播*/
    private BluetoothAdapter mBluetoothAdapter;
    private BroadcastReceiver mBluetoothReceiver;
    private IntentFilter mBluetoothIntentFilter;

    private ListView lvPairedDevices;
    //弹出框的布局文件
    private View contentView;

    private TextView select_devices;
    //已配对的设备列表
    private List<BluetoothDevice> pairedDeviceList;
    private BluetoothDeviceAdapter pairedDeviceAdapter;

    //蓝牙搜到的设备列表
    private List<BluetoothDevice> foundDeviceList;
    private BluetoothDeviceAdapter foundDeviceAdapter;

    private LayoutInflater inflater;
    private Context mContext;
    private PopupWindow popupWindow;
    private Button btnSearchDevice;
    private ListView lvFoundDevices;
    private ProgressBar progressBar;

    /**
     * Set by the first search click, so the found list, its adapter, the receiver and the filter
     * are built once and later searches only reuse them.
     */
    private boolean mSearchInited = false;
    /**
     * True while mBluetoothReceiver is registered with mContext; item clicks check it because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean mRegistered = false;
    private RelativeLayout rel_dismiss;

    public ArrayList<BluetoothDevice> bondDevices = null;
    public Set<BluetoothDevice> bondDevice = null;

    /**
     * Null until an item is tapped or the setter is called; each pick from either list overwrites
     * it.
     */
    private BluetoothDevice currentbluedevice;
    public BluetoothDevice getCurrentbluedevice() {
        return currentbluedevice;
    }

    public void setCurrentbluedevice(BluetoothDevice currentbluedevice) {
        this.currentbluedevice = currentbluedevice;
    }

    /**
     * Only stores the context and target TextView; no views, adapters or Bluetooth handles exist
     * until show() runs.
     */
    public BlueDeviceDialog(Context context, TextView select_devices) {
        this.mContext = context;
        this.select_devices = select_devices;
    }

    /**
     * Copies the bonded-device set into a list so the adapter can index it by position; it needs
     * lvPairedDevices, which show() looks up first.
     */
    private void initData() {
        mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        pairedDeviceList = new ArrayList<BluetoothDevice>(
                mBluetoothAdapter.getBondedDevices());

        pairedDeviceAdapter = new BluetoothDeviceAdapter(mContext, pairedDeviceList);
        lvPairedDevices.setAdapter(pairedDeviceAdapter);
    }


    /**
     * Each call inflates a new layout and a new popup and rereads the bonded devices before wiring
     * the click handlers.
     */
    public void show() {

        inflater = LayoutInflater.from(mContext);
        contentView = inflater.inflate(R.layout.dialog_choose_bluetooth_device, null);
        rel_dismiss = contentView.findViewById(R.id.rel_dismiss);
        lvPairedDevices = contentView.findViewById(R.id.boundes_layout_listview);
        lvFoundDevices = contentView.findViewById(R.id.unboundes_layout_listview);
        btnSearchDevice = contentView.findViewById(R.id.popup_layout_unpaired);
        progressBar = contentView.findViewById(R.id.bluetooth_progress_bar);
        initData();
        // The popup fills the screen. Focusable true lets it take touches and back presses.
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT, true);

        // This separately inflated settings layout is used only as the parent argument to
        // showAtLocation.
        View paretnView=inflater.inflate(R.layout.activity_print_service_setting, null);


        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        popupWindow.showAtLocation(paretnView,Gravity.CENTER, 0,0);

        // Closes the popup without choosing a device, so currentbluedevice keeps its previous
        // value.
        rel_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        //搜索设备，搜索期间禁用按钮
        btnSearchDevice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button stays disabled and the progress bar stays visible until the receiver
                // handles ACTION_DISCOVERY_FINISHED.
                btnSearchDevice.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                if (!mSearchInited) {
                    foundDeviceList = new ArrayList<BluetoothDevice>();
                    foundDeviceAdapter = new BluetoothDeviceAdapter(mContext,foundDeviceList);
                    lvFoundDevices.setAdapter(foundDeviceAdapter);

                    mBluetoothReceiver = new BluetoothDeviceReceiver();
                    mBluetoothIntentFilter = new IntentFilter();
                    mBluetoothIntentFilter
                            .addAction(BluetoothDevice.ACTION_FOUND);
                    mBluetoothIntentFilter
                            .addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                    mBluetoothIntentFilter
                            .addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                    mSearchInited = true;
                } else {
                    // Later searches reuse the same list and adapter, emptying them first so only
                    // devices from this round are shown.
                    foundDeviceList.clear();
                    foundDeviceAdapter.notifyDataSetChanged();
                }

                // 注册Receiver来获取蓝牙设备相关的结果
                mContext.registerReceiver(mBluetoothReceiver,
                        mBluetoothIntentFilter);
                // Registration happens on every search, and this flag tells item clicks and the
                // finish handler that an unregister is due.
                mRegistered = true;

                //开始搜索
                mBluetoothAdapter.startDiscovery();


            }

        });

        //已配对列表item点击事件
        lvPairedDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stops any discovery still running and unregisters only if a search registered
                // the receiver, so a pick made without searching skips the unregister.
                mBluetoothAdapter.cancelDiscovery();

                if (mRegistered) {
                    mContext.unregisterReceiver(mBluetoothReceiver);
                    mRegistered = false;
                }

                // The adapter's item at the tapped index is the BluetoothDevice; the label is the
                // name, three spaces, then the address in square brackets.
                currentbluedevice = (BluetoothDevice) adapterView.getAdapter().getItem(i);
                select_devices.setText(currentbluedevice.getName() + "   [" + currentbluedevice.getAddress() + "]");
                // If dismiss throws, the trace is printed and the selection already written stays
                // in place.
                try {
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        //搜索到的设备列表item点击事件
        lvFoundDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Same steps as the paired list, but the device comes from the found-device
                // adapter.
                mBluetoothAdapter.cancelDiscovery();

                if (mRegistered) {
                    mContext.unregisterReceiver(mBluetoothReceiver);
                    mRegistered = false;
                }
                currentbluedevice = (BluetoothDevice) adapterView.getAdapter().getItem(i);
                select_devices.setText(currentbluedevice.getName() + "   [" + currentbluedevice.getAddress() + "]");
                try {
                    popupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Handles the three actions in mBluetoothIntentFilter; it receives broadcasts only between
     * registerReceiver and unregisterReceiver.
     */
    private class BluetoothDeviceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.d(TAG,"action = " + action);
            // ACTION_DISCOVERY_STARTED matches neither branch, so that action is only logged
            // above.
            if(BluetoothDevice.ACTION_FOUND.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogUtils.d(TAG,"!foundDeviceList.contains(device) = " + !foundDeviceList.contains(device));
               // Only devices whose major class is IMAGING are listed, so phones, headsets and
               // similar devices found during discovery are dropped.
               if(device.getBluetoothClass().getMajorDeviceClass()==BluetoothClass.Device.Major.IMAGING) {
                   // BluetoothDevice equality compares addresses, so a device reported more than
                   // once during discovery is added only once.
                   if (!foundDeviceList.contains(device)) {  // 防止重复添加
                        foundDeviceList.add(device);
                       foundDeviceAdapter.notifyDataSetChanged();
                   }
               }
            }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                // Discovery has ended, so the receiver is unregistered and the button and progress
                // bar are reset for the next search.
                mBluetoothAdapter.cancelDiscovery();
                mContext.unregisterReceiver(mBluetoothReceiver);
                mRegistered = false;
                btnSearchDevice.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        }
    }


}
