package org.belrito.iris.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ca.bell.btcmobile.R;

import org.belrito.iris.util.PreferenceUtil;

/**
 * Asks the user to accept the terms of use. Accepting clears the "EULA" flag, so the terms are not
 * asked again, and goes on to the tour; declining closes the app.
 */
public class EulaActivity extends FragmentBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initLayoutChecked(R.layout.activity_eula, savedInstanceState);
    }

    @Override
    public void getUiControls(View rootView) {
        findViewById(R.id.continueBtn).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.continueBtn) {
            PreferenceUtil.putBoolean("EULA", false);
            startActivity(new Intent(this, IrisTourActivity.class));
        }
        finish();
    }
}
