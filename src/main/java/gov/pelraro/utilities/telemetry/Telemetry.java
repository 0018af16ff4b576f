/*
 * Builds analytics hit URIs and hands each one to TelemetryService for delivery. The constructor
 * reads the endpoint, partner domain and report suite from string resources, and the app's label
 * and version from the package manager; setters can override them. Each event method goes through
 * startUri, which appends the fixed app, device, OS and language parameters, the page name, the
 * "prefix: suffix" event and the section, and records them as the last-sent values. Callers may
 * add parameters before sendTelemetry wraps the URI in an Intent. Only the application context is
 * kept, weakly, and once it is collected the event methods skip sending.
 */
package gov.pelraro.utilities.telemetry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Build;
import android.util.Log;

import gov.pelraro.utilities.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class Telemetry {
    /**
     * Compile-time switch checked, together with the context, before any URI is built in
     * appLaunch, appSettings(String), contentBrowse and both sendEvent overloads; the other event
     * methods route through sendEvent, so false stops all of them.
     */
    protected static final boolean E = true;
    protected static final boolean D = false;

    private static final String TAG = "gov.pelraro.telemetry";
    /**
     * Weak so this object never keeps the context alive; every method re-reads it and treats null
     * as a dead tracker.
     */
    private WeakReference<Context> context;
    private Uri root;
    private String partnerDomain;
    private String appName;
    private String appVersion;
    private String reportSuite;

    /**
     * Set by startUri; lastSection changes only when a non-null section is passed, while the title
     * and event are overwritten on every call, even with a null title.
     */
    private String lastSection;
    private String lastContentTitle;
    private String lastEvent;

    public Telemetry(Context c) {
        // The application context is held rather than the caller's, so passing an Activity does
        // not tie this object to that Activity's lifetime.
        Context ctx = c.getApplicationContext();
        context = new WeakReference<Context>(ctx);
        root = Uri.parse(c.getString(R.string.telemetry_url));
        partnerDomain = c.getString(R.string.telemetry_val_partner_domain);
        ApplicationInfo appInfo = ctx.getApplicationInfo();
        appName = appInfo.loadLabel(ctx.getPackageManager()).toString();
        reportSuite = ctx.getString(R.string.telemetry_val_report_suite);
        // If the package cannot be found, the version falls back to "unknown" so the version
        // parameter is never null.
        try {
            appVersion = ctx.getPackageManager().getPackageInfo(appInfo.packageName, 0).versionName;
        } catch (NameNotFoundException e) {
            Log.w(TAG, "Unable to find version code!!", e);
            appVersion = "unknown";
        }
    }

    public void setRoot(Uri root) {
        this.root = root;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setReportSuite(String reportSuite) {
        this.reportSuite = reportSuite;
    }

    public Context getContext() {
        return context.get();
    }


    public void setPartnerDomain(String partnerDomain) {
        this.partnerDomain = partnerDomain;
    }

    /**
     * Sends the app-prefix launch event with pageName as the page name and the given section.
     */
    public void appLaunch(String section, String pageName) {
        Context context = this.context.get();
        if (E && context != null) {
            Builder builder = startUri(context, pageName,
                R.string.telemetry_event_prefix_app, R.string.telemetry_event_suffix_launch,
                section);
            Uri uri = builder.build();
            sendTelemetry(uri);
        }
    }

    /**
     * Uses the settings suffix text both in the event and as the section, with the action as the
     * page name.
     */
    public void appSettings(String action) {
        Context context = this.context.get();
        if (E && context != null) {
            Builder builder = startUri(context, action,
                R.string.telemetry_event_prefix_app, R.string.telemetry_event_suffix_settings,
                context.getString(R.string.telemetry_event_suffix_settings));
            Uri uri = builder.build();
            sendTelemetry(uri);
        }
    }

    /**
     * The source URL and item id are appended after the common parameters, and only when non-null.
     * Returns the URI that was sent, or null when sending was skipped.
     */
    public Uri contentBrowse(String itemGuid_c6, String sectionTitle_c59, String contentTitle,
        String link_c1) {
        Context context = this.context.get();
        Uri uri = null;

        if (E && context != null) {
            Builder builder = startUri(context, contentTitle,
                R.string.telemetry_event_prefix_content, R.string.telemetry_event_suffix_browse,
                sectionTitle_c59);
            if (link_c1 != null) add(context, builder, R.string.telemetry_var_content_source_url, link_c1);
            if (itemGuid_c6 != null) add(context, builder, R.string.telemetry_var_content_id, itemGuid_c6);
            uri = builder.build();
            sendTelemetry(uri);
        }
        return uri;
    }

    /**
     * Resolves valId to its string before appending, so both name and value come from resources.
     */
    private static void add(Context context, Builder builder, int varId, int valId) {
        add(context, builder, varId, context.getString(valId));
    }

    private static void add(Context context, Builder builder, int varId, String value) {
        // The parameter name comes from a resource; appendQueryParameter encodes both name and
        // value.
        builder.appendQueryParameter(context.getString(varId), value);
    }

    public void navigationSection(String sectionTitle) {
        // The section title serves as both the section and the page name.
        sendEvent(R.string.telemetry_event_prefix_nav, R.string.telemetry_event_suffix_section, 
            sectionTitle, sectionTitle);
    }

    /**
     * Extras are flat alternating keys and values, e.g. "k1", "v1", "k2", "v2".
     */
    public void sendEvent(int eventPrefix, int eventSuffix, String section_c59,
        String currentScreenTitle, String... extras) {
        Context context = this.context.get();
        if (E && context != null) {
            Builder builder = startUri(context, currentScreenTitle, eventPrefix, eventSuffix, section_c59);
            appendExtrasAndSend(builder, extras);
        }
    }

    /**
     * Same as the overload above, but the suffix text is used verbatim instead of being looked up.
     */
    public void sendEvent(int eventPrefix, String eventSuffix, String section_c59,
        String currentScreenTitle, String... extras) {
        Context context = this.context.get();
        if (E && context != null) {
            Builder builder = startUri(context, currentScreenTitle, eventPrefix, eventSuffix, section_c59);
            appendExtrasAndSend(builder, extras);
        }
    }

    protected void appendExtrasAndSend(Builder builder, String... extras) {
        // The low bit detects an odd count: three extras give 3 & 1 = 1 and throw before anything
        // is sent.
        if (1 == (extras.length & 1)) 
            throw new IllegalArgumentException("Extras must be in key:value pairs");
        for (int i=0; i < extras.length; i += 2) {
            String value = extras[1+i];
            // A null value drops its whole pair: {"a", "1", "b", null} appends only a=1.
            if (value == null) continue;
            
            String key = extras[i];
            builder.appendQueryParameter(key, value);
        }
        Uri uri = builder.build();
        sendTelemetry(uri);
    }

    public void infoBrowse(String currentScreenTitle) {
        Context context = this.context.get();
        // The info prefix text doubles as the section.
        if (context != null) {
            sendEvent(R.string.telemetry_event_prefix_info, R.string.telemetry_event_suffix_browse,
                context.getString(R.string.telemetry_event_prefix_info), currentScreenTitle);
        }
    }

    public void overflowBrowse(String currentScreenTitle) {
        Context context = this.context.get();
        if (context != null) {
            sendEvent(R.string.telemetry_event_prefix_overflow, R.string.telemetry_event_suffix_browse,
                context.getString(R.string.telemetry_event_prefix_overflow), currentScreenTitle);
        }
    }

    public void overflowBrowseExternal(String currentScreenTitle) {
        Context context = this.context.get();
        // Same shape as overflowBrowse, but uses the external-browse suffix.
        if (context != null) {
            sendEvent(R.string.telemetry_event_prefix_overflow, R.string.telemetry_event_suffix_browse_external,
                context.getString(R.string.telemetry_event_prefix_overflow), currentScreenTitle);
        }
    }

    public void buttonRefresh(String section, String title) {
        sendEvent(R.string.telemetry_event_prefix_button, R.string.telemetry_event_suffix_refresh,
            section, title);
    }

    public void appSettings(String settingsButton, String settingsValue) {
        Context context = this.context.get();
        if (context != null) {
            // Section is the overflow prefix text; the page name joins button and value, so button
            // B with value V gives "B: V".
            sendEvent(R.string.telemetry_event_prefix_app, R.string.telemetry_event_suffix_settings,
                context.getString(R.string.telemetry_event_prefix_overflow), 
                    settingsButton + ": " + settingsValue);
        }
    }

    private Builder startUri(Context context, String contentTitle, int eventPrefix,
        int eventSuffix, String section) {
        // Resolves the event text, then delegates to the common builder.
        String event = makeEvent(context, eventPrefix, eventSuffix);
        return startUri(context, contentTitle, section, event);
    }

    private Builder startUri(Context context, String contentTitle, int eventPrefix, String eventSuffix,
            String section) {
        String event = makeEvent(context, eventPrefix, eventSuffix);
        return startUri(context, contentTitle, section, event);
    }

    protected Builder startUri(Context context, String contentTitle, String section, String event) {
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String manufacturer = Build.MANUFACTURER;
        // Device, model, product and manufacturer are joined with ';' into a single value.
        String deviceType = device + ';' + model + ';' + product + ';' + manufacturer;
        String osVersion = Build.VERSION.RELEASE;
        // Three-letter ISO 639-2 code of the default locale, e.g. "eng" for English.
        String language = Locale.getDefault().getISO3Language();
        // buildUpon starts a new builder from root each time, keeping any query already on root,
        // so hits never share parameters.
        Builder builder = root.buildUpon();
        add(context, builder, R.string.telemetry_var_report_suite, reportSuite);
        add(context, builder, R.string.telemetry_var_mobile_app, R.string.telemetry_val_mobile_app);
        add(context, builder, R.string.telemetry_var_app_framework, R.string.telemetry_val_app_framework);
        add(context, builder, R.string.telemetry_var_app_name, appName);
        add(context, builder, R.string.telemetry_var_app_version, appVersion);
        add(context, builder, R.string.telemetry_var_os_name, R.string.telemetry_android);
        add(context, builder, R.string.telemetry_var_os_version, osVersion);
        add(context, builder, R.string.telemetry_var_device_type, deviceType);
        add(context, builder, R.string.telemetry_var_language, language);
        add(context, builder, R.string.telemetry_var_channel, R.string.telemetry_val_channel);
        // Omitted entirely when the partner domain is null, e.g. after setPartnerDomain(null).
        if (partnerDomain != null) add(context, builder, R.string.telemetry_var_partner_domain, 
            partnerDomain);
        if (contentTitle != null) add(context, builder, R.string.telemetry_var_page_name, contentTitle);
        add(context, builder, R.string.telemetry_var_events, event);
        if (section != null) {
            add(context, builder, R.string.telemetry_var_section, section);
            lastSection = section;
        }
        // These are recorded when the URI is started, before extras are checked or anything is
        // sent, so a call that then throws on odd extras still updates them.
        lastContentTitle = contentTitle;
        lastEvent = event;
        return builder;
}

    public String getLastEvent() {
        return lastEvent;
    }

    public String getLastSection() {
        return lastSection;
    }

    public String getLastContentTitle() {
        return lastContentTitle;
    }

    private static String makeEvent(Context context, int eventPrefix, int eventSuffix) {
        // Prefix text P and suffix text S give "P: S".
        return context.getString(eventPrefix) + ": " + context.getString(eventSuffix);
    }

    private static String makeEvent(Context context, int eventPrefix, String eventSuffix) {
        return context.getString(eventPrefix) + ": " + eventSuffix;
    }

    /**
     * Public form for callers without a context; throws instead of returning null once the context
     * is gone.
     */
    public String makeEvent(int eventPrefix, int eventSuffix) {
        Context context = this.context.get();
        if (context == null) throw new RuntimeException("Dead telemetry object");
        return makeEvent(context, eventPrefix, eventSuffix);
    }
    
    /**
     * Not gated by E. The URI travels as a string extra with the send command, and startService
     * hands it to TelemetryService; with no context the hit is silently dropped.
     */
    public void sendTelemetry(Uri uri) {
        Context context = this.context.get();
        if (context != null) {
            String uriString = uri.toString();
            Intent intent = new Intent(context, TelemetryService.class);
            intent.putExtra(TelemetryService.EXTRA_COMMAND, TelemetryService.COMMAND_SEND);
            intent.putExtra(TelemetryService.EXTRA_MESSAGE, uriString);
            context.startService(intent);
        }
    }

    public static String getActivityLabel(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        ActivityInfo activityInfo;
        try {
            // When the component cannot be found, the activity's local class name stands in as the
            // label.
            activityInfo = packageManager.getActivityInfo(activity.getComponentName(), 0);
        } catch (NameNotFoundException e) {
            return activity.getLocalClassName();
        }
        // An activity without a label of its own takes the application's.
        return activityInfo.loadLabel(packageManager).toString();
    }

    public void overflowButton() {
        Context context = this.context.get();
        if (context != null) {
            // The overflow prefix text serves as both the page name and the section.
            String title = context.getString(R.string.telemetry_event_prefix_overflow);
            sendEvent(R.string.telemetry_event_prefix_overflow,
                R.string.telemetry_event_suffix_button, 
                context.getString(R.string.telemetry_event_prefix_overflow), title);
        }
    }
}
