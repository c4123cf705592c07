package com.draderen.theweekndofflinealbums;

import android.widget.Toast;

final class UnableToGetInfoRunnable
	implements Runnable
{

	final Audio472461 activity;

	UnableToGetInfoRunnable(Audio472461 audio472461)
	{
		super();
		activity = audio472461;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed first, so it does not stay open behind the toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
