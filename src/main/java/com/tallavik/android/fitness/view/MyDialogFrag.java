package com.tallavik.android.fitness.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * An alert with a title, a message, a positive button and, unless cancel is null, a negative one.
 * A button press is passed to the host activity's buttonClicked (0 positive, 1 negative) and the
 * alert closes. The alert cannot be cancelled with Back, since the hosts wait for a button.
 */
public class MyDialogFrag extends DialogFragment {

    public interface MyDialogFragCallback {
        void buttonClicked(int button);
    }

    public static MyDialogFrag newInstance(String title, String message, String ok, String cancel) {
        MyDialogFrag frag = new MyDialogFrag();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("ok", ok);
        args.putString("cancel", cancel);
        frag.setArguments(args);
        frag.setCancelable(false);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() instanceof MyDialogFragCallback) {
                    ((MyDialogFragCallback) getActivity()).buttonClicked(which == DialogInterface.BUTTON_POSITIVE ? 0 : 1);
                }
                dismissAllowingStateLoss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("ok"), listener);
        if (args.getString("cancel") != null) {
            builder.setNegativeButton(args.getString("cancel"), listener);
        }
        return builder.create();
    }
}
