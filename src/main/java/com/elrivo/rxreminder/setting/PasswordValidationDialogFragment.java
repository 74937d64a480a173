package com.elrivo.rxreminder.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.elrivo.commons.DialogFragmentBase;
import com.elrivo.commons.utility.SimpleCrypto;
import com.elrivo.commons.utility.V;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.commons.Preferences;

/*
 * Note: This Screen Should Not Be Dismissible Without Validating The Password
 */
public class PasswordValidationDialogFragment extends DialogFragmentBase {

	/*
	 * Member Variables
	 */
	// Views
	private EditText etPassword;

	// Preferences
	private Preferences _preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set The Dialog To Have No Frame
        setStyle(STYLE_NO_FRAME, R.style.Theme_Sherlock_Light_DarkActionBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set The Dialog To Not Be Cancelable
		setCancelable(false);
		getDialog().setCancelable(false);

		// Initiate Preferences
		_preferences = new Preferences(getActivity());

		// Get The View
		View v = inflater.inflate(R.layout.password_dialog_screen, container, false);

		// Initialise Views
		Button btnEnableDisable = (Button) v.findViewById(R.id.btnEnableDisable);

		etPassword = (EditText) v.findViewById(R.id.etPassword);
		
		// Set The Button To Read "Login"
		btnEnableDisable.setText(R.string.login);

		// Ok Button On Click Listener
		btnEnableDisable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (V.isTextEmpty(etPassword)) {
					com.elrivo.commons.utility.T.s(getActivity(), String.format(getString(R.string.message_field_missing), getString(R.string.password)));
				} else {
					// Attempt To Decrypt The Stored Password
					try {
						if (etPassword.getText().toString().compareTo(SimpleCrypto.decrypt("DKEOEMPAAKL", _preferences.getString("PASSWORD"))) == 0) {
							// Passwords Match Dismiss The Dialog
							dismiss();
						} else {
							// Passwords Do Not Match, Inform The User
							com.elrivo.commons.utility.T.s(getActivity(), R.string.message_incorrect_password);
						}
					} catch (Exception e) {
						// Exception During Decryption, Inform The User
						e.printStackTrace();
						com.elrivo.commons.utility.T.s(getActivity(), R.string.message_incorrect_password);
					}
				}
			}
		});

		return v;
	}
}
