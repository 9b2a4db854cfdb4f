package com.zenrelix.callrecorder;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

/**
 * The setup wizard: WizardPagerAdapter's pages in a ViewPager. Extra "skip"=1 starts past the
 * terms page. Next stays off on the terms page until both boxes are ticked; the last page's
 * button opens the system screen of the permission still missing, with WizardOverlayActivity's
 * hint over it.
 */
public class WizardActivity extends AppCompatActivity implements WizardPageListener {
    private ViewPager pager;
    private Button nextButton;
    private Button grantButton;
    private boolean termsAccepted = false;
    private CheckedLimit permissionState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_activity);
        pager = findViewById(R.id.wizard_pager);
        nextButton = findViewById(R.id.wizard_next);
        grantButton = findViewById(R.id.wizard_grant);
        termsAccepted = AppPreferences.getInstance(this).isTermsAccepted();
        pager.setAdapter(new WizardPagerAdapter(getSupportFragmentManager(), this));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });
        if (getIntent().getIntExtra("skip", 0) == 1) {
            pager.setCurrentItem(1);
        }
        nextButton.setOnClickListener(v -> {
            int next = pager.getCurrentItem() + 1;
            if (next < pager.getAdapter().getCount()) {
                pager.setCurrentItem(next);
            } else {
                finish();
            }
        });
        grantButton.setOnClickListener(v -> openPermissionSettings());
        updateButtons();
    }

    private void updateButtons() {
        nextButton.setEnabled(pager.getCurrentItem() != 0 || termsAccepted);
        if (pager.getCurrentItem() == 3 && permissionState != null) {
            grantButton.setVisibility(permissionState.count);
            grantButton.setEnabled(permissionState.enabled);
        } else {
            grantButton.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * mic: the permission page (enabled = a permission is missing, count = the button's
     * visibility); sticky: the terms page (enabled = both boxes ticked).
     */
    @Override
    public void onPageResult(CheckedLimit mic, CheckedLimit ci, CheckedLimit sticky) {
        if (sticky != null) {
            termsAccepted = sticky.enabled;
            if (termsAccepted) {
                AppPreferences.getInstance(this).setTermsAccepted(true);
            }
        }
        if (mic != null) {
            permissionState = mic;
        }
        updateButtons();
    }

    private void openPermissionSettings() {
        int step;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            step = 1;
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        } else {
            step = 2;
            AccessibilityUtils.openAccessibilitySettings(this);
        }
        startActivity(new Intent(this, WizardOverlayActivity.class).putExtra("step", step));
    }
}
