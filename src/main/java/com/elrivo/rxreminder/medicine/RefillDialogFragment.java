/*
 * Records a refill for one medicine and adds it to that medicine's stock. launchDialog packs id,
 * name and detail into the arguments; onCreateView reads them and wires the button. A click runs
 * validate, then a progress task whose run inserts a refill row. Only if that insert returns a URI
 * does run add the quantity to current_quantity through a raw UPDATE and notify observers.
 * onRunCompleted dismisses the dialog, and _task is reattached and detached across view recreation
 * as in MedicinesFragment.
 */
package com.elrivo.rxreminder.medicine;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elrivo.commons.ActivityBase;
import com.elrivo.commons.DialogFragmentBase;
import com.elrivo.commons.GenericAsyncTaskRun;
import com.elrivo.commons.GenericProgressAsyncTask;
import com.elrivo.commons.utility.T;
import com.elrivo.commons.utility.V;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.commons.Token;
import com.elrivo.rxreminder.contentprovider.Table;

import java.util.Calendar;

public class RefillDialogFragment extends DialogFragmentBase implements
		View.OnClickListener, GenericAsyncTaskRun {

	public static final String MEDICINE_ID = "com.elrivo.rxreminder.RefillDialogFragment.MEDICINE_ID";
	public static final String NAME = "com.elrivo.rxreminder.RefillDialogFragment.NAME";
	public static final String DETAIL = "com.elrivo.rxreminder.RefillDialogFragment.DETAIL";
	private EditText etQuantity;
	private GenericProgressAsyncTask _task;
	/**
	 * Read from the arguments in onCreateView and used by run to link the refill row and the stock
	 * update.
	 */
	private long _medicineId;

	public static void launchDialog(ActivityBase context, long id, String name,
			String detail) {
		Bundle bundle = new Bundle();
		bundle.putLong(MEDICINE_ID, id);
		bundle.putString(NAME, name);
		bundle.putString(DETAIL, detail);
		RefillDialogFragment dialog = new RefillDialogFragment();
		dialog.setArguments(bundle);
		context.showDialog(dialog, "dialog");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.refill);
		View v = inflater.inflate(R.layout.refill_dialog_screen, container,
				false);

		Bundle bundle = getArguments();
		// Bundle.getLong yields 0 when the key is absent.
		_medicineId = bundle.getLong(MEDICINE_ID);
		((TextView) v.findViewById(R.id.tvName)).setText(bundle
				.getString(NAME));
		((TextView) v.findViewById(R.id.tvDetail)).setText(bundle
				.getString(DETAIL));
		etQuantity = ((EditText) v.findViewById(R.id.etQuantity));
		((Button) v.findViewById(R.id.btnRefill)).setOnClickListener(this);
		if(_task!=null){
			_task.setRun(this);
		}
		return v;
	}

	private boolean validate() {
		boolean returnVal = false;
		// Emptiness is checked first, so a blank field gets the missing-field message rather than
		// the incorrect-number one.
		if (V.isTextEmpty(etQuantity)) {
			T.s(getActivity(), String.format(
					getString(R.string.message_field_missing),
					getString(R.string.quantity)));
		} else if (!V.isDouble(etQuantity)) {
			T.s(getActivity(), String.format(
					getString(R.string.message_field_incorrect_number),
					getString(R.string.quantity)));
		} else {
			returnVal = true;
		}

		return returnVal;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnRefill) {
			if (validate()) {
				// Token.SAVE is passed through as operationType; run does not read it.
				_task= new GenericProgressAsyncTask((ActivityBase)getActivity(), this, getString(R.string.message_saving),Token.SAVE);
				_task.execute((Void[]) null);
			}
		}

	}

	@Override
	public void run(int operationType) {
		// Parses the text that validate accepted as a double, and stamps the refill with the
		// current time in milliseconds.
		Uri insertedUri = getActivity().getContentResolver().insert(
				Table.Refill.CONTENT_URI, Table.Refill.createValues(_medicineId,
						Double.parseDouble(etQuantity.getText().toString()),
						Calendar.getInstance().getTimeInMillis()));

		// A null insert result leaves the stock unchanged.
		if (insertedUri != null) {
			Uri medicine = Table.PATH_RAW_QUERY_WRITABLE_URI;

			// Adds the refilled quantity to the medicine's current stock
			Cursor cursor = getActivity().getContentResolver().query(
					medicine,
					null,
					String.format(
							"UPDATE %s SET %s = %s + %s WHERE %s = %s",
							"medicine", "current_quantity", "current_quantity",
							etQuantity.getText().toString(), "_id",
							Long.toString(_medicineId)), null, null);
			if (cursor != null) {
				cursor.close();
			}
			getActivity().getContentResolver().notifyChange(medicine, null);

		}

	}

	@Override
	public void onPreExecute(int operationType) {
		
	}

	@Override
	public void onRunCompleted(int operationType) {
		// Runs after the task completes, so the dialog stays open while the save is in progress.
		dismiss();
	}
	@Override
	public void onDestroy() {
		if(_task!=null){
			_task.setRun(null);
		}
		
		super.onDestroy();
	}
}
