/*
 * A dialog fragment that lists strings taken from its arguments bundle and forwards taps to a
 * listener set from outside. The listener must be set before the dialog is created, because
 * onCreateDialog hands the field to the list view only once.
 */
package com.calviren.printservice.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the "list" argument under the "title" argument. Item clicks go to the listener, which
 * dismisses the dialog itself.
 */
public class BasicListDialog extends DialogFragment {

    private AdapterView.OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, getArguments().getStringArrayList("list")));
        // With a null listener, item taps do nothing.
        listView.setOnItemClickListener(onItemClickListener);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setView(listView)
                .create();
    }
}
