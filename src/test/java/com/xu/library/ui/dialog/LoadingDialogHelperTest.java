package com.xu.library.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogHelperTest {

    @Test
    public void dismissFromWorkerThreadClosesDialogOnMainLooper() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialogHelper.show(activity);
        LoadingDialogHelper.show(activity);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                LoadingDialogHelper.dismiss(activity);
            }
        });
        worker.start();
        worker.join();
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        LoadingDialogHelper.dismiss(null); // nothing open: harmless
    }
}
