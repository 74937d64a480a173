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
 * Enable/Disable Password Security From This Screen
 */
public class PasswordDialogFragment extends DialogFragmentBase {

	/*
	 * Member Variables
	 */
	// Views
	private EditText etPassword;

	// Preferences
	private Preferences _preferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Initiate Preferences
		_preferences = new Preferences(getActivity());

		// Get The View
		View v = inflater.inflate(R.layout.password_dialog_screen, container, true);

		// Initialise Views
		Button btnEnableDisable = (Button) v.findViewById(R.id.btnEnableDisable);

		etPassword = (EditText) v.findViewById(R.id.etPassword);

		// Change The Text On The Button Depending On The State
		if (_preferences.getBoolean("PASSWORD_SET")) {
			btnEnableDisable.setText(R.string.disable);
		}

		// Ok Button On Click Listener
		btnEnableDisable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (V.isTextEmpty(etPassword)) {
					com.elrivo.commons.utility.T.s(getActivity(), String.format(getString(R.string.message_field_missing), getString(R.string.password)));
				} else {
					// Check To See If Password Security Is On Or Off, Depending On The Outcome Enable Or Disable It
					if (_preferences.getBoolean("PASSWORD_SET")) {
						// Disabling Password Protection Confirm The Password Is Correct First

						// Attempt To Decrypt The Stored Password
						try {
							if (etPassword.getText().toString().compareTo(SimpleCrypto.decrypt("DKEOEMPAAKL", _preferences.getString("PASSWORD"))) == 0) {
								// Set The Boolean
								_preferences.setBoolean("PASSWORD_SET", false);

								// Set The Password
								_preferences.setString("PASSWORD", "");

								// Inform The User
								com.elrivo.commons.utility.T.s(getActivity(), R.string.message_password_security_disabled);
							} else {
								// Passwords Do Not Match, Inform The User
								com.elrivo.commons.utility.T.s(getActivity(), R.string.message_incorrect_password);

								return; /* Do Not Continue */
							}
						} catch (Exception e) {
							// Exception During Decryption, Inform The User
							e.printStackTrace();
							com.elrivo.commons.utility.T.s(getActivity(), R.string.message_password_security_disable_failed);
						}
					} else {
						// Enabling Password Protection

						// Attempt To Encrypt The Password
						try {
							// Set The Boolean
							_preferences.setBoolean("PASSWORD_SET", true);

							// Set The Password
							_preferences.setString("PASSWORD", SimpleCrypto.encrypt("DKEOEMPAAKL", etPassword.getText().toString()));

							// Inform The User
							com.elrivo.commons.utility.T.s(getActivity(), R.string.message_password_security_enabled);
						} catch (Exception e) {
							// Exception During Encryption, Inform The User
							e.printStackTrace();
							com.elrivo.commons.utility.T.s(getActivity(), R.string.message_password_security_enable_failed);

							// Set The Boolean
							_preferences.setBoolean("PASSWORD_SET", false);

							// Reset The Password
							_preferences.setString("PASSWORD", "");
						}
					}

					// Close The Dialog Unless The Entered Password Was Incorrect
					dismiss();
				}
			}
		});

		return v;
	}
}
