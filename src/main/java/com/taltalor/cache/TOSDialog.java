/*
 * Shows a terms-of-service dialog that the user can't dismiss by back or outside touch. Its three
 * buttons go through the host ShowroomActivity: two open the terms or privacy link in the browser,
 * and the third records agreement and starts a full update run. The context given to the
 * constructor must be a ShowroomActivity, because every click casts it to one. A fragment built
 * with the no-argument constructor keeps a null context, so onCreateDialog returns null for it.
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

public class TOSDialog extends DialogFragment {

	Context context = null;
	
	public TOSDialog() {		
	}
	
	/**
	 * Stores the host used by the click handlers. Passing a Context that is not a ShowroomActivity
	 * fails with ClassCastException on the first click.
	 */
	public TOSDialog( Context ctx ) {
		this.context = ctx;
		this.setCancelable( false );
	}
	
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {
		
		if ( context != null )
		{
			final Dialog dialog = new Dialog( getActivity(), R.style.Dialog );			
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View dialogView = inflater.inflate( R.layout.tos_dialog, null );
			
			Button tosbutton = dialogView.findViewById( R.id.tosbutton );
			tosbutton.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					// Opens the TOS link in Browser
					ShowroomActivity activity = ( ShowroomActivity ) context;
					activity.openInBrowser( getActivity().getString( R.string.tos_link ) );
				}
			} );
			
			Button paspbutton = dialogView.findViewById( R.id.paspbutton );
			paspbutton.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					// Opens the privacy policy link in Browser
					ShowroomActivity activity = ( ShowroomActivity ) context;
					activity.openInBrowser( getActivity().getString( R.string.privacy_policy_link ) );
				}
			} );
			
			Button agreebutton = dialogView.findViewById( R.id.agreebutton );
			agreebutton.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog closes before agreement is saved. startUpdateService(false) then
					// shows the progress dialog and downloads content, unless the update service
					// is already running.
					dialog.dismiss();
					Showroom.setTOSagreed();
					// Start update service to check for updates ( or start downloading the app content )
					ShowroomActivity activity = ( ShowroomActivity ) context;
					activity.startUpdateService( false );
				}
			} );
			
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
 
}
