package fm.soundtracker.data;

// Device configuration
public class DeviceConfig {

    // Whether the device is connected via Wi-Fi
    public String connectedviawifi;
    // Whether the device is rooted
    public String rooted;
    // Specifies the operator mobile network code (MNC)
    public String network_operator_mnc;
    // Specifies the operator mobile country code (MCC)
    public String network_operator_mcc;
    // Specifies the operator name
    public String network_operator_name;
    // Version of the operating system running on the device
    public String os_version;
    public String platform;
    // Specifies the display density
    public String density;
    /**
     * All fields are public Strings left null until assigned. The yes/no values above have no
     * boolean type either.
     */
    public String uas;
    // Device information
    public String brand;
    // Device information
    public String model;
}
