package com.rsa.securidlib.android;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Provides methods for parsing raw ctf and ctkip query data.
 */
public class TokenImportDataParser {

    /**
     * The String containing the UTF8 representation.
     */
    public static final String UTF8 = "UTF-8";

    /**
     * The String for the CTF Data parameter name.
     */
    public static final String CTF_PARAM_NAME = "ctfData";

    /**
     * The name of the query param containing the scheme.
     */
    public static final String CTKIP_SCHEME_PARAM_NAME = "scheme";

    /**
     * The name of the query param containing the url.
     */
    public static final String CTKIP_URL_PARAM_NAME = "url";

    /**
     * The name of the query param containing the activation code.
     */
    public static final String CTKIP_ACTCODE_PARAM_NAME = "activationCode";

    /**
     * The String containing the HTTP scheme name.
     */
    public static final String HTTP = "http";

    /**
     * The String containing the HTTP secure scheme name.
     */
    public static final String HTTPS = "https";

    /**
     * The String containing the HTTP scheme name w/ colon.
     */
    public static final String HTTP_SCHEME = "http:";

    /**
     * The String containing the HTTP Secure scheme name w/ colon.
     */
    public static final String HTTPS_SCHEME = "https:";

    /**
     * Hide the default constructor of this static method class. Forcing this
     * class to be a static only class.
     */
    private TokenImportDataParser() {
    }

    /**
     * Returns the CTF Data in a query string. We know that the query string is
     * a valid CTF query string.
     *
     * @param queryString String
     * @return String the ctf data in the query string.
     */
    public static String getCtfDataFromQuery(final String queryString) {

        // Initialize our return result
        String result = "";

        try {
            // Create a dummy URI
            URI qUri = new URI("com.rsa.securid://ctf?" + queryString);

            // Get a list of the parameters available in the query string
            List<NameValuePair> lNameValPairs = URLEncodedUtils.parse(qUri,
                    UTF8);

            for (NameValuePair nvp : lNameValPairs) {
                String name = nvp.getName();

                // Search for the name of the ctfData
                if (0 == name.compareToIgnoreCase(CTF_PARAM_NAME)) {
                    String value = nvp.getValue();

                    if (null == value) {
                        value = "";
                    }
                    // Set the result to the value
                    result = value;
                }
            }
        } catch (Exception e) {

            // For some reason we could not parse the query string
        }

        return result;
    }

    /**
     * Returns the URL in the query string. We know that the query string is a
     * valid CTKIP query string.
     *
     * @param queryString String
     * @return String the url in the query string.
     */
    public static String getCtkipUrlFromQuery(final String queryString) {

        // Get the URL from the query string
        String urlParamValue = getUrlParam(queryString);

        // Get the scheme from the query string
        String schemeParamValue = getSchemeParam(queryString);

        // If the url does not start with http:// or https:// then return it
        // with either http or https prepended to it based on what is in the
        // scheme parameter.
       if (!urlParamValue.toLowerCase().startsWith(HTTP_SCHEME)
                && !urlParamValue.toLowerCase().startsWith(HTTPS_SCHEME)) {
           if (schemeParamValue.toLowerCase().equals(HTTP) ||
           schemeParamValue.toLowerCase().equals(HTTPS)) {
                urlParamValue = schemeParamValue + "://"
                        + urlParamValue;
            }
        }
        return urlParamValue;
    }

    /**
     * Returns the URL param in the query string. We know that the query
     * string is a valid CTKIP query string.
     *
     * @param queryString String
     * @return String the url in the query string.
     */
    protected static String getUrlParam(final String queryString) {
        return getCtkipField(queryString, 1);

    }

    /**
     * Returns the Activation Code data in a query string. We know that the
     * query string is a valid CTKIP query string.
     *
     * @param queryString String
     * @return String the activation code data for CTKIP in the query string.
     */
    public static String getCtkipActCodeDataFromQuery(final String queryString) {
        return getCtkipField(queryString, 2);
    }

    /**
     * Returns the scheme of the query string. We know that the query string is
     * a valid CTKIP query string.
     *
     * @param queryString String
     * @return String the scheme in the query string.
     */
    protected static String getSchemeParam(final String queryString) {
        return getCtkipField(queryString, 0);
    }

    /**
     * Returns the specified parameter value in a query string from a CKTIP URI.
     * We know that the query string is a valid CTKIP query string.
     *
     * @param queryString String
     * @param fieldID int - 0 - Scheme Param Value, 1 - URL Param Value, 2 -
     *                Activation Code param value
     * @return String the ctkip data in the query string.
     */
    private static String getCtkipField(final String queryString,
                                        final int fieldID) {

        // Initialize our local results variables
        String schemeResult = "";
        String urlResult = "";
        String actCodeResult = "";

        // Initialize our return result
        String result = "";

        try {

            // Create a dummy URI and enclose the query in the securid scheme
            // with ctkip as host
            String dummyCkTtipScheme = TokenImportDataValidator.SCHEME_SECURID + "://"
                    + TokenImportDataValidator.SCHEME_SECURID_CTKIP_AUTHORITY
                    + "?";

            // Encode spaces so that the query can be parsed as a URI
            String newQueryString = queryString.replace(" ", "%20");
            URI qUri = new URI(dummyCkTtipScheme + newQueryString);

            // Get a list of the parameters available in the query string
            List<NameValuePair> lNameValPairs = URLEncodedUtils.parse(qUri,
                    UTF8);

            // Loop through the name value pairs looking for the CT-KIP field
            for (NameValuePair nvp : lNameValPairs) {
                String name = nvp.getName();

                // Search for the name of the CT-KIP field and if it is a
                // non-null value then set the result to it.
                if (0 == name.compareToIgnoreCase(CTKIP_SCHEME_PARAM_NAME)) {
                    String value = nvp.getValue();
                    if (null == value) {
                        value = "";
                    }
                    schemeResult = value;
                }
                if (0 == name.compareToIgnoreCase(CTKIP_URL_PARAM_NAME)) {
                    String value = nvp.getValue();
                    if (null == value) {
                        value = "";
                    }
                    urlResult = value;
                } else if (0 == name.compareToIgnoreCase(CTKIP_ACTCODE_PARAM_NAME)) {
                    String value = nvp.getValue();
                    if (null == value) {
                        value = "";
                    }
                    actCodeResult = value.trim();
                }
            }
        } catch (Exception e) {
            // For some reason we could not parse the query string
        }

        // Based on the field ID, choose the desired return data
        switch (fieldID) {
            case 0:
                result = schemeResult;
                break;
            case 1:
                result = urlResult;
                break;
            case 2:
                result = actCodeResult;
                break;
            default:
                break;
        }
        return result;
    }
}
