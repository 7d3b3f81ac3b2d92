/*
 * Shows a full-screen popup listing the USB devices attached when it opens, kept up to date by an
 * attach/detach receiver while the popup stays open. show() inflates the layout, opens the popup,
 * reads a device snapshot from UsbManager into mList, registers the receiver and then binds an
 * adapter over that same mList. Receiver callbacks edit mList and call notifyDataSetChanged.
 * Tapping an entry stores it in currentdevice and writes a label plus its device id into the
 * TextView given to the constructor.
 */
package com.calviren.printservice.dialog;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calviren.printservice.R;
import com.calviren.printservice.adapter.UsbDeviceAdapter;
import com.calviren.printservice.receiver.UsbDeviceReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UsbDeviceDialog {

    private UsbManager mUsbManager;
    /**
     * Shared by initData, the receiver callbacks, the adapter and the item click, so every edit
     * must be followed by notifyDataSetChanged.
     */
    private List<UsbDevice> mList;
    private ListView ulist;
    private UsbDeviceAdapter mAdapter;


    private LayoutInflater inflater;
    private Context mContext;
    private PopupWindow popupWindow;
    private View contentView;

    private TextView select_device;
    private UsbDeviceReceiver mUsbReceiver;

    /**
     * Null until an entry is tapped or the setter is called.
     */
    private UsbDevice currentdevice;
    private TextView tv_quxiao;
    private TextView tv_empty;

    public UsbDevice getCurrentdevice() {
        return currentdevice;
    }

    public void setCurrentdevice(UsbDevice currentdevice) {
        this.currentdevice = currentdevice;
    }

    /**
     * Only stores references; views, the device list and the receiver are created by show().
     */
    public UsbDeviceDialog(TextView select_device, Context mContext) {
        this.select_device = select_device;
        this.mContext = mContext;
    }

    /**
     * Builds a new mList from the values of getDeviceList(), which is keyed by device name; it
     * uses tv_empty, so the layout must already be inflated.
     */
    private void initData() {
        mList = new ArrayList<>();
        mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            mList.add(device);
        }

        // With no device attached, the empty-state text is shown; otherwise it keeps the
        // visibility set in the layout.
        if (mList.size() ==0){
            tv_empty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The receiver lives only while the popup is open, and the dismiss listener in show()
     * unregisters it.
     */
    private void registerUsbReceiver() {
        //动态注册插拔广播
        mUsbReceiver =  new UsbDeviceReceiver( new UsbDeviceReceiver.CallBack(){
            // Permission results are ignored, because this dialog only lists devices.
            @Override
            public void onPermissionGranted(UsbDevice usbDevice) {
            }
            @Override
            public void onDeviceAttached(UsbDevice usbDevice) {
                // A newly attached device is appended at the end, and the empty-state text is
                // hidden because the list now has at least one entry.
                mList.add(usbDevice);
                mAdapter.notifyDataSetChanged();
                tv_empty.setVisibility(View.GONE);
            }

            @Override
            public void onDeviceDetached(UsbDevice usbDevice) {

                // The detached entry is found through UsbDevice.equals, and the empty-state text
                // returns once the last device is gone.
                mList.remove(usbDevice);
                mAdapter.notifyDataSetChanged();

                if (mList.size() ==0){
                    tv_empty.setVisibility(View.VISIBLE);
                }

            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, intentFilter);
    }

    public void show() {

        inflater = LayoutInflater.from(mContext);
        contentView = inflater.inflate(R.layout.dialog_choose_usb_device,null);
        ulist= contentView.findViewById(R.id.tv_choose_device);
        LinearLayout liner_layout = contentView.findViewById(R.id.liner_layout);

        tv_empty = contentView.findViewById(R.id.tv_empty);
        tv_quxiao = contentView.findViewById(R.id.tv_quxiao);


        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT, true);

        View paretnView = inflater.inflate(R.layout.activity_print_service_setting,null);

        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        popupWindow.showAtLocation(paretnView, Gravity.CENTER,0, 0);

         // initData must follow the findViewById calls because it touches tv_empty, and the
         // receiver follows initData because its callbacks edit mList.
         initData();
         registerUsbReceiver();
        // However the popup closes, the receiver goes with it.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mContext.unregisterReceiver(mUsbReceiver);
            }
        });

        // The adapter wraps the same mList the receiver edits, so no copy has to be kept in sync.
        mAdapter = new UsbDeviceAdapter(mContext, mList);
        ulist.setAdapter(mAdapter);

        // Closes the popup without choosing a device; the dismiss listener still unregisters the
        // receiver.
        liner_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });


        ulist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes mList directly, which matches the adapter's rows because
                // both use the same list; for a device id of 1002, the label is the print_device
                // string followed by 1002.
                currentdevice = mList.get(position);
                select_device.setText(mContext.getResources().getString(R.string.print_device) + currentdevice.getDeviceId());
                popupWindow.dismiss();
            }
        });

    }





}
