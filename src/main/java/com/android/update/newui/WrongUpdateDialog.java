/*
 * Reports a failed update and offers a try-again button. newInstance stores a status int, and
 * onCreateDialog reads it back, hides the info label and sets the button texts. Confirm calls
 * startUpdate(false) when the status is 2 and retryUpdate for any other value, then dismisses the
 * dialog. Cancel only dismisses.
 */
package com.android.update.newui;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ps.hadara.otaupdate.R;

public class WrongUpdateDialog extends DialogFragment {

    private static String extraKey = "extra_item";

    private UpdateListener listener;

    /**
     * Defaults to 1 when there are no arguments, which leads confirm to retryUpdate.
     */
    private int status = 1;
    public static WrongUpdateDialog newInstance(int status) {
        WrongUpdateDialog wrongUpdateDialog = new WrongUpdateDialog();
        Bundle args = new Bundle();
        args.putInt(extraKey, status);

        wrongUpdateDialog.setArguments(args);
        return wrongUpdateDialog;
    }

    public void setListener(UpdateListener listener){
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog restored after recreation gets no setListener call: its activity is the listener.
        if (listener == null) {
            listener = (UpdateListener) getActivity();
        }
        if (getArguments() != null){
            // The status is read once, when the dialog is built, and the click handler uses this
            // stored value.
            status = getArguments().getInt(extraKey);
        }
        View v = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.dialog_update_info, null);

        TextView title = v.findViewById(R.id.title);
        title.setText(R.string.title_wrong);
        TextView subtitle = v.findViewById(R.id.subTitle1);
        subtitle.setText(R.string.subtitle_wrong);
        v.findViewById(R.id.label_info).setVisibility(View.GONE);
        final Button confirm = v.findViewById(R.id.btConfirm);
        confirm.setText(R.string.try_again_label);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog_Alert);
        builder.setView(v);
        final AlertDialog dialog = builder.create();

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("WrongUpdateDialog", "currentStatus: " + status);
                // For example, status 2 calls startUpdate(false), while 1, 0 or any other value
                // calls retryUpdate.
                if (status == 2)
                    listener.startUpdate(false);
                else
                    listener.retryUpdate();
                // Here the dialog is dismissed after the listener call, while the other dialogs
                // dismiss first.
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        confirm.requestFocus();
        return dialog;
    }
}
