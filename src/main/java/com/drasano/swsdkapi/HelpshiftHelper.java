/*
 * Drives the Helpshift support SDK entirely through reflection, so the app builds without it, and
 * a missing SDK only logs "No Sdk detected". helpshift_init builds a default install config,
 * initialises Core with the All provider and installs with keys from SwsdkAPI, and sets
 * isInitSuccess only when every step succeeds. showContactUs and showFaq return early until that
 * flag is set; after that they build an ApiConfig and open the matching Helpshift screen on the
 * given activity.
 */
package com.drasano.swsdkapi;

import android.app.Activity;
import android.app.Application;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class HelpshiftHelper {


    /**
     * Static, so one successful init serves all later calls; nothing resets it to false.
     */
    private static boolean isInitSuccess = false;

    public static void helpshift_init(Activity activity){

        SwsdkAPI.debugLog("HelpshiftHelper:helpshift_init");

        // Only the app key is checked, so a null domain or app id is still passed to install.
        if(SwsdkAPI.getHelpshiftAppKey() == null) {
            SwsdkAPI.debugLog("HelpshiftHelper:HelpshiftAppKey is null! return");
            return;
        }


        try {
            Class<?> installConfigClass = Class.forName("com.helpshift.InstallConfig");
            Class installConfigBuilderClass = Class.forName("com.helpshift.InstallConfig$Builder");

            // newInstance gets no arguments, so the builder's first public constructor must take
            // none; otherwise the call throws into the catch below.
            Object installConfigBuilder = installConfigBuilderClass.getConstructors()[0].newInstance();
            Method build = installConfigBuilderClass.getMethod("build");
            Object installConfig = build.invoke(installConfigBuilder);

            Class<?> coreClass = Class.forName("com.helpshift.Core");
            Class apiProviderClass = Class.forName("com.helpshift.Core$ApiProvider");
            Class allClass = Class.forName("com.helpshift.All");


            Method getInstance = allClass.getMethod("getInstance");

            // Core.init runs before install and registers the provider returned by the static
            // All.getInstance; the null receiver marks both as static calls.
            Method coreInit = coreClass.getMethod("init", apiProviderClass);
            coreInit.invoke(null, getInstance.invoke(null));

            Method install = coreClass.getMethod("install", Application.class, String.class, String.class, String.class, installConfigClass);
            install.invoke(null, activity.getApplication(), SwsdkAPI.getHelpshiftAppKey(), SwsdkAPI.getHelpshiftDomainName(), SwsdkAPI.getHelpshiftAndroidAppId(), installConfig);


            // Reached only when every reflective call above returned without throwing.
            isInitSuccess = true;

        }
        catch (ClassNotFoundException e) {
            // An absent SDK is only logged, not printed as a stack trace.
            SwsdkAPI.debugLog("No Sdk detected: HelpshiftHelper: Class not found");
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            // This general catch also covers InstantiationException from newInstance and any other
            // exception.
            e.printStackTrace();
        }
    }


    /**
     * Writes the SwsdkAPI user id and track id into the caller's map when they are non-empty,
     * overwriting same-named keys, so the map must be non-null and writable. It then wraps the map
     * in Helpshift Metadata.
     */
    public static void showContactUs(Activity activity, Map<String, Object> customObjectMap){

        SwsdkAPI.debugLog("HelpshiftHelper:showContactUs");

        // Before init has succeeded, this only logs and shows nothing.
        if(!isInitSuccess){

            SwsdkAPI.debugLog("Error:HelpshiftHelper is not init!!");
            SwsdkAPI.debugLog("Error:please call after SWSDK init success callback!!");

            return;
        }


        if(SwsdkAPI.getUserID()!=null && SwsdkAPI.getUserID().length() >0){
            customObjectMap.put("6wUserId", SwsdkAPI.getUserID());
        }

        if(SwsdkAPI.getTrackId()!=null && SwsdkAPI.getTrackId().length() >0){
            customObjectMap.put("6wTrackId", SwsdkAPI.getTrackId());
        }



        SwsdkAPI.debugLog("MetaData:\n" + customObjectMap );

        try {

            Class<?> contactUsConfigClass = Class.forName("com.helpshift.support.ApiConfig");
            Class contactUsBuilderClass = Class.forName("com.helpshift.support.ApiConfig$Builder");
            Class metaDataClass = Class.forName("com.helpshift.support.Metadata");

            // Steps run in order: builder, then Metadata(Map), then setCustomMetadata, then build,
            // giving the ApiConfig that Support.showConversation opens on this activity.
            Object contactUsConfigBuilder = contactUsBuilderClass.getConstructors()[0].newInstance();

            Constructor constructor = metaDataClass.getConstructor(Map.class);

            Object metaData = constructor.newInstance(customObjectMap);

            Method setCustomMetadata = contactUsBuilderClass.getMethod("setCustomMetadata", metaDataClass);
            setCustomMetadata.invoke(contactUsConfigBuilder, metaData);

            Method build = contactUsBuilderClass.getMethod("build");
            Object contactUsConfig = build.invoke(contactUsConfigBuilder);
            Class<?> supportClass = Class.forName("com.helpshift.support.Support");
            Method showConversation = supportClass.getMethod("showConversation", Activity.class, contactUsConfigClass);
            showConversation.invoke(null,activity, contactUsConfig);


        }
        catch (ClassNotFoundException e) {
            SwsdkAPI.debugLog("No Sdk detected: HelpshiftHelper: Class not found");
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (InstantiationException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static void showFaq(Activity activity){

        SwsdkAPI.debugLog("HelpshiftHelper:showFaq");

        if(!isInitSuccess){

            SwsdkAPI.debugLog("Error:HelpshiftHelper is not init!!");
            SwsdkAPI.debugLog("Error:please call after SWSDK init success callback!!");

            return;
        }

        try{

            Class<?> apiConfigClass = Class.forName("com.helpshift.support.ApiConfig");
            Class  apiConfigBuilderClass = Class.forName("com.helpshift.support.ApiConfig$Builder");
            Object  apiConfigBuilder = apiConfigBuilderClass.getConstructors()[0].newInstance();
            // The method is looked up with an Integer parameter, and the literal 1 is autoboxed to
            // Integer when invoked.
            Method  setEnableContactUs = apiConfigBuilderClass.getMethod("setEnableContactUs",  Integer.class);
            setEnableContactUs.invoke(apiConfigBuilder, 1);

            Method build = apiConfigBuilderClass.getMethod("build");
            Object apiConfig = build.invoke(apiConfigBuilder);
            Class<?> supportClass = Class.forName("com.helpshift.support.Support");
            // Opens the FAQ screen on the given activity with the config built above.
            Method showFAQs = supportClass.getMethod("showFAQs", Activity.class, apiConfigClass);
            showFAQs.invoke(null, activity, apiConfig);

        }
        catch (ClassNotFoundException e) {
            SwsdkAPI.debugLog("No Sdk detected: HelpshiftHelper: Class not found");
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (InstantiationException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
