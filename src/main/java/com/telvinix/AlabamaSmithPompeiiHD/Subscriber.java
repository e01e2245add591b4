/*
 * Builds a vertical panel inside a layout that the caller owns: a line of text and two buttons.
 * Subscribe opens a web page whose address comes from the manifest's SUBSCRIBE_URL metadata, with
 * the game name added as a query parameter. Both buttons then clear the layout. The optional
 * listener is told when the panel is shown and when it is hidden.
 */
package com.telvinix.AlabamaSmithPompeiiHD;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// The subscription panel: invites the player to subscribe to news of the game.
public class Subscriber
{
	public interface SubscriberListener
	{
		void OnSubscriberShow();

		void OnSubscriberHide();
	}

	private final String game;
	private final Activity activity;
	private final LinearLayout layout;
	private SubscriberListener listener;

	public Subscriber(String game, Activity activity, LinearLayout layout)
	{
		this.game = game;
		this.activity = activity;
		this.layout = layout;
	}

	public void setSubscriberListener(SubscriberListener listener)
	{
		this.listener = listener;
	}

	public void showView()
	{
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(activity);
		text.setText("Subscribe to the news of " + game + "!");
		layout.addView(text);
		addButton("Subscribe", true);
		addButton("Close", false);
		if (listener != null)
			listener.OnSubscriberShow();
	}

	/**
	 * The flag is final so the anonymous listener can capture it. The page is opened before
	 * hideView, so the panel is gone after either button.
	 */
	private void addButton(String label, final boolean subscribe)
	{
		Button button = new Button(activity);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (subscribe)
					openSubscribePage();
				hideView();
			}
		});
		layout.addView(button);
	}

	private void openSubscribePage()
	{
		try
		{
			// Any exception here, such as an absent metadata bundle or key, is only logged; the
			// click still goes on to hide the panel.
			String url = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("SUBSCRIBE_URL");
			Uri page = Uri.parse(url).buildUpon().appendQueryParameter("game", game).build();
			activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
		}
		catch (Exception e)
		{
			Log.e(activity.getPackageName(), "SUBSCRIBE_URL not found in AndroidManifest.xml");
		}
	}

	private void hideView()
	{
		// removeAllViews empties the whole layout, so views that this panel did not add go as
		// well.
		layout.removeAllViews();
		if (listener != null)
			listener.OnSubscriberHide();
	}
}
