/*
 * Stand-in for the EasyPermissions library's settings dialog: only the members the app calls.
 * Its positive button opens the app's page in the system settings.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AppSettingsDialog {

    private final AlertDialog.Builder mBuilder;

    private AppSettingsDialog(final Builder builder) {
        mBuilder = new AlertDialog.Builder(builder.mActivity)
                .setTitle(builder.mTitle)
                .setMessage(builder.mRationale)
                .setPositiveButton(builder.mPositiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", builder.mActivity.getPackageName(), null));
                        builder.mActivity.startActivityForResult(intent, builder.mRequestCode);
                    }
                })
                .setNegativeButton(builder.mNegativeButton, builder.mNegativeListener);
    }

    public void show() {
        mBuilder.show();
    }

    public static class Builder {

        private final Activity mActivity;
        private final String mRationale;
        private String mTitle;
        private String mPositiveButton;
        private String mNegativeButton;
        private DialogInterface.OnClickListener mNegativeListener;
        /**
         * An unset request code stays 0 here, whereas the library falls back to its own default
         * request code for the settings screen.
         */
        private int mRequestCode;

        public Builder(Activity activity, String rationale) {
            mActivity = activity;
            mRationale = rationale;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setPositiveButton(String text) {
            mPositiveButton = text;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            mNegativeButton = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            mRequestCode = requestCode;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
