/*
 * Two-button confirmation dialog whose message and button labels travel in the fragment arguments.
 * Builder resolves string resource ids through its Context and creates the dialog with
 * newInstance. It then attaches per-button listeners and shows the dialog under the tag "dialog"
 * with its FragmentManager, replacing any fragment already shown under that tag. A click on either
 * button calls that button's listener, when one was set, with PRIMARY_BUTTON or SECONDARY_BUTTON,
 * and then dismisses the dialog.
 */
package com.elrivo.commons;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class ConfirmationDialog extends DialogFragmentBase implements View.OnClickListener 
{	
	/**
	 * Button codes passed to OnClickListener.onClicked: PRIMARY for the btnYes button, SECONDARY
	 * for btnNo.
	 */
	public final static int PRIMARY_BUTTON = 1;
	public final static int SECONDARY_BUTTON = 2; 
	
	/**
	 * Argument keys that newInstance writes and onCreateView reads.
	 */
	private final static String PrimaryButtonText = "PrimaryButtonText";
	private final static String SecondaryButtonText = "SecondaryButtonText";
	private final static String Message = "Message";
	private final static String Type = "Type";
	
	/**
	 * Listeners live only in this instance; unlike the texts, they are not in the arguments
	 * Bundle.
	 */
	private OnClickListener _primaryClickListener = null;
	private OnClickListener _secondaryClickListener = null;
	
	public interface OnClickListener
	{
		void onClicked(ConfirmationDialog source, int button);
	}
	
	public ConfirmationDialog()
	{
		super();
	}
	
	/**
	 * Shorthand for the four-argument form with Builder.LAYOUT_ONE as the type.
	 */
	public static ConfirmationDialog newInstance(String message, String primaryButtonLabel,
			String secondaryButtonLabel)
	{
		return newInstance(message, primaryButtonLabel,
				 secondaryButtonLabel, Builder.LAYOUT_ONE);
	}	
	
	/**
	 * Packs all four values into the arguments Bundle of a new instance, so the public no-argument
	 * constructor remains the only one the framework needs.
	 */
	public static ConfirmationDialog newInstance(String message, String primaryButtonLabel,
			String secondaryButtonLabel, int type)
	{
		Bundle bundle = new Bundle();
		bundle.putString(Message, message);
		bundle.putString(PrimaryButtonText, primaryButtonLabel);
		bundle.putString(SecondaryButtonText, secondaryButtonLabel);
		bundle.putInt(Type, type);
		ConfirmationDialog dialog = new ConfirmationDialog();
		dialog.setArguments(bundle);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Assumes the dialog came from newInstance, which always sets arguments.
		Bundle args = getArguments();
		
		View v = inflater.inflate(R.layout.confirmation_dialog, container, false);
		Button btnYes = (Button)v.findViewById(R.id.btnYes);
		Button btnNo = (Button)v.findViewById(R.id.btnNo);
		
		TextView tvMessage = (TextView)v.findViewById(R.id.tvMessage);
		tvMessage.setText(args.getString(Message));
		
		btnYes.setText(args.getString(PrimaryButtonText));
		btnNo.setText(args.getString(SecondaryButtonText));
			
        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);        
        
        return v;
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		// Each branch notifies its listener before dismiss, so the callback runs while the dialog
		// is still attached.
		if(id == R.id.btnYes)
		{
			if(_primaryClickListener != null)
			{
				_primaryClickListener.onClicked(this, PRIMARY_BUTTON);
			}
			
			dismiss();
		}
		else if(id == R.id.btnNo)
		{
			if(_secondaryClickListener != null)
			{
				_secondaryClickListener.onClicked(this, SECONDARY_BUTTON);
			}
			
			dismiss();
		}
	}
	
	/**
	 * Private; only Builder.show, inside the same outer class, sets the listeners.
	 */
	private void setPrimaryClickListener(OnClickListener listener)
	{
		_primaryClickListener = listener;
	}
	
	private void setSecondaryClickListener(OnClickListener listener)
	{
		_secondaryClickListener = listener;
	}
	
	/**
	 * Collects message, labels, listeners and layout type, then show builds and displays the
	 * dialog. Each setter that takes a resource id resolves it through the Context at once, and
	 * any text never set reaches the dialog as null.
	 */
	public static class Builder
	{
		public final static int LAYOUT_ONE = 1;
		public final static int LAYOUT_TWO = 2;		
		/**
		 * Defaults to LAYOUT_ONE, the same type the three-argument newInstance uses.
		 */
		private int _layoutType = LAYOUT_ONE; 
		private Context _context = null;
		private String _message;
		private String _primaryButtonText;
		private String _secondaryButtonText;
		
		private OnClickListener _primaryClickListener = null;
		private OnClickListener _secondaryClickListener = null;
		
		private FragmentManager _fragmentManager;
		
		public Builder(Context context, FragmentManager fragmentManager)
		{
			_context = context;
			_fragmentManager = fragmentManager;
		}
		
		public void setMessage(int messageId)
		{
			_message = _context.getString(messageId);			
		}
		
		public void setPrimaryButtonText(int primaryButtonTextId)
		{
			_primaryButtonText = _context.getString(primaryButtonTextId);			
		}
		
		/**
		 * This overload also stores the listener; the one-argument form leaves any earlier
		 * listener in place.
		 */
		public void setPrimaryButtonText(int primaryButtonTextId, OnClickListener primaryClickListener)
		{
			_primaryButtonText = _context.getString(primaryButtonTextId);
			_primaryClickListener = primaryClickListener;
		}
		
		public void setSecondaryButtonText(int secondaryButtonTextId)
		{
			_secondaryButtonText = _context.getString(secondaryButtonTextId);			
		}
		
		public void setSecondaryButtonText(int secondaryButtonTextId, 
				OnClickListener secondaryClickListener)
		{
			_secondaryButtonText = _context.getString(secondaryButtonTextId);
			_secondaryClickListener = secondaryClickListener;
		}
		
		public void setLayoutType(int type)
		{
			_layoutType = type; 
		}
		
		public void show()
		{
			ConfirmationDialog dialog = ConfirmationDialog.newInstance(_message, _primaryButtonText, 
					_secondaryButtonText, _layoutType);
			// Listeners are attached after newInstance and before the show transaction.
			dialog.setSecondaryClickListener(_secondaryClickListener);
			dialog.setPrimaryClickListener(_primaryClickListener);
			showDialog(dialog, "dialog");
		}
		
		/**
		 * Same remove-then-show sequence as ActivityBase.showDialog, but on the FragmentManager
		 * passed to the constructor, so no ActivityBase is needed.
		 */
		public void showDialog(DialogFragmentBase fragment, String tag)
	    {
			// DialogFragment.show() will take care of adding the fragment
	        FragmentTransaction ft = _fragmentManager.beginTransaction();
	        Fragment prev = _fragmentManager.findFragmentByTag(tag);
	        if (prev != null) 
	        {
	            ft.remove(prev);
	        }
	        
	        // Create and show the dialog.
	        fragment.show(ft, tag);
	    }
	}
}
