/*
 * Base activity that runs Localization.updateLocale before any subclass builds its screen, and
 * colors the status bar. The outcome is kept in the static localization_result that subclasses
 * read. Unsupported results open the error screen and finish. onStart repeats localization until
 * it succeeds.
 */
package com.welrerel.mobileit;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.quavarel.util.Logger2;
import com.welrerel.mobileit.utils.Navigation;
import com.welrerel.omadm.localization.Localization;

public class BaseLayoutActivity extends AppCompatActivity {

	/**
	 * Shared by all instances: 1 means success, -1 is the no-SIM case, and 0 and -2 mean an
	 * unsupported operator.
	 */
	protected static int localization_result;
	private static final String TAG = BaseLayoutActivity.class.getSimpleName();
	private boolean localeUpdated = false;
	private void setStatusBarColor() {
		// set color of StatusBar
		if (Build.VERSION.SDK_INT >= 21) {
			try {
				Window window = this.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.statusBar));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void localize() {
		// ErrorActivity is matched by simple name, so the screen this class opens on failure never
		// localizes and cannot reopen itself.
		if (this.getClass().getSimpleName().equals(ErrorActivity.class.getSimpleName())) {
            Logger2.logFmWp("ErrorActivity does not localize");
        }else {
			localization_result = Localization.updateLocale(getBaseContext());

			switch (localization_result) {
				case 1:
					Logger2.logErrorToFile(TAG,"Successful LOCALIZATION!",this);
					localeUpdated = true;
					break;
				// Nothing is shown for -1 here; subclasses such as ActivationActivity handle the
				// no-SIM case themselves.
				case -1:
					String msg = getString(R.string.err_no_sim);
					break;
				case 0:
				case -2:
					msg = getString(R.string.err_operator_notsup);
					Navigation.showErrorActivity(this, msg, -1);
					finish();
					break;
			}
		}
	}
	@Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.logFmWp("BaseLayoutActivity entered");
        this.localize();
        setStatusBarColor();
        // remove shadow of ActionBar
        ActionBar ab = getSupportActionBar();
        ab.setElevation(0f);
    }


	protected void onStart(){
		// localeUpdated is set only on result 1, so after any other result every start tries
		// localization again.
		if (!localeUpdated){
			localize();
		}

		super.onStart();
	}

}
