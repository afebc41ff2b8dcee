/*
 * Builds a catalogue of device parameters, each stored as a Subscription in the items list under a
 * code such as "C001" or "A042", together with the permissions it needs and an action that fills
 * in its value string. The constructor only registers entries, group by group. Most values are
 * read when an action is called, not at construction. The phone, Wi-Fi and Bluetooth groups are
 * the exception: they fetch their system managers once, during registration, and every action in
 * the group reuses that manager. hasPermissions tests an entry's declared permissions against this
 * app's package, so a caller can check an entry before running its action. Actions may throw
 * ParamNotSupportedException on Android releases where a parameter cannot be read.
 */
package ru.lorvimex.tds.sdk.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import ru.lorvimex.tds.sdk.log.LogLevel;
import ru.lorvimex.tds.sdk.log.Logger;
import ru.lorvimex.tds.sdk.util.SdkUtils;

/**
 * Collector of Device Information parameters values.
 *
 */
public final class DeviceInfoCollector {

    /**
     * One entry per device parameter, in registration order, each with its code, required
     * permissions and the action that fills its value. Values stay unset until the action is
     * called.
     */
    public final List<Subscription> items = new ArrayList<>();

    /**
     * A TreeMap keeps its keys in ascending string order, whatever order they are put in. For
     * example, "A070" comes out before "A071" and "A089", and every "A…" key comes before every
     * "C…" key.
     */
    public final Map<String, String> values = new TreeMap<>();

    /**
     * Also a TreeMap, so iteration is sorted by key just like values.
     */
    public final Map<String, String> notAvailable = new TreeMap<>();

    /**
     * Turns lists and arrays into JSON text for the bonded-device (A040), ABI (A054, A055) and
     * installed-package (A125) parameters. Those actions catch serialisation failure and store
     * null instead.
     */
    public final ObjectMapper mapper;

    /**
     * The single source for system services, the content resolver, the package manager and display
     * resources in every action. Its package name is also the one hasPermissions checks
     * permissions against.
     */
    public final Context context;

    /**
     * Constructs collector by provided parameters.
     *
     * @param mapper value converter
     * @param context Android Context
     * @param deviceId value for C014 parameter
     * @param uniqueId value for C015 parameter
     * @param locale Locale value
     */
    public DeviceInfoCollector(
        final ObjectMapper mapper,
        final Context context,
        final String deviceId,
        final String uniqueId,
        final Locale locale
    ) {
        // Both fields are assigned before any add call. The add methods read context while
        // registering (the phone, Wi-Fi and Bluetooth groups fetch managers then), and the actions
        // capture mapper and context.
        this.mapper = mapper;
        this.context = context;
        // Each add call appends entries to items in turn, so this call order fixes the list order:
        // C001 to C015 first, then A001 onward. Codes are not strictly ascending in the list,
        // because A070 and A072 are registered among the global settings.
        addStaticParams(context.getPackageName(), deviceId, uniqueId, locale);
        // The TelephonyManager and TelecomManager are looked up here, once, during construction.
        // All A001–A027 actions capture them.
        addPhoneParams();
        addWifiParams();
        addBluetoothParams();
        addBuildParams();
        addVersionParams();
        addSecureSettingsParams();
        addGlobalSettingsParams();
        addSystemSettingsParams();
        addPackageParams();
        addStorageStateParams();
        addLocaleParams();
        addDisplayParams();
        addStorageSizeParams();
    }

    /**
     * Lint's permission and hardware-identifier checks are silenced for the whole method. Each
     * parameter instead declares the permissions it needs in its permissions array, which
     * hasPermissions evaluates.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final void addStaticParams(
        final String appId,
        final String deviceId,
        final String uniqueId,
        final Locale locale) {
        // A fixed literal with no device lookup, so this entry never depends on state or
        // permissions.
        items.add(new Subscription("C001", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = "Android";
            }
        }));
        items.add(new Subscription("C002", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.MODEL;
            }
        }));
        items.add(new Subscription("C003", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // The codename is "REL" on a release build and a preview name otherwise. A060
                // registers the same field under a second code.
                s.value = android.os.Build.VERSION.CODENAME;
            }
        }));
        items.add(new Subscription("C004", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.VERSION.RELEASE;
            }
        }));
        items.add(new Subscription("C005", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Uses the locale passed to the constructor, not the device default, written as a
                // BCP 47 tag such as "ru-RU" or "en-US".
                s.value = locale.toLanguageTag();
            }
        }));
        items.add(new Subscription("C006", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // getDisplayName() with no arguments gives the long, standard-time name of the
                // default zone, in the default display locale. The text therefore changes with
                // both zone and language.
                s.value = TimeZone.getDefault().getDisplayName();
            }
        }));
        items.add(new Subscription("C007", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Reads the same secure setting as A069, so both codes carry the same string.
                s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }));
        items.add(new Subscription("C008", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // getRealSize reports the full physical display, including areas that system bars
                // cover. It can therefore be larger than the app's usable window.
                final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                final Point size = new Point();
                wm.getDefaultDisplay().getRealSize(size);

                // Width comes first, then height, for example "1080x2340". Because the default
                // locale is passed to format, %d uses that locale's digit characters.
                s.value = String.format(Locale.getDefault(), "%dx%d", size.x, size.y);
            }
        }));
        items.add(new Subscription("C009", new String[]{Manifest.permission.BLUETOOTH}, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // A device without Bluetooth has no default adapter, and the value stays unset.
                if (BluetoothAdapter.getDefaultAdapter() != null) {
                    // getDefaultAdapter is called a second time here instead of reusing the result
                    // of the null check.
                    s.value = BluetoothAdapter.getDefaultAdapter().getName();
                }
            }
        }));
        items.add(new Subscription("C010", new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Stays null unless a matching address is found. A null here becomes the stored
                // value.
                String localIp = null;
                try {
                    // Interfaces are visited in the order the platform enumerates them, so on a
                    // device with Wi-Fi and mobile data, which address wins depends on that order.
                    for (final Enumeration<NetworkInterface> interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
                         interfaceEnumeration.hasMoreElements();) {
                        final NetworkInterface networkInterface = interfaceEnumeration.nextElement();
                        final Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
                        while (inetAddressEnumeration.hasMoreElements()) {
                            InetAddress inetAddress = inetAddressEnumeration.nextElement();
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                localIp = inetAddress.getHostAddress();
                                // Leaves only the address loop of the current interface. The check
                                // below then stops the interface loop too, so the first match
                                // overall is kept.
                                break;
                            }
                        }

                        if (localIp != null) {
                            break;
                        }
                    }
                } catch (final SocketException e) {
                    // The failure is logged and not rethrown. localIp keeps whatever was found
                    // before the exception, which is normally null.
                    Logger.log(LogLevel.ERROR, "Error on getting Local IP Address value", e);
                }

                s.value = localIp;
            }
        }));
        // MatchMode.ANY means holding either coarse or fine location is enough for hasPermissions
        // to pass this entry.
        items.add(new Subscription(
            "C011",
            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
            Subscription.MatchMode.ANY,
            new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Unlike the phone group, this manager is looked up on each call, so a location
                // service that appears later is still seen.
                final LocationManager lm = SdkUtils.getSystemServiceSafe(context, Context.LOCATION_SERVICE);
                if (lm != null) {
                    // Only the last cached fix is used; no new fix is requested. A GPS fix wins
                    // over a network fix. If neither provider has one, or there is no location
                    // service, the value stays unset. It is a plain decimal string such as
                    // "55.7558".
                    final Location gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (gpsLocation != null) {
                        s.value = String.valueOf(gpsLocation.getLatitude());
                    } else {
                        final Location networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (networkLocation != null) {
                            s.value = String.valueOf(networkLocation.getLatitude());
                        }
                    }
                }
            }
        }));
        items.add(new Subscription(
            "C012",
            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
            Subscription.MatchMode.ANY,
            new Subscription.Action() {
                @Override
                public void call(final Subscription s) {
                    // Mirrors C011 for longitude. Each action reads the last known fix on its own,
                    // so latitude and longitude come from the same fix only when no new fix
                    // arrives between the two calls.
                    final LocationManager lm = SdkUtils.getSystemServiceSafe(context, Context.LOCATION_SERVICE);
                    if (lm != null) {
                        final Location gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (gpsLocation != null) {
                            s.value = String.valueOf(gpsLocation.getLongitude());
                        } else {
                            final Location networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (networkLocation != null) {
                                s.value = String.valueOf(networkLocation.getLongitude());
                            }
                        }
                    }
                }
            }));
        items.add(new Subscription("C013", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // appId is the package name that the constructor took from context.
                s.value = appId;
            }
        }));
        items.add(new Subscription("C014", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // deviceId is captured from the constructor argument and returned as is, null
                // included.
                s.value = deviceId;
            }
        }));
        items.add(new Subscription("C015", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // uniqueId is captured the same way as deviceId.
                s.value = uniqueId;
            }
        }));
    }

    /**
     * Registers A001–A027, read from TelephonyManager and, for A025, TelecomManager. Every entry
     * shares one permission array, and no action checks permissions itself: that is left to
     * hasPermissions.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final void addPhoneParams() {
        final String[] readPhoneStatePermissions;

        // From API 26 (O), READ_PHONE_NUMBERS is added to the shared array. Whether all or any of
        // the listed permissions must be granted depends on each Subscription's match mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            readPhoneStatePermissions = new String[3];
            readPhoneStatePermissions[0] = Manifest.permission.SEND_SMS;
            readPhoneStatePermissions[1] = Manifest.permission.READ_PHONE_STATE;
            readPhoneStatePermissions[2] = Manifest.permission.READ_PHONE_NUMBERS;
        } else {
            readPhoneStatePermissions = new String[2];
            readPhoneStatePermissions[0] = Manifest.permission.SEND_SMS;
            readPhoneStatePermissions[1] = Manifest.permission.READ_PHONE_STATE;
        }

        // Fetched once, while registering. A null manager makes every A001–A027 action leave its
        // value unset rather than fail.
        final TelephonyManager tm = SdkUtils.getSystemServiceSafe(context, Context.TELEPHONY_SERVICE);
        // Only A025 reads this manager.
        final TelecomManager tmm = SdkUtils.getSystemServiceSafe(context, Context.TELECOM_SERVICE);
        items.add(new Subscription("A001", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    // getImei exists from API 26. Older releases fall back to getDeviceId.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        s.value = tm.getImei();
                    } else {
                        s.value = tm.getDeviceId();
                    }
                }
            }
        }));
        items.add(new Subscription("A002", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = tm.getSubscriberId();
                }
            }
        }));
        items.add(new Subscription("A003", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = tm.getDeviceSoftwareVersion();
                }
            }
        }));
        items.add(new Subscription("A004", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = tm.getGroupIdLevel1();
                }
            }
        }));
        items.add(new Subscription("A005", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = tm.getLine1Number();
                }
            }
        }));
        items.add(new Subscription("A006", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = tm.getMmsUAProfUrl();
                }
            }
        }));
        items.add(new Subscription("A007", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = tm.getMmsUserAgent();
                }
            }
        }));
        items.add(new Subscription("A008", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = tm.getNetworkCountryIso();
                }
            }
        }));
        items.add(new Subscription("A009", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = tm.getNetworkOperator();
                }
            }
        }));
        items.add(new Subscription("A010", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = tm.getNetworkOperatorName();
                }
            }
        }));
        items.add(new Subscription("A011", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    // Stored as the decimal form of the platform's int network-type constant, for
                    // example "13", not as a name.
                    s.value = String.valueOf(tm.getNetworkType());
                }
            }
        }));
        items.add(new Subscription("A012", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        // On releases below API 23 the action throws instead of setting a value.
                        // The same pattern guards A022, A025 and A027.
                        throw new ParamNotSupportedException("This parameter requires API level " + Build.VERSION_CODES.M + " or higher");
                    }

                    // The number of phone slots, for example "2" on a dual-SIM device or "1" on a
                    // single-SIM one.
                    s.value = String.valueOf(tm.getPhoneCount());
                }
            }
        }));
        items.add(new Subscription("A013", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    // Decimal form of the phone-type int constant, for example "1".
                    s.value = String.valueOf(tm.getPhoneType());
                }
            }
        }));
        items.add(new Subscription("A014", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = tm.getSimCountryIso();
                }
            }
        }));
        items.add(new Subscription("A015", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = tm.getSimOperator();
                }
            }
        }));
        items.add(new Subscription("A016", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = tm.getSimOperatorName();
                }
            }
        }));
        items.add(new Subscription("A017", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = tm.getSimSerialNumber();
                }
            }
        }));
        items.add(new Subscription("A018", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    // Decimal form of the SIM-state int constant, for example "5" for a ready SIM.
                    s.value = String.valueOf(tm.getSimState());
                }
            }
        }));
        items.add(new Subscription("A019", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = tm.getVoiceMailAlphaTag();
                }
            }
        }));
        items.add(new Subscription("A020", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = tm.getVoiceMailNumber();
                }
            }
        }));
        items.add(new Subscription("A021", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    // Stored as "true" or "false".
                    s.value = String.valueOf(tm.hasIccCard());
                }
            }
        }));
        items.add(new Subscription("A022", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        throw new ParamNotSupportedException("This parameter requires API level " + Build.VERSION_CODES.M + " or higher");
                    }

                    s.value = String.valueOf(tm.isHearingAidCompatibilitySupported());
                }
            }
        }));
        items.add(new Subscription("A023", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = String.valueOf(tm.isNetworkRoaming());
                }
            }
        }));
        items.add(new Subscription("A024", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    s.value = String.valueOf(tm.isSmsCapable());
                }
            }
        }));
        items.add(new Subscription("A025", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // The API-level guard sits inside the tm null check. When tm is null, no
                // ParamNotSupportedException is thrown and the value stays unset, even on releases
                // below API 23. The same holds for A012, A022, A026 and A027.
                if (tm != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        throw new ParamNotSupportedException("This parameter requires API level " + Build.VERSION_CODES.M + " or higher");
                    }

                    s.value = String.valueOf(tm.isTtyModeSupported());
                }
                // On API 28 and later, with a TelecomManager present, this replaces any value set
                // from TelephonyManager just above. If tm is null but tmm is present on P or
                // later, this is the only source.
                if (tmm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    s.value = String.valueOf(tmm.isTtySupported());
                }
            }
        }));
        items.add(new Subscription("A026", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    // The threshold here is LOLLIPOP_MR1 (API 22), one level lower than the other
                    // guarded phone entries.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                        throw new ParamNotSupportedException("This parameter requires API level " + Build.VERSION_CODES.LOLLIPOP_MR1 + " or higher");
                    }

                    s.value = String.valueOf(tm.isVoiceCapable());
                }
            }
        }));
        items.add(new Subscription("A027", readPhoneStatePermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (tm != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        throw new ParamNotSupportedException("This parameter requires API level " + Build.VERSION_CODES.M + " or higher");
                    }

                    s.value = String.valueOf(tm.isWorldPhone());
                }
            }
        }));
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final void addWifiParams() {
        // Every Wi-Fi entry declares only ACCESS_WIFI_STATE.
        final String[] wifiPermissions = new String[]{Manifest.permission.ACCESS_WIFI_STATE};
        // Looked up through the application context, once, at registration. All A028–A038 actions
        // share this instance.
        final WifiManager wm = SdkUtils.getSystemServiceSafe(context.getApplicationContext(), Context.WIFI_SERVICE);
        items.add(new Subscription("A028", wifiPermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Both the manager and its connection info may be null. The value is only set when
                // both exist.
                if (wm != null && wm.getConnectionInfo() != null) {
                    s.value = wm.getConnectionInfo().getMacAddress();
                }
            }
        }));
        items.add(new Subscription("A029", wifiPermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (wm != null && wm.getConnectionInfo() != null) {
                    s.value = wm.getConnectionInfo().getBSSID();
                }
            }
        }));
        items.add(new Subscription("A030", wifiPermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (wm != null && wm.getConnectionInfo() != null) {
                    s.value = wm.getConnectionInfo().getSSID();
                }
            }
        }));
        items.add(new Subscription("A031", wifiPermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (wm != null && wm.getConnectionInfo() != null) {
                    // The connection's network id as a decimal string. The platform reports "-1"
                    // when there is no configured network.
                    s.value = String.valueOf(wm.getConnectionInfo().getNetworkId());
                }
            }
        }));
        items.add(new Subscription("A032", wifiPermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // A032 and the entries after it read manager capabilities only, so they need the
                // manager but not a current connection.
                if (wm != null) {
                    s.value = String.valueOf(wm.is5GHzBandSupported());
                }
            }
        }));
        items.add(new Subscription("A033", wifiPermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (wm != null) {
                    // Below API 28 the answer comes from the WifiManager call.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        s.value = String.valueOf(wm.isDeviceToApRttSupported());
                    } else {
                        // From API 28 the answer is the package manager's FEATURE_WIFI_RTT flag.
                        // The wm != null guard above still applies, even though this branch does
                        // not use wm.
                        s.value = String.valueOf(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT));
                    }
                }
            }
        }));
        items.add(new Subscription("A034", wifiPermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (wm != null) {
                    s.value = String.valueOf(wm.isEnhancedPowerReportingSupported());
                }
            }
        }));
        items.add(new Subscription("A035", wifiPermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (wm != null) {
                    s.value = String.valueOf(wm.isP2pSupported());
                }
            }
        }));
        items.add(new Subscription("A036", wifiPermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (wm != null) {
                    s.value = String.valueOf(wm.isPreferredNetworkOffloadSupported());
                }
            }
        }));
        items.add(new Subscription("A037", wifiPermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (wm != null) {
                    s.value = String.valueOf(wm.isScanAlwaysAvailable());
                }
            }
        }));
        items.add(new Subscription("A038", wifiPermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (wm != null) {
                    s.value = String.valueOf(wm.isTdlsSupported());
                }
            }
        }));
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final void addBluetoothParams() {
        // All three Bluetooth entries declare only the BLUETOOTH permission.
        final String[] bluetoothPermissions = new String[]{Manifest.permission.BLUETOOTH};
        // Looked up once, during registration, through the application context. A null manager or
        // a null adapter leaves A039–A041 unset.
        final BluetoothManager bm = SdkUtils.getSystemServiceSafe(context.getApplicationContext(), Context.BLUETOOTH_SERVICE);
        items.add(new Subscription("A039", bluetoothPermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (bm != null && bm.getAdapter() != null) {
                    // The adapter's hardware address string, returned as is.
                    s.value = bm.getAdapter().getAddress();
                }
            }
        }));
        items.add(new Subscription("A040", bluetoothPermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (bm != null && bm.getAdapter() != null) {
                    // Only bonded devices are listed, by name. The names are written as a JSON
                    // array, for example ["Headset","Car"], or "[]" when nothing is bonded. If
                    // serialisation fails, the value is null rather than a partial list.
                    final Set<BluetoothDevice> bluetoothDevices = bm.getAdapter().getBondedDevices();
                    // Sized to the bonded set, so the list never has to grow while names are
                    // added.
                    final List<String> devices = new ArrayList<>(bluetoothDevices.size());
                    for (final BluetoothDevice bd : bluetoothDevices) {
                        // A device with no name adds a null, which Jackson writes as a JSON null
                        // entry in the array.
                        devices.add(bd.getName());
                    }

                    try {
                        s.value = mapper.writeValueAsString(devices);
                    } catch (final JsonProcessingException e) {
                        s.value = null;
                    }
                }
            }
        }));
        items.add(new Subscription("A041", bluetoothPermissions, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (bm != null && bm.getAdapter() != null) {
                    // Stored as "true" or "false", depending on whether the adapter is switched
                    // on.
                    s.value = String.valueOf(bm.getAdapter().isEnabled());
                }
            }
        }));
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final void addBuildParams() {
        // The Build entries read static constants and need no permission. Except for A053, they
        // depend only on the build on the device.
        items.add(new Subscription("A042", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.BOARD;
            }
        }));
        items.add(new Subscription("A043", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.BOOTLOADER;
            }
        }));
        items.add(new Subscription("A044", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.BRAND;
            }
        }));
        items.add(new Subscription("A045", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.DEVICE;
            }
        }));
        items.add(new Subscription("A046", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.DISPLAY;
            }
        }));
        items.add(new Subscription("A047", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.FINGERPRINT;
            }
        }));
        items.add(new Subscription("A048", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.HARDWARE;
            }
        }));
        items.add(new Subscription("A049", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.ID;
            }
        }));
        items.add(new Subscription("A050", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.MANUFACTURER;
            }
        }));
        items.add(new Subscription("A051", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.PRODUCT;
            }
        }));
        items.add(new Subscription("A052", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Read from the radio through a method, not a constant. The platform returns null
                // when the radio version is not known.
                s.value = android.os.Build.getRadioVersion();
            }
        }));
        items.add(new Subscription("A053", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // From API 26 the serial comes from getSerial. Older releases read the SERIAL
                // constant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    s.value = android.os.Build.getSerial();
                } else {
                    s.value = android.os.Build.SERIAL;
                }
            }
        }));
        items.add(new Subscription("A054", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                try {
                    // The ABI array is written as JSON, for example ["armeabi-v7a","armeabi"]. A
                    // device with no 32-bit ABIs gives "[]". A serialisation failure leaves the
                    // value null.
                    s.value = mapper.writeValueAsString(android.os.Build.SUPPORTED_32_BIT_ABIS);
                } catch (final JsonProcessingException e) {
                    s.value = null;
                }
            }
        }));
        items.add(new Subscription("A055", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                try {
                    // Same pattern as A054, for 64-bit ABIs. A 32-bit-only device gives "[]".
                    s.value = mapper.writeValueAsString(android.os.Build.SUPPORTED_64_BIT_ABIS);
                } catch (final JsonProcessingException e) {
                    s.value = null;
                }
            }
        }));
        items.add(new Subscription("A056", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.TAGS;
            }
        }));
        items.add(new Subscription("A057", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // The build timestamp in milliseconds since the epoch, written as a decimal
                // string.
                s.value = String.valueOf(android.os.Build.TIME);
            }
        }));
        items.add(new Subscription("A058", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.TYPE;
            }
        }));
        items.add(new Subscription("A059", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.USER;
            }
        }));
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final void addVersionParams() {
        // The same field as C003, registered under a second code.
        items.add(new Subscription("A060", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.VERSION.CODENAME;
            }
        }));
        items.add(new Subscription("A061", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = android.os.Build.VERSION.INCREMENTAL;
            }
        }));
        items.add(new Subscription("A062", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Below API 23 this throws rather than reading PREVIEW_SDK_INT.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    throw new ParamNotSupportedException("Parameter not supported in this Android version");
                }

                // On a release build this is "0". On a preview build it is a positive revision
                // number.
                s.value = String.valueOf(android.os.Build.VERSION.PREVIEW_SDK_INT);
            }
        }));
        items.add(new Subscription("A063", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = String.valueOf(android.os.Build.VERSION.SDK_INT);
            }
        }));
        items.add(new Subscription("A064", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    throw new ParamNotSupportedException("Parameter not supported in this Android version");
                }

                // The security patch level string, read as is from Build.VERSION. Releases below
                // API 23 throw above instead.
                s.value = android.os.Build.VERSION.SECURITY_PATCH;
            }
        }));
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final void addSecureSettingsParams() {
        // The secure-settings group reads values as raw strings from the content resolver, so
        // numeric and boolean settings arrive as text such as "1" or "0".
        items.add(new Subscription("A065", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // These settings are read with raw key strings because the keys are not public
                // Settings constants. Settings getString returns null when a key is absent, and
                // such a parameter then has a null value.
                s.value = Settings.Secure.getString(context.getContentResolver(), "accessibility_display_inversion_enabled");
            }
        }));
        items.add(new Subscription("A066", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
            }
        }));
        items.add(new Subscription("A067", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_SPEAK_PASSWORD);
            }
        }));
        items.add(new Subscription("A068", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOWED_GEOLOCATION_ORIGINS);
            }
        }));
        items.add(new Subscription("A069", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Reads the same key as C007, so the two codes always carry the same value.
                s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }));
        // A070 and A072 are not in this group. They are registered among the global settings, so
        // the codes here jump from A069 to A071 to A073.
        items.add(new Subscription("A071", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            }
        }));
        items.add(new Subscription("A073", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            }
        }));
        items.add(new Subscription("A074", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);
            }
        }));
        items.add(new Subscription("A075", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.INPUT_METHOD_SELECTOR_VISIBILITY);
            }
        }));
        items.add(new Subscription("A076", null, new Subscription.Action() {
            @SuppressWarnings("deprecation")
            @Override
            public void call(final Subscription s) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Below API 26 this is the raw setting text, for example "0" or "1".
                    s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
                } else {
                    // From API 26 the value is "true" or "false" from canRequestPackageInstalls.
                    // The same code therefore carries different formats depending on the release.
                    s.value = Boolean.toString(context.getPackageManager().canRequestPackageInstalls());
                }
            }
        }));
        items.add(new Subscription("A077", null, new Subscription.Action() {
            @SuppressWarnings("deprecation")
            @Override
            public void call(final Subscription s) {
                // Below API 28 the value is the numeric LOCATION_MODE setting, for example "3".
                // From P on it is "true" or "false" from isLocationEnabled. On P and later with no
                // location service, the value stays unset.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                } else {
                    final LocationManager lm = SdkUtils.getSystemServiceSafe(context, Context.LOCATION_SERVICE);
                    if (lm != null) {
                        s.value = String.valueOf(lm.isLocationEnabled());
                    }
                }
            }
        }));
        items.add(new Subscription("A078", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.SKIP_FIRST_USE_HINTS);
            }
        }));
        items.add(new Subscription("A079", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // The guard is the reverse of most others: this key is read only below API 24 (N),
                // and N or later throws.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    s.value = Settings.Secure.getString(context.getContentResolver(), "sys_prop_setting_version");
                } else {
                    throw new ParamNotSupportedException("Param is not available in this Android version");
                }
            }
        }));
        items.add(new Subscription("A080", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_DEFAULT_PITCH);
            }
        }));
        items.add(new Subscription("A081", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_DEFAULT_RATE);
            }
        }));
        items.add(new Subscription("A082", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);
            }
        }));
        items.add(new Subscription("A083", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_ENABLED_PLUGINS);
            }
        }));
    }

    /**
     * Global settings, read as raw strings. A key absent on the device gives a null value.
     */
    public final void addGlobalSettingsParams() {
        items.add(new Subscription("A084", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.ADB_ENABLED);
            }
        }));
        items.add(new Subscription("A085", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_RADIOS);
            }
        }));
        items.add(new Subscription("A086", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES);
            }
        }));
        items.add(new Subscription("A087", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE);
            }
        }));
        items.add(new Subscription("A088", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.AUTO_TIME);
            }
        }));
        items.add(new Subscription("A089", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
            }
        }));
        // A070 is registered here, between A089 and A090, not in code order.
        items.add(new Subscription("A070", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.DATA_ROAMING);
            }
        }));
        items.add(new Subscription("A090", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);
            }
        }));
        // A072 is also registered out of code order, after A090.
        items.add(new Subscription("A072", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED);
            }
        }));
        items.add(new Subscription("A091", null, new Subscription.Action() {
            @SuppressWarnings("deprecation")
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.HTTP_PROXY);
            }
        }));
        items.add(new Subscription("A092", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.NETWORK_PREFERENCE);
            }
        }));
        items.add(new Subscription("A093", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN);
            }
        }));
        items.add(new Subscription("A094", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE);
            }
        }));
        items.add(new Subscription("A095", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.USB_MASS_STORAGE_ENABLED);
            }
        }));
        items.add(new Subscription("A096", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.USE_GOOGLE_MAIL);
            }
        }));
        items.add(new Subscription("A097", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.WAIT_FOR_DEBUGGER);
            }
        }));
        items.add(new Subscription("A098", null, new Subscription.Action() {
            @SuppressWarnings("deprecation")
            @Override
            public void call(final Subscription s) {
                // Read only below API 26. O and later throw ParamNotSupportedException.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    s.value = Settings.Global.getString(context.getContentResolver(), Settings.Global.WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON);
                } else {
                    throw new ParamNotSupportedException("Parameter not supported in this Android version");
                }
            }
        }));
    }

    /**
     * System settings, read as raw strings through the content resolver. An absent key gives null.
     */
    public final void addSystemSettingsParams() {
        items.add(new Subscription("A099", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            }
        }));
        items.add(new Subscription("A100", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.BLUETOOTH_DISCOVERABILITY);
            }
        }));
        items.add(new Subscription("A101", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.BLUETOOTH_DISCOVERABILITY_TIMEOUT);
            }
        }));
        items.add(new Subscription("A102", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
            }
        }));
        items.add(new Subscription("A103", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Read only from API 23. Earlier releases throw.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    s.value = Settings.System.getString(context.getContentResolver(), Settings.System.DTMF_TONE_TYPE_WHEN_DIALING);
                } else {
                    throw new ParamNotSupportedException("Param is not available in this Android version");
                }
            }
        }));
        items.add(new Subscription("A104", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING);
            }
        }));
        items.add(new Subscription("A105", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Raw key string, since this setting has no public constant. A missing key yields
                // a null value.
                s.value = Settings.System.getString(context.getContentResolver(), "end_button_behavior");
            }
        }));
        items.add(new Subscription("A106", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.FONT_SCALE);
            }
        }));
        items.add(new Subscription("A107", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED);
            }
        }));
        items.add(new Subscription("A108", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED);
            }
        }));
        items.add(new Subscription("A109", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
            }
        }));
        items.add(new Subscription("A110", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.MUTE_STREAMS_AFFECTED);
            }
        }));
        items.add(new Subscription("A111", null, new Subscription.Action() {
            @SuppressWarnings("deprecation")
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE);
            }
        }));
        items.add(new Subscription("A112", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            }
        }));
        items.add(new Subscription("A113", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            }
        }));
        items.add(new Subscription("A114", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            }
        }));
        items.add(new Subscription("A115", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED);
            }
        }));
        items.add(new Subscription("A116", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.TEXT_AUTO_CAPS);
            }
        }));
        items.add(new Subscription("A117", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.TEXT_AUTO_PUNCTUATE);
            }
        }));
        items.add(new Subscription("A118", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.TEXT_AUTO_REPLACE);
            }
        }));
        items.add(new Subscription("A119", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD);
            }
        }));
        items.add(new Subscription("A120", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
            }
        }));
        items.add(new Subscription("A121", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = Settings.System.getString(context.getContentResolver(), Settings.System.USER_ROTATION);
            }
        }));
        items.add(new Subscription("A122", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Raw key string, since this setting has no public constant. A missing key yields
                // a null value.
                s.value = Settings.System.getString(context.getContentResolver(), "vibrate_on");
            }
        }));
        items.add(new Subscription("A123", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Same API 23 threshold as A103.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    s.value = Settings.System.getString(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING);
                } else {
                    throw new ParamNotSupportedException("Param is not available in this Android version");
                }
            }
        }));
    }

    /**
     * Package-manager entries. None declares a permission, so hasPermissions always passes them.
     */
    public final void addPackageParams() {
        items.add(new Subscription("A124", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = String.valueOf(context.getPackageManager().isSafeMode());
            }
        }));
        items.add(new Subscription("A125", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Flags of 0 ask for the default ApplicationInfo, with no extra metadata. Only
                // packageName is used below.
                final List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
                final List<String> packageNames = new ArrayList<>(packages.size());

                for (final ApplicationInfo pi : packages) {
                    packageNames.add(pi.packageName);
                }

                try {
                    // The names are written as a JSON array, for example
                    // ["com.example.app","com.android.settings"]. Serialisation failure stores
                    // null.
                    s.value = mapper.writeValueAsString(packageNames);
                } catch (final JsonProcessingException e) {
                    s.value = null;
                }
            }
        }));
        items.add(new Subscription("A126", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // The package name of the installer that installed this app. It is null when no
                // installer is recorded.
                s.value = context.getPackageManager().getInstallerPackageName(context.getApplicationContext().getPackageName());
            }
        }));
        items.add(new Subscription("A127", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Only the count of available features is stored, for example "142", not their
                // names.
                s.value = String.valueOf(context.getPackageManager().getSystemAvailableFeatures().length);
            }
        }));
        items.add(new Subscription("A128", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Only the count of shared library names is stored, not the names.
                s.value = String.valueOf(context.getPackageManager().getSystemSharedLibraryNames().length);
            }
        }));

    }

    public final void addStorageStateParams() {
        items.add(new Subscription("A129", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // The external storage state string, for example "mounted" or "removed".
                s.value = Environment.getExternalStorageState();
            }
        }));
    }

    public final void addLocaleParams() {
        items.add(new Subscription("A130", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // A count of the locales the runtime supports, written as a decimal string.
                s.value = String.valueOf(Locale.getAvailableLocales().length);
            }
        }));
    }

    public final void addDisplayParams() {
        items.add(new Subscription("A131", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // The logical density factor as a float string, for example "2.75".
                s.value = String.valueOf(context.getResources().getDisplayMetrics().density);
            }
        }));
        items.add(new Subscription("A132", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // The density bucket in dots per inch as an int string, for example "440".
                s.value = String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
            }
        }));
        items.add(new Subscription("A133", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // Like density, but multiplied by the user's font scale. It differs from A131 only
                // when the font scale is not 1.
                s.value = String.valueOf(context.getResources().getDisplayMetrics().scaledDensity);
            }
        }));
        items.add(new Subscription("A134", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // The physical horizontal pixels per inch as a float string. A134 and A135 can
                // differ on screens with non-square pixels.
                s.value = String.valueOf(context.getResources().getDisplayMetrics().xdpi);
            }
        }));
        items.add(new Subscription("A135", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                s.value = String.valueOf(context.getResources().getDisplayMetrics().ydpi);
            }
        }));
    }

    public final void addStorageSizeParams() {
        items.add(new Subscription("A136", null, new Subscription.Action() {
            @Override
            public void call(final Subscription s) {
                // StatFs reports on the file system that holds the root directory returned by
                // Environment.
                final StatFs rootStatFS = new StatFs(Environment.getRootDirectory().getAbsolutePath());
                // Total size in bytes as a decimal string, for example "3221225472" for 3 GiB.
                // Free space is not reported.
                s.value = String.valueOf(rootStatFS.getTotalBytes());
            }
        }));
    }

    /**
     * Checks whether the permissions required by the parameter are granted.
     */
    public final boolean hasPermissions(@NonNull final Subscription subscription) {
        // A null list means the parameter needs no permission, so it always passes. A non-null list
        // is checked against this app's own package name.
        final String[] permissions = subscription.permissions;
        if (permissions == null) {
            return true;
        }

        // Under ALL, the first permission that is not granted returns false at once.
        if (subscription.matchMode == Subscription.MatchMode.ALL) {
            for (final String permission : permissions) {
                if (context.getPackageManager().checkPermission(permission, context.getPackageName())
                    != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

            // Also reached for an empty array, so an empty list passes under ALL.
            return true;
        } else {
            // Any mode other than ALL lands here: the first granted permission returns true. For
            // C011 with only coarse location granted, the coarse check succeeds first.
            for (final String permission : permissions) {
                if (context.getPackageManager().checkPermission(permission, context.getPackageName())
                    == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }

            // Reached when nothing is granted, and also for an empty array. So an empty list fails
            // under this branch but passes under ALL.
            return false;
        }
    }
}
