/*
 * Shows a dialog for naming or renaming one recliner, identified by its address and list index.
 * newInstance stores the name, address and index in the arguments bundle, onCreate reads them
 * back, and onCreateView fills the text box with the current name. On submit, a non-empty name is
 * paired with the address and sent to the host's listener along with the index, while an empty
 * name shows a toast. onAttach must run first, since it supplies both the listener and the toast
 * context.
 */
package com.selrolio.chaircontrol.ui.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selrolio.chaircontrol.R;
import com.selrolio.chaircontrol.ui.adapter.OnFragmentDialogListener;

import java.util.AbstractMap;

public class NameReclinerFragment extends DialogFragment {
    /**
     * Sent as the first argument of onDialogMessage so the host can tell which dialog replied.
     */
    private final static String TAG = NameReclinerFragment.class.getSimpleName();
    private OnFragmentDialogListener mListener;
    private Context parentContext;

    private EditText mEditReclinerName;
    private String mReclinerName;
    private String mReclinerAddress;
    private int mReclinerIndex;

    /**
     * Values go into the arguments bundle so the framework can restore them if it recreates the
     * fragment.
     */
    public static NameReclinerFragment newInstance(String title, String address, int index) {
        NameReclinerFragment frag = new NameReclinerFragment();
        Bundle args = new Bundle();
        args.putString("name", title);
        args.putString("address", address);
        args.putInt("index", index);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReclinerAddress = getArguments().getString("address");
        mReclinerName = getArguments().getString("name");
        // getInt gives 0 if no "index" was stored.
        mReclinerIndex = getArguments().getInt("index");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_name_recliner, container, false);

        // Prefill the current name, if any
        mEditReclinerName = view.findViewById(R.id.recliner_name);
        // A null or empty name leaves the field blank, as for a device not named yet.
        if (mReclinerName != null && mReclinerName.length() > 0)
            mEditReclinerName.setText(mReclinerName);
        Button submitNewName = view.findViewById(R.id.submit_new_name_button);
        submitNewName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mEditReclinerName.getText().toString();
                // The address is the key and the typed name is the value.
                AbstractMap.SimpleImmutableEntry<String, String> device =
                        new AbstractMap.SimpleImmutableEntry<>(mReclinerAddress, name);
                // Only length is tested, so a name of spaces alone passes.
                if (name.length() > 0) {
                    mListener.onDialogMessage(TAG, device, mReclinerIndex);
                } else {
                    Toast.makeText(parentContext,
                            "You must name your device in-order to save it.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        parentContext = context;
        // The host activity must implement the listener, otherwise attaching throws.
        if (context instanceof OnFragmentDialogListener) {
            mListener = (OnFragmentDialogListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host once the fragment is detached.
        mListener = null;
    }
}
