/*
 * Shows a dialog the user can't dismiss by back or outside touch, whose text and buttons depend on
 * dialogType. The caller must set dialogType before show(), since onCreateDialog reads it only
 * then. UPDATE_AVAILABLE offers update or later; UPDATE_REQUIRED and UP_TO_DATE show one button
 * with the divider hidden. For the two update types, the first button calls the host
 * ShowroomActivity's onUpdateSelected, which starts a full update run. For every type, that button
 * then cancels the dialog.
 */
package com.taltalor.cache;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class UpdateDialog extends DialogFragment {

	/**
	 * Type codes for the dialog. Any other dialogType, including the default 0, keeps the layout's
	 * own texts, and the first button then only closes the dialog.
	 */
	static int UPDATE_AVAILABLE = 1;
	static int UPDATE_REQUIRED = 2;
	static int UP_TO_DATE = 3;
	/**
	 * Read when the dialog is built and again on each first-button click.
	 * ShowroomActivity.showUpdateDialog assigns it right after construction.
	 */
	public int dialogType = 0;

	/**
	 * Only checked for null here. The click handler calls back to getActivity() instead, so the
	 * attached activity receives onUpdateSelected.
	 */
	Context context = null;
	
	public UpdateDialog() {		
	}
	
	public UpdateDialog( Context ctx ) {
		this.context = ctx;
		this.setCancelable( false );
	}
	
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		
		if ( context != null )
		{
			final Dialog dialog = new Dialog( getActivity(), R.style.Dialog );
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View dialogView = inflater.inflate( R.layout.update_dialog, null );
			
			// Update and later buttons
			Button option1Button = dialogView.findViewById( R.id.option1Button );
			option1Button.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					if ( dialogType == UPDATE_AVAILABLE || dialogType == UPDATE_REQUIRED ) {
						// The attached activity must be a ShowroomActivity, or this cast throws
						// ClassCastException.
						ShowroomActivity activity = ( ShowroomActivity ) getActivity();
						activity.onUpdateSelected( dialogType );
					}
					// Cancel runs after the callback, so for UPDATE_REQUIRED the update service is
					// already started before the dialog goes away.
					dialog.cancel();
				}
			} );
			Button option2Button = dialogView.findViewById( R.id.option2Button );
			option2Button.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					dialog.cancel();
				}
			} );
			
			TextView messageTextView = dialogView.findViewById( R.id.messageTextView );
			
			if ( dialogType == UPDATE_AVAILABLE )
			{
				// New version available, ask user if update now
				String message = getString( R.string.update_available ) + " \n\n" + getString( R.string.wifi_connection_recommended );
				messageTextView.setText( message );
				option1Button.setText( R.string.update );
				option2Button.setText( R.string.later );				
			}
			else if ( dialogType == UPDATE_REQUIRED )
			{
				// Update required, remove the second button and change the first button to update
				String message = getString( R.string.update_required ) + " \n\n" + getString( R.string.wifi_connection_recommended );
				messageTextView.setText( message );
				option1Button.setText( R.string.update );
				// Hiding both the divider and the second button leaves update as the only choice,
				// so a required update can't be put off from this dialog.
				dialogView.findViewById( R.id.divider ).setVisibility( View.GONE );
				option2Button.setVisibility( View.GONE );
			}
			else if ( dialogType == UP_TO_DATE )
			{
				// No updates available, just an ok button
				String message = getString( R.string.showroom_up_to_date );
				messageTextView.setText( message );
				option1Button.setText( "OK" );
				dialogView.findViewById( R.id.divider ).setVisibility( View.GONE );
				option2Button.setVisibility( View.GONE );
			}
			
			dialog.setContentView( dialogView );

			// Keep the dialog touch modal
			dialog.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL );
			dialog.setCanceledOnTouchOutside( false );
			dialog.setCancelable( false );
			return dialog;
		}
		else
		{
			return null;
		}
	}
	
	public interface OnUpdateSelectedListener {
	    public void onUpdateSelected( int dialogType );
	}
}
