/*
 * Builds a busy indicator dialog: it inflates the busy layout, shows a message from the arguments
 * or a default please-wait string, and starts a rotation animation on the image. The image must be
 * in the layout or the assertion fails.
 */
package com.fenroro.myivsion;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import junit.framework.Assert;

public class BusyDialogFragment extends DialogFragment
{
	private TextView textView;
	private String   text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_busy_dialog, container, false);
		ImageView busyImage = (ImageView)rootView.findViewById(R.id.busyImage);
		Assert.assertNotNull(busyImage);
		textView 			= (TextView)rootView.findViewById(R.id.busyText);
		
		// Arguments must be set before the dialog is shown, because getArguments() is used without
		// a null check. A missing "text" key gives null, which falls back to the default string.
		String text = this.getArguments().getString("text");
		if (text== null)
			text = getString(R.string.please_wait);
		textView.setText(text);
		
		// Init and start animation
		Animation rotateAnim = AnimationUtils.loadAnimation(getActivity() , R.anim.rotate);
		busyImage.startAnimation(rotateAnim);
		
		return rootView;
	}
}
