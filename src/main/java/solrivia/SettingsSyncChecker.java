/*
 * Compares stored client settings and changelist IDs with the server's and requests an upgrade
 * when they differ. runChecks first uploads server settings when present, then creates a
 * ChangeListSender, then runs checkForSend with the reason "protection".
 */
package solrivia;

import android.content.Context;

import com.calldorado.CalldoradoApplication;
import com.calldorado.configs.Configs;
import com.calldorado.util.UpgradeUtil;

public class SettingsSyncChecker {

    private static final String TAG = "RMq";

    public void runChecks(Context context) {
        CalldoradoApplication cda;

        cda = CalldoradoApplication.getInstance(context);
        Configs cfg = cda.getConfigs();
        ServerSettings serverSettings = cfg.getServerConfig().getServerSettings();

        if (serverSettings != null) {
            new SettingsUploader().upload(context, serverSettings);
        }

        // The sender instance is not stored or called after construction.
        new ChangeListSender(context, TAG);
        checkForSend(context, "protection");
    }

    public void triggerUpgrade(Context context, String reason) {
        UpgradeUtil.requestUpgrade(context, reason);
    }

    public void checkForSend(Context c, final String reason) {
        CalldoradoApplication cda = CalldoradoApplication.getInstance(c);
        Configs cfg = cda.getConfigs();

        AppLogger.info(TAG, "checkForSend cfg.getSSTID(): " +
                cfg.getSettingsConfig().getSSTID() +
                ", cfg.getCSTID(): " +
                cfg.getSettingsConfig().getCSTID() +
                ", cfg.getSCLID(): " +
                cfg.getSettingsConfig().getSCLID());

        // The settings ID mismatch is tested first. The changelist comparison runs only when the
        // settings IDs match and a server changelist exists, so each call requests at most one
        // upgrade.
        if (cfg.getSettingsConfig().getSSTID() != cfg.getSettingsConfig().getCSTID()) {
            AppLogger.info(TAG, "checkForSend server settings != client settings");
            triggerUpgrade(c, reason);
        } else if (cfg.getServerConfig().getChangelist() != null && cfg.getSettingsConfig().getSCLID() != cfg.getServerConfig().getChangelist().getId()) {
            AppLogger.info(TAG, "checkForSend server changelist != client changelist");
            triggerUpgrade(c, reason);
        }
    }
}
