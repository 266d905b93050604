package macromedia.jdbc.oracle;

import java.sql.Types;
import java.util.ArrayList;

public class OracleTypeStruct extends OracleTypeDescription {
    private static String footprint = "$Revision$";

    public OracleTypeStruct() {
        // Marked isStruct and not isArray so that writeValue writes this type through writeStruct.
        isStruct = true;
        isArray = false;
        sqlType = Types.STRUCT;
        className = "java.sql.Struct";
        kindName = "OBJECT";
        attributeTypes = new ArrayList<OracleTypeDescription>();
    }

    public ArrayList<OracleTypeDescription> attributeTypes;  // List of attribute types
}
