package com.supersonicads.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

/**
 * Stand-in for SuperSonic's video and offer wall screen (an ad service, not rebuilt). Its one
 * button (android.R.id.button1) is the user completing the offer (watching the video to its end);
 * it and the back key close the screen.
 */
public class SSAScreenActivity extends Activity {

	private SSAPublisher publisher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		publisher = SSAPublisher.showing;
		Button done = new Button(this);
		done.setId(android.R.id.button1);
		done.setText("Complete the offer");
		done.setOnClickListener(v -> {
			if (publisher != null) publisher.completed();
			finish();
		});
		setContentView(done);
	}

	@Override
	public void finish() {
		super.finish();
		if (publisher != null) publisher.closed();
		publisher = null;
	}
}
