package com.sponsorpay.publisher.mbe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.sponsorpay.publisher.currency.SPVirtualCurrencyConnector;

/**
 * Stand-in for SponsorPay's offer screens, the engagement video and the offer wall (an ad service,
 * not rebuilt). Its one button (android.R.id.button1) is the user completing the offer (watching
 * the video to its end): the offer's coins go to the session's account at the currency server, and
 * the screen closes with RESULT_OK and ENGAGEMENT_STATUS "CLOSE_FINISHED". The back key closes it
 * with RESULT_CANCELED and "CLOSE_ABORTED", earning nothing.
 */
public class SPOfferActivity extends Activity {

	public static Intent intent(Context context, String credentials, double coins, boolean engagement) {
		return new Intent(context, SPOfferActivity.class).putExtra("credentials", credentials).putExtra("coins", coins)
				.putExtra("engagement", engagement);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button done = new Button(this);
		done.setId(android.R.id.button1);
		done.setText("Complete the offer");
		done.setOnClickListener(v -> {
			double coins = getIntent().getDoubleExtra("coins", 0);
			SPVirtualCurrencyConnector.credit(getIntent().getStringExtra("credentials"), coins);
			if (getIntent().getBooleanExtra("engagement", false) && SPBrandEngageClient.INSTANCE.showRewardsNotification)
				Toast.makeText(this, "You earned " + coins + " coins", Toast.LENGTH_SHORT).show();
			close(RESULT_OK, "CLOSE_FINISHED");
		});
		setContentView(done);
	}

	@Override
	public void onBackPressed() {
		close(RESULT_CANCELED, "CLOSE_ABORTED");
	}

	private void close(int resultCode, String status) {
		setResult(resultCode, new Intent().putExtra("ENGAGEMENT_STATUS", status));
		finish();
	}
}
