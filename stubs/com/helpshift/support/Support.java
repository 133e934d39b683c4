// Stand-in for the Helpshift SDK's support screens, a player support service reached only by
// reflection (HelpshiftHelper): it prints the screen it would show, with its settings.
package com.helpshift.support;

import android.app.Activity;

public class Support {
    public static void showFAQs(Activity activity, ApiConfig config) {
        System.out.println("Helpshift FAQ shown, contact us " + config.enableContactUs);
    }

    public static void showConversation(Activity activity, ApiConfig config) {
        System.out.println("Helpshift conversation shown, metadata "
                + (config.metadata == null ? null : config.metadata.values));
    }
}
