/*
 * Returns the fixed platform target "neoforge"; nothing is computed or read.
 */
package architectury_inject_tangowebapi_common_edfb99c486a64cb99ea8198bf54df444_44b10cd620d3c069379a8d2a5d20ca62eb806516f8bff208effc17a0da1fa10atangowebapicommon100devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
