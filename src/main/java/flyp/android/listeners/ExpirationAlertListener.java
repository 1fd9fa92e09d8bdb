/*
 * Handles the confirm button of an expiration alert dialog. When the checkbox state passed in is
 * true, it either opens the purchase setup screen for a trial upgrade or opens a market details
 * page, depending on the build checks. The context and source tag given at construction are used
 * to build that intent.
 */
package flyp.android.listeners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flyp.android.activities.PurchaseSetupActivity;
import flyp.android.config.Build;
import flyp.android.config.PurchaseType;
import flyp.android.dialogs.GenericDialogFragment;

//generic dialog custom click listener for expiration alert
public class ExpirationAlertListener implements GenericDialogFragment.GenericDialogListener {
    
    private Context ctx;
    private String sourceTag;
    
    public ExpirationAlertListener(Context ctx, String sourceTag) {
        this.ctx = ctx;
        this.sourceTag = sourceTag;
    }
    
    //call set up activity here!
    @Override
    public void positivePressed(boolean isChecked){
        //start purchase flow/ activity if yes pressed in dialog
        if (isChecked) {
            // Either build check leads to the purchase screen with a trial-upgrade type and the
            // caller's tag; any other build opens the market page instead.
            if(Build.isFlyp() || Build.isIzzi()) {
                Intent i = new Intent(ctx,
                        PurchaseSetupActivity.class);
                i.putExtra("purchase_type",
                        PurchaseType.TRIAL_UPGRADE);
                i.putExtra("SOURCE_TAG",sourceTag);
                // NEW_TASK is added because ctx may be a non-activity context, and starting an
                // activity from one needs this flag.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            }
            else {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=solo.android"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            }
        }
    }
}
