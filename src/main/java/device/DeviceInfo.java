/*
 * Holds a device's name, address and connection type in plain mutable fields. A nested enum pairs
 * each connection type with an integer code and maps codes back to constants.
 */
package device;

public class DeviceInfo {

    private String name;
    private String address;
    private ConnectionType connectionType;

    /**
     * Codes run 0 to 3 in declaration order. fromCode hardcodes the same four codes, so any
     * constant added here must also be added to its switch.
     */
    public enum ConnectionType {
        None(0), Bt(1), Wifi(2), LE(3);
        private int code;

        ConnectionType(int code) {
            this.code = code;
        }

        static public ConnectionType fromCode(Integer code) {
            // Starting from None means both null and any code outside 0 to 3 give None. For
            // example, fromCode(7) returns None rather than throwing.
            ConnectionType result = None;
            if (code == null) {
                result = None;
            } else {
                switch (code) {
                    case 0:
                        result = None;
                        break;
                    case 1:
                        result = Bt;
                        break;
                    case 2:
                        result = Wifi;
                        break;
                    case 3:
                        result = LE;
                        break;
                    default:
                        break;
                }
            }
            return result;
        }

        public int getCode() {
            return code;
        }
    }


    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
