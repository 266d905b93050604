package macromedia.jdbc.broker;

/**
 * Constants used by the Broker.
 */
public class BrokerConstants {

    /********
     * Environmental Configuration Fields
     */

    // Path to broker data files
    static final String BROKER_DIR_KEY = "DDBROKER_DIR";

    // Path to the broker jar
    public static final String BROKER_JAR_PATH_KEY = "BROKERJARPATH";

    // Client Listener Port
    public static final String CLIENT_LISTENER_PORT_KEY = "CLIENTLISTENERPORT";

    // Maximum connections per server
    static final String MAX_CONNECTIONS_PER_SERVER_KEY = "MAXCONNECTIONSPERSERVER";

    // Listener port for the Data Server to connect back to
    static final String SERVER_LISTENER_PORT_KEY = "SERVERLISTENERPORT";

    // heart beat interval
    static final String HEARTBEAT_INTERVAL_KEY = "HEARTBEATINTERVAL";

    // server initialization time out
    static final String SERVER_INITIALIZATION_TIMEOUT_KEY = "SERVERINITIALIZATIONTIMEOUT";

    // server inactivity time out
    static final String SERVER_INACTIVITY_TIMEOUT_KEY = "SERVERINACTIVITYTIMEOUT";

    // broker inactivity time out
    static final String BROKER_INACTIVITY_TIMEOUT_KEY = "BROKERINACTIVITYTIMEOUT";

    // standalone drivers and their locations
    static final String STANDALONE_DRIVERS_KEY = "STANDALONEDRIVERS";

    // Datasource usage
    static final String USAGE_KEY = "USAGE";


    /*******
     * Datasource Configuration Constants
     */
    // Connection Type
    public enum ConnectionType {
        /**
         * The value strings are all upper case even where the constant name is not, so getValue
         * and name() can differ.
         */
        D2C("D2C"),
        Mustang("MUSTANG"),
        Connect("CONNECT");
        
        final String value;
        ConnectionType(String value) {
            this.value = value;
        }
        String getValue() {
            return value;
        }
    }
    

    /********
     * Broker/Server Communication Constants
     */

    // Protocol versions
    public static final int PROTOCOL_VERSION_ONE = 1;
    /**
     * Only version one heartbeats are parsed; version two messages are accepted and ignored, and
     * any other version is a protocol error.
     */
    public static final int PROTOCOL_VERSION_TWO = 2;

    // Message types
    public static final int MESSAGE_TYPE_HEARTBEAT = 1;
    /**
     * Every message a Data Server sends must carry the response type or its connection is dropped;
     * the broker answers with the shutdown type.
     */
    public static final int MESSAGE_TYPE_RESPONSE =  2;
    public static final int MESSAGE_TYPE_SHUTDOWN =  3;

    // Message size
    public static final int MAX_MESSAGE_SIZE = 128;

    // Default number of servers
    public static final int DEFAULT_MAX_SERVERS = 6;
}
