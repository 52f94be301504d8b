package org.belrito.iris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ca.bell.btcmobile.R;

/**
 * The welcome screen shown once the terms are settled. Going on hands back to the splash screen,
 * which now routes to the login.
 */
public class IrisTourActivity extends FragmentBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initLayoutChecked(R.layout.activity_tour, savedInstanceState);
    }

    @Override
    public void getUiControls(View rootView) {
        findViewById(R.id.continueBtn).setOnClickListener(v -> {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        });
    }
}
