/*
 * Shows a subscription screen in an activity of its own: a centered layout is handed to a
 * Subscriber along with a title, and the activity finishes as soon as the subscriber reports it is
 * hidden. start() launches the activity by posting the intent onto the main activity's layout.
 */
package com.telvinix.AlabamaSmithPompeiiHD;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import com.telvinix.sf.MainActivity;

public class SubscriptionActivity extends Activity implements Subscriber.SubscriberListener
{
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        LinearLayout main = new LinearLayout(this);
        main.setGravity(Gravity.CENTER);
        LinearLayout layout = new LinearLayout(this);
        main.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        Subscriber subscriber = new Subscriber("Alabama Smith Pompeii", this, layout);
        subscriber.setSubscriberListener(this);
        setContentView(main);
        
        subscriber.showView();
    }
	
	@Override
	public void OnSubscriberShow()
	{
		
	}
	
	@Override
	public void OnSubscriberHide() 
	{
		// Closing here is the only exit path, so hiding the subscriber view always ends this
		// screen.
		finish();
	}
	
	public static void start()
	{
		// If no main activity or frame layout exists, post drops the runnable and the activity is
		// not started.
		MainActivity.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				Intent myIntent = new Intent(MainActivity.self(), SubscriptionActivity.class);
				MainActivity.self().startActivity(myIntent);
			}
		});
		
	}
}
