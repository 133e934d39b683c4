// Stand-in for the Helpshift SDK, a player support service reached only by reflection
// (HelpshiftHelper): it prints the app it is installed for.
package com.helpshift;

import android.app.Application;

public class Core {
    public interface ApiProvider {
    }

    public static void init(ApiProvider provider) {
        System.out.println("Helpshift core " + provider.getClass().getSimpleName());
    }

    public static void install(Application application, String apiKey, String domainName, String appId,
                               InstallConfig config) {
        System.out.println("Helpshift install " + apiKey + " " + domainName + " " + appId);
    }
}
