package cz.obrirel.auth.anuc;

import cz.obrirel.anuc.AnucConfig;

/**
 * Konfigurace Anuc pro Rus Proxy
 */
public class AnucAuthorizationConfig {
    /**
     * URL adresa produkcniho ProxyServeru RUS
     */
    public static final String RUSPROXY_PROD = "https://login.auth.example/api/v1/";
    /**
     * URL adresa devProxyServeru RUS
     */
    public static final String RUSPROXY_DEV = "https://login.auth-dev.example/api/v1/";
    /**
     * URL adresa testProxyServeru RUS
     */
    public static final String RUSPROXY_TEST = "https://login.auth-test.example/api/v1/";
    /**
     * Vychozi User-Agent, ktery bude posilan na proxyServer
     */
    public static final String AUTHORIZED_USER_AGENT = "SznFrpcAnd2";
    /**
     * Built lazily by getDefaultConfig and then shared by every caller. There is no locking, so
     * two threads that call it first at the same time may each build one.
     */
    private static AnucConfig sDefaultRusConfig;
    /**
     * Used until setDefaultHost is called. The host field of each Host is the base API URL.
     */
    private static Host sDefaultHost = Host.Prod;
    private static String sAuthorizedUserAgent = AUTHORIZED_USER_AGENT;

    public static void setDefaultHost(Host host) {
        sDefaultHost = host;
    }

    public static Host getDefaultHost() {
        return sDefaultHost;
    }

    /**
     * Nastavuje User-Agent hlavicku pro autorizované requesty
     * @param userAgent
     * <b>POZOR: Neměnit!</b>
     */
    public static void setAuthorizedUserAgent(String userAgent) {
        sAuthorizedUserAgent = userAgent;
    }

    public static String getAuthorizedUserAgent() {
        return sAuthorizedUserAgent;
    }

    /**
     * Vraci defaultni konfiguraci anuc (bez keep-alive)
     */
    public static AnucConfig getDefaultConfig() {
        // Keep-alive is switched off only when the object is created. Changes a caller makes to
        // the returned object affect every later caller.
        if (sDefaultRusConfig == null) {
            sDefaultRusConfig = new AnucConfig();
            sDefaultRusConfig.setKeepAlive(false);
        }
        return sDefaultRusConfig;
    }

    /**
     * Výčet autentizačních serverů.
     */
    public static enum Host {
        /** Produkční server */
        Prod(System.getProperty("lide.login.url", AnucAuthorizationConfig.RUSPROXY_PROD), "mail.example"),
        /** Vývojový server */
        Dev(AnucAuthorizationConfig.RUSPROXY_DEV, "mail-dev.example"),
        /** Testovací server */
        Test(AnucAuthorizationConfig.RUSPROXY_TEST, "mail.example");

        /**
         * Base API URL, ending with a slash. Test uses the same default domain as Prod.
         */
        public final String host;
        /** Defaultní emailová doména pro server */
        public final String defaultDomain;

        private Host(String host, String domain) {
            this.host = host;
            this.defaultDomain = domain;
        }
    }
}
