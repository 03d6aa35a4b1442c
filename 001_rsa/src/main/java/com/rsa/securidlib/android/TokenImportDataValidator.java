package com.rsa.securidlib.android;

import com.rsa.securidlib.android.session.SecurIdAppProvider;
import com.rsa.securidlib.ctf.CtfVersionDetector;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Provide method for validating raw ctf and ctkip data.
 */
public class TokenImportDataValidator {

    /**
     * Target scheme for SecurID specific tokens.
     */
    public static final String SCHEME_SECURID = "com.rsa.securid";

    /**
     * Target authority for CTF import strings.
     */
    public static final String SCHEME_SECURID_CTF_AUTHORITY = "ctf";

    /**
     * Target authority for CTKIP import strings.
     */
    public static final String SCHEME_SECURID_CTKIP_AUTHORITY = "ctkip";

    /**
     * Target scheme for HTTP specific tokens.
     */
    public static final String SCHEME_HTTP = "http";

    /**
     * Target authority for legacy CTF/CTKIP import strings using the HTTP
     * scheme.
     */
    public static final String SCHEME_HTTP_AUTHORITY = "rsa.com";

    /**
     * Target path for legacy CTF import strings using the HTTP scheme.
     */
    public static final String SCHEME_HTTP_CTF_PATH = "/android/token/ctf";

    /**
     * Target path for legacy CTKIP import strings using the HTTP scheme.
     */
    public static final String SCHEME_HTTP_CTKIP_PATH = "/android/token/ctkip";

    /**
     * Target host for provisioning tokens on a local host's web browser.
     */
    public static final String LOCALHOST_AUTHORITY = "127.0.0.1";

    /**
     * Target path for provisioning a CTF token on a local host.
     */
    public static final String LOCALHOST_CTF_PATH = "/securid/ctf";

    /**
     * Target path for provisioning a CTKIP token on a local host.
     */
    public static final String LOCALHOST_CTKIP_PATH = "/securid/ctkip";

    /**
     * Single-slash HTTPS prefix accepted at the start of a CTKIP url.
     */
    public static final String HTTPS_PREFIX_SINGLESLASH = "https:/";

    /**
     * Single-slash HTTP prefix accepted at the start of a CTKIP url.
     */
    public static final String HTTP_PREFIX_SINGLESLASH = "http:/";

    /**
     * Hide the default constructor of this static method class. Forcing this
     * class to be a static only class.
     */

    private TokenImportDataValidator() {
    }

    /**
     * Determines if the {@link URI} object has a supported scheme. Note: The
     * supported list is defined within this class as constants.
     *
     * @param uri Uri
     * @return boolean true if the uri has a supported scheme, false otherwise.
     */
    private static boolean hasSupportedScheme(final URI uri) {

        // Assume not supported
        boolean retVal = false;

        // Check if the input uri is null and if it has specific scheme
        // type we support. If so then it is supported.
        if (null != uri) {
            String scheme = uri.getScheme();
            if (null != scheme) {
                if (scheme.equalsIgnoreCase(SCHEME_SECURID)
                        || scheme.equalsIgnoreCase(SCHEME_HTTP)) {
                    retVal = true;
                }
            }
        }

        // Return the results
        return retVal;
    }

    /**
     * Determines whether the uri is an earlier unsupported HTTP uri.
     *
     * @param uri - The {@link URI} object representing the query params
     * @return boolean true if the uri is an old http url format, false
     *         otherwise.
     */
    public static boolean isUnsupportedLegacyUrl(final URI uri) {

        // Assume if its not matching, its false
        boolean retVal = false;

        // Check the URI & make sure not null
        if (null != uri) {

            // Ensure the scheme chosen for the query prefix is a supported one
            String scheme = uri.getScheme();
            if (null != scheme) {

                // Check if the scheme is http
                if (scheme.equalsIgnoreCase(SCHEME_HTTP)) {

                    // Now test the authority
                    String authority = uri.getAuthority();
                    if (null != authority) {
                        if (authority.equalsIgnoreCase(SCHEME_HTTP_AUTHORITY)) {

                            // Check the path to see if it is an unsupported
                            // legacy path
                            String path = uri.getPath();
                            if (null != path) {
                                if (path
                                        .equalsIgnoreCase(SCHEME_HTTP_CTF_PATH)
                                        || path
                                        .equalsIgnoreCase(SCHEME_HTTP_CTKIP_PATH)) {

                                    // The uri matchs one the of legacy CTF or
                                    // legacy CTKIP uris - Set the retval to true
                                    retVal = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Return the resulting value
        return retVal;
    }

    /**
     * Determines whether the uri is a CTF uri. In order to be a ctf uri, it
     * must have a supported scheme AND have a query AND have an authority =
     * "ctf" (or the local host authority with the local CTF path)
     *
     * @param uri - The {@link URI} object representing the query params
     * @return boolean true if the uri is a ctf query, false otherwise.
     */
    static boolean isCtfUri(final URI uri) {

        // Check that the uri has a valid scheme type and that it is not null.
        boolean retVal = false;
        if (hasSupportedScheme(uri)) {

            // query param check & path check
            boolean paramValOk = false;

            // Determine if the authority portion of the schema is "ctf"
            String authority = uri.getAuthority();
            String path = uri.getPath();

            if (null != authority) {

                // Check for typical scheme&authority & ctf uri
                if (authority.equalsIgnoreCase(SCHEME_SECURID_CTF_AUTHORITY)) {
                    paramValOk = true;
                } else {

                    // Also accept a link on the local host such as
                    // http://127.0.0.1/securid/ctf?ctfData=...
                    if (null != path) {
                        if (authority.equalsIgnoreCase(LOCALHOST_AUTHORITY)
                                && (path.equalsIgnoreCase(LOCALHOST_CTF_PATH))) {
                            paramValOk = true;
                        }
                    }
                }
            }

            // If the basic params are correct, check for the existence of a
            // query
            if (true == paramValOk) {

                // Check for the existence of a query
                String query = uri.getQuery();
                if (null != query) {
                    retVal = true;
                }
            }
        }

        return retVal;
    }

    /**
     * Determines whether the uri is a CTKIP uri. In order to be a CTKIP uri, it
     * must have a supported scheme AND have a query AND have an authority =
     * "ctkip" (or the local host authority with the local CTKIP path)
     *
     * @param uri The {@link URI} object representing the query params
     * @return boolean true if the uri is a ctkip query, false otherwise.
     */
    static boolean isCtkipUri(final URI uri) {

        // Check that the uri has a valid scheme type and that it is not null.
        boolean retVal = false;
        if (hasSupportedScheme(uri)) {

            // query param check & path check
            boolean paramValOk = false;

            // Determine if the authority portion of the schema is "ctkip"
            String authority = uri.getAuthority();
            String path = uri.getPath();
            if (null != authority) {

                // Check for security id scheme&authority calling into the
                // expected authority
                if (authority.equalsIgnoreCase(SCHEME_SECURID_CTKIP_AUTHORITY)) {
                    paramValOk = true;
                } else {

                    // Also accept a link on the local host such as
                    // http://127.0.0.1/securid/ctkip?scheme=...&url=...
                    if (null != path) {
                        if (authority.equalsIgnoreCase(LOCALHOST_AUTHORITY)
                                && (path
                                .equalsIgnoreCase(LOCALHOST_CTKIP_PATH))) {
                            paramValOk = true;
                        }
                    }
                }
            }

            // If the basic params are correct, check for the existence of a
            // query
            if (true == paramValOk) {

                // Check for the existence of a query
                String query = uri.getQuery();
                if (null != query) {
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * Determines if a query string is a valid CTF query string.
     *
     * @param queryString String
     * @return boolean true if the query string is a ctf query, false otherwise.
     */
    public static boolean isValidCtfQuery(final String queryString) {

        // Initialize our local retVal
        boolean retVal = true;

        // Check for Nulls
        if (null == queryString) {
            retVal = false;
        } else if (queryString.endsWith("&")) {
            // Check whether string ends with an ampersand
            retVal = false;
        } else if (hasOnlyCtfDataParam(queryString) == false) {
            // Check that the query holds only the ctfData parameter
            retVal = false;
        } else {
            // Get the CTF Data from the query string.
            String ctfData = TokenImportDataParser
                    .getCtfDataFromQuery(queryString);
            int ctfVersion = 0;

            // Clear the library's status text
            SecurIdAppProvider.getLibrary().statusText = "";
            SecurIdAppProvider.getLibrary();
            try {
                ctfVersion = CtfVersionDetector.detectVersion(ctfData);

            } catch (InvalidCtfFormatException e1) {
                return false;

            }

            SecurIdAppProvider.getLibrary();
            // Version 2 data must be exactly 81 digits
            if (ctfVersion == 2) {
                if (ctfData.length() != 81) {
                    return false;
                }
                for (int i = 0; i < 81; i++) {
                    if (!Character.isDigit(ctfData.charAt(i))) {
                        return false;
                    }
                }
            }
        }
        // Return the final return value
        return retVal;
    }

    /**
     * Determines if a query string is a valid CTKIP query string.
     *
     * @param queryString String
     * @return boolean true if the query string is a ctkip query, false
     *         otherwise.
     */
    public static boolean isValidCtkipQuery(final String queryString) {

        // Initialize our local retVal
        boolean retVal = true;

        // Check for nulls
        if (null == queryString) {
            retVal = false;
        } else if (queryString.length() == 0) { // reject empty queries
            retVal = false;
        } else if (queryString.endsWith("&")) { // reject a trailing ampersand
            retVal = false;
        } else if (false == matchesCtkipParams(queryString, false)) {
            retVal = false;
        } else {
            // extract the query parameters
            String scheme = TokenImportDataParser
                    .getSchemeParam(queryString);
            String contents = TokenImportDataParser.getUrlParam(queryString);
            String actCode = TokenImportDataParser
                    .getCtkipActCodeDataFromQuery(queryString);
            String ctkipUrl = TokenImportDataParser
                    .getCtkipUrlFromQuery(queryString);
            // With a scheme param, the scheme must be http or https and the
            // url param must not carry its own scheme prefix.
            if (true == matchesCtkipParams(queryString, true)) {
                if (!(scheme.toLowerCase().equals(TokenImportDataParser.HTTP) || scheme
                        .toLowerCase().equals(TokenImportDataParser.HTTPS))) {
                    retVal = false;
                } else {
                    // check for illegal prepend to contents
                    if ((contents.toLowerCase()
                            .startsWith(TokenImportDataParser.HTTP_SCHEME) || contents
                            .toLowerCase().startsWith(
                                    TokenImportDataParser.HTTPS_SCHEME))) {
                        retVal = false;
                    }

                }
            }
            // confirm url length
            if ((0 < contents.length())
                    && (contents.length() <= 1024)) {
                // now move to URL validation
                boolean contentsMatch = false;
                String ctkipUrl_Contents_Lower_Case = ctkipUrl.toLowerCase();

                // compare the lowercase url against the accepted prefixes
                if ((ctkipUrl_Contents_Lower_Case
                        .startsWith("http://"))
                        || (ctkipUrl_Contents_Lower_Case
                        .startsWith("https://"))
                        || (ctkipUrl_Contents_Lower_Case
                        .startsWith(HTTPS_PREFIX_SINGLESLASH))
                        || (ctkipUrl_Contents_Lower_Case
                        .startsWith(HTTP_PREFIX_SINGLESLASH))) {
                    contentsMatch = true;
                }
                if (false == contentsMatch) {
                    retVal = false;
                } else {
                    /* Reject a url that is only a bare prefix, otherwise
                     * let java.net.URL validate it.
                     */

                    if (ctkipUrl_Contents_Lower_Case
                            .equals("http://")
                            || ctkipUrl_Contents_Lower_Case
                            .equals("https://")
                            || ctkipUrl_Contents_Lower_Case
                            .equals(HTTPS_PREFIX_SINGLESLASH)
                            || ctkipUrl_Contents_Lower_Case
                            .equals(HTTP_PREFIX_SINGLESLASH)) {
                        retVal = false;
                    } else {
                        try {
                            new URL(ctkipUrl);
                            // The activation code is limited to 40 characters
                            if (actCode.length() > 40) {
                                retVal = false;
                            }
                        } catch (MalformedURLException e) {
                            return false;
                        }
                    }
                }
            } else { // if reached here, contents are empty or too long
                retVal = false;
            }

        }

        return retVal;
    }

    /**
     * Checks that the query only contains a ctfData param.
     *
     * @param queryString the URL query string to parse
     * @return true if ctfData is the only param.
     */
    private static boolean hasOnlyCtfDataParam(final String queryString) {
        boolean retval = false;

        if (queryString != null) {
            try {
                URI temp = new URI("com.rsa.securid://ctf?" + queryString);

                List<NameValuePair> params = URLEncodedUtils.parse(temp, "UTF-8");

                if ((1 == params.size())) {
                    NameValuePair nvp = params.get(0);
                    if (null != nvp) {
                        String name = nvp.getName();
                        if (null != name) {
                            // Search for the name of the ctfData
                            if (0 == name.compareToIgnoreCase(TokenImportDataParser.CTF_PARAM_NAME)) {
                                retval = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                retval = false;
            }
        }
        return retval;

    }

    /**
     * Checks that the query only contains expected Url param.
     *
     * @param queryString the URL query string to parse
     * @return true if expected param found.
     * @param testForV2
     *            compare for V2 params or not
     */
    private static boolean matchesCtkipParams(final String queryString,
                                              final boolean testForV2) {
        boolean isV2Query = false;
        boolean isValidQuery = false;
        if (queryString != null) {
            try {

                String dummyCkTtipScheme = SCHEME_SECURID + "://"
                        + SCHEME_SECURID_CTKIP_AUTHORITY + "?";

                // Encode spaces so that the query can be parsed as a URI
                String newQueryString = queryString.replace(" ", "%20");
                URI ctkipUri = new URI(dummyCkTtipScheme + newQueryString);

                List<NameValuePair> params = URLEncodedUtils.parse(ctkipUri, "UTF-8");
                // need to figure out whether its V1 or V2 which one is
                // without the other is not allowed
                int number = params.size();

                if (number == 1) {   // if the number of params is 1 it must be
                    // for V1 with only the "url" as
                    // the params mean the Activation Code as
                    // been omitted
                    NameValuePair nvp = params.get(0);
                    if (null != nvp) {
                        String name = nvp.getName();
                        if (null != name) {
                            // Search for the name of the url
                            if (name.equalsIgnoreCase(TokenImportDataParser.CTKIP_URL_PARAM_NAME)) {
                                isV2Query = false;
                                isValidQuery = true;
                            }
                        }
                    }
                } else { // for V1 & V2 if there are more than 1
                    if (number == 2) {  // V1 & V2 irrespective & stricter order
                        // applied
                        NameValuePair nvp = params.get(0);
                        NameValuePair nvp1 = params.get(1);

                        String name = nvp.getName();
                        String name1 = nvp1.getName();
                        if ((null != name) && (null != name1)) {
                            // Search for the name of the scheme & url in strict
                            // order
                            if ((name
                                    .equalsIgnoreCase(TokenImportDataParser.CTKIP_SCHEME_PARAM_NAME))
                                    && (name1
                                    .equalsIgnoreCase(TokenImportDataParser.CTKIP_URL_PARAM_NAME))) {
                                isV2Query = true;   // V2 string style
                                isValidQuery = true;
                            } else if ((name
                                    .equalsIgnoreCase(TokenImportDataParser.CTKIP_URL_PARAM_NAME))
                                    && (name1
                                    .equalsIgnoreCase(TokenImportDataParser.CTKIP_ACTCODE_PARAM_NAME))) {
                                isV2Query = false; // V1 string style
                                isValidQuery = true;
                            }
                        }
                    } else {
                        // With 3 params they must be scheme, url and
                        // activation code, else unrecognised
                        if (number == 3) {
                            NameValuePair nvp = params.get(0);
                            NameValuePair nvp1 = params.get(1);
                            NameValuePair nvp2 = params.get(2);
                            String name = nvp.getName();
                            String name1 = nvp1.getName();
                            String name2 = nvp2.getName();
                            if ((null != name) && (null != name1)
                                    && (null != name2)) {
                                // strict order applied
                                if ((name
                                        .equalsIgnoreCase(TokenImportDataParser.CTKIP_SCHEME_PARAM_NAME))
                                        && (name1
                                        .equalsIgnoreCase(TokenImportDataParser.CTKIP_URL_PARAM_NAME))
                                        && (name2
                                        .equalsIgnoreCase(TokenImportDataParser.CTKIP_ACTCODE_PARAM_NAME))) {
                                    isV2Query = true;
                                    isValidQuery = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                isV2Query = false;
                isValidQuery = false;
            }
        }
        if (testForV2 == true) {
            return isV2Query;
        } else {
            return isValidQuery;
        }
    }
}
