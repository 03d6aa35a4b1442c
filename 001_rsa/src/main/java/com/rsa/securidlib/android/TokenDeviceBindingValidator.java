package com.rsa.securidlib.android;

import android.content.Context;

import com.rsa.securidlib.android.device.DeviceIdProvider;
import com.rsa.securidlib.android.device.DeviceIdType;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenHandler;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.HashMap;

/**
 * Token handler that checks an imported token's format, expiry and device
 * binding data.
 */
public final class TokenDeviceBindingValidator implements TokenHandler {

    /**
     * Application Context.
     */
    private Context context;

    /**
     * @param context ApplicationContext necessary to check locally
     *                available BindingData
     * @throws InvalidParameterException the exception
     */
    public TokenDeviceBindingValidator(final Context context)
            throws InvalidParameterException {

        if (null == context) {
            throw new InvalidParameterException();
        } else {
            this.context = context;
        }
    }

    @Override
    public void handleToken(final TokenEntry token)
            throws InvalidParameterException, UnsupportedTokenFormatException,
            ExpiredTokenException, InvalidDeviceBindingException,
            DeviceIDInaccessibleException {

        TokenMetadata metadata = token.metadata;

        int serialNumberLength = metadata.getSerialNumber().length();

        // If the serial number is more than 12 characters then throw a format
        // exception.
        if (serialNumberLength > 12) {
            throw new UnsupportedTokenFormatException();
        }
        if (((metadata.getLength() != 6) && (metadata.getLength() != 8))
                || ((metadata.getInterval() != 30) && (metadata.getInterval() != 60))
                || metadata.getMode() != 0 || (metadata.getType() == 30)
                || metadata.getExpirationDate() == 0) {

            // If any of these checks fails, throw a format exception.
            throw new UnsupportedTokenFormatException();
        }

        if (metadata.isTokenExpired(System.currentTimeMillis())) {
            throw new ExpiredTokenException();
        }

        String currentBinding = metadata.getDeviceBindingData();

        // Empty binding data is accepted without a device check.
        if ((currentBinding != null) && (!currentBinding.equals(""))) {

            // A device will be able to import its SSID or legacy Android ID
            // NOTE: The legacy Android ID comes in the format of a guid so that
            // is why we are giving an extra check below.
            String deviceSSID = null;
            String[] validTokenBindingIds = new String[4];

            DeviceIdProvider deviceIdProvider = new DeviceIdProvider(context);

            deviceSSID = deviceIdProvider.getDeviceId();

            // The legacy android ID
            validTokenBindingIds[1] = "a01c4380-fc01-4df0-b113-7fb98ec74694";

            // The legacy android ID wrapped in braces
            validTokenBindingIds[2] =
                    "{" + validTokenBindingIds[1] + "}";

            HashMap<Integer, String> deviceIdMap = deviceIdProvider
                    .getDeviceIdMap();

            String idTelephony = deviceIdMap.get(new Integer(
                    DeviceIdType.TELEPHONY - 1));

            validTokenBindingIds[3] = idTelephony;

            boolean isBindingDataValid = false;

            validTokenBindingIds[0] = deviceSSID;

            for (int i = 0; i < validTokenBindingIds.length; i++) {
                if (null != validTokenBindingIds[i]) {
                    if (currentBinding.equalsIgnoreCase(validTokenBindingIds[i])) {
                        isBindingDataValid = true;
                        break;
                    }
                }
            }

            // Throw an invalid binding exception as an indicator that our
            // device/application does not have the correct binding data for
            // the token request
            if (!isBindingDataValid) {
                throw new InvalidDeviceBindingException();
            }
        }
    }

}
