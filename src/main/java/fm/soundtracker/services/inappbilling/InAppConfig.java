/*
 * Supplies the app's base64-encoded public key for in-app billing by joining eight string parts,
 * subKey1 through subKey8, each time getBase64Encoded is called.
 */
package fm.soundtracker.services.inappbilling;

public class InAppConfig {

    // Public key split into parts
    private static final String subKey1 = "YOUR_PUBLIC_KEY_PART_1";
    private static final String subKey2 = "YOUR_PUBLIC_KEY_PART_2";
    private static final String subKey3 = "YOUR_PUBLIC_KEY_PART_3";
    private static final String subKey4 = "YOUR_PUBLIC_KEY_PART_4";
    private static final String subKey5 = "YOUR_PUBLIC_KEY_PART_5";
    private static final String subKey6 = "YOUR_PUBLIC_KEY_PART_6";
    private static final String subKey7 = "YOUR_PUBLIC_KEY_PART_7";
    private static final String subKey8 = "YOUR_PUBLIC_KEY_PART_8";
    private static final String base64EncodedPublicKey = "";

    /**
     * The parts are joined from 1 to 8 with no separator, so reordering or dropping one changes
     * the resulting key.
     */
    public static String getBase64Encoded() {
        return subKey1 + subKey2 + subKey3 + subKey4 + subKey5 + subKey6 + subKey7 + subKey8;
    }
}
