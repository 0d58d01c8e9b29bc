/*
 * Reads this app's authenticator settings once, from the XML resource named by the
 * "android.accounts.AccountAuthenticator" meta-data of SznAuthenticationService. The
 * account-authenticator element supplies the account type from the android namespace and four
 * custom attributes: two shared-account flags, whether authorization is required, and the service
 * id. The result is cached in a process-wide singleton that SznAccountAuthenticator and
 * SznAuthorizationUtils read for the account type, service id and shared-account feature.
 */
package cz.obrirel.auth;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class SznAuthorizationInfo {

    private static final String XML_NAMESPACE_ANDROID = "http://schemas.android.com/apk/res/android";
    private static final String XML_NAMESPACE_SZN = "http://obrirel.cz/android";

    private static final String META_USE_SHARED_ACCOUNTS = "useSharedAccounts";
    private static final String META_HAS_SHARED_ACCOUNTS = "hasSharedAccounts";
    private static final String META_AUTHORIZATION_REQUIRED = "authorizationRequired";
    private static final String META_SZN_SERVICE_ID = "sznServiceId";

    private static SznAuthorizationInfo sInstance;

    /**
     * Creation is lazy and synchronized; the first caller's context decides the values for the
     * rest of the process.
     */
    public static synchronized SznAuthorizationInfo get(Context context) {
        if (sInstance == null) {
            sInstance = new SznAuthorizationInfo(context);
        }
        return sInstance;
    }

    public final String accountType;
    public final boolean hasSharedAccounts;
    public final boolean useSharedAccounts;
    public final boolean appAuthorizationRequired;
    public final String sznServiceId;

    private SznAuthorizationInfo(Context context) {
        // These defaults remain when the service, its meta-data or the XML cannot be read: empty
        // strings and false flags.
        String accountType = "";
        String serviceId = "";
        boolean hasSharedAccounts = false;
        boolean useSharedAccounts = false;
        boolean appAuthorizationRequired = false;
        try {
            ServiceInfo authorizationServiceInfo = context.getPackageManager().getServiceInfo(
                    new ComponentName(context,
                            cz.obrirel.auth.SznAuthenticationService.class), PackageManager.GET_META_DATA);
            int xmlResourceId = authorizationServiceInfo.metaData.getInt("android.accounts.AccountAuthenticator");

            final XmlResourceParser xmlResourceParser = context.getResources().getXml(xmlResourceId);
            try {
            // Scans the whole document, so if several account-authenticator elements appear, the
            // last one's attributes win.
            for (int eventType = xmlResourceParser.getEventType(); eventType != XmlResourceParser.END_DOCUMENT; eventType = xmlResourceParser.next()) {

                if (eventType == XmlResourceParser.START_TAG && xmlResourceParser.getName().equals("account-authenticator")) {
                    int accountTypeResId = xmlResourceParser.getAttributeResourceValue(XML_NAMESPACE_ANDROID, "accountType", -1);
                    // accountType may be a string resource reference, which is resolved. Otherwise
                    // the literal attribute text is used, which is null when the attribute is
                    // absent.
                    if (accountTypeResId > 0) {
                        accountType = context.getString(accountTypeResId);
                    } else {
                        accountType = xmlResourceParser.getAttributeValue(XML_NAMESPACE_ANDROID, "accountType");
                    }
                    // Missing custom attributes read as false.
                    hasSharedAccounts = xmlResourceParser.getAttributeBooleanValue(XML_NAMESPACE_SZN, META_HAS_SHARED_ACCOUNTS, false);
                    useSharedAccounts = xmlResourceParser.getAttributeBooleanValue(XML_NAMESPACE_SZN, META_USE_SHARED_ACCOUNTS, false);
                    appAuthorizationRequired = xmlResourceParser.getAttributeBooleanValue(XML_NAMESPACE_SZN, META_AUTHORIZATION_REQUIRED, false);
                    // Null when the attribute is absent.
                    serviceId = xmlResourceParser.getAttributeValue(XML_NAMESPACE_SZN, META_SZN_SERVICE_ID);
                }
            }
            } finally {
                // The parser is closed even when parsing throws.
                xmlResourceParser.close();
            }

        } catch (PackageManager.NameNotFoundException | XmlPullParserException | IOException e) {
            // failed to parse account type

        }
        this.accountType = accountType;
        this.sznServiceId = serviceId;
        this.appAuthorizationRequired = appAuthorizationRequired;
        this.hasSharedAccounts = hasSharedAccounts;
        this.useSharedAccounts = useSharedAccounts;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Lists every parsed value with the metadata attribute names as keys, as in
        // "{accountType=x; sznServiceId=y; hasSharedAccounts=false; ...}".
        sb.append(super.toString()).append("{")
                .append("accountType").append("=").append(accountType).append("; ")
                .append(META_SZN_SERVICE_ID).append("=").append(sznServiceId).append("; ")
                .append(META_HAS_SHARED_ACCOUNTS).append("=").append(hasSharedAccounts).append("; ")
                .append(META_USE_SHARED_ACCOUNTS).append("=").append(useSharedAccounts).append("; ")
                .append(META_AUTHORIZATION_REQUIRED).append("=").append(appAuthorizationRequired).append("}");
        return sb.toString();
    }

}
