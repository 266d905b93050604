package macromedia.jdbc.oracle;

import java.sql.Types;
import java.util.ArrayList;

public class OracleTypeStruct extends OracleTypeDescription {
    private static String footprint = "$Revision$";

    public OracleTypeStruct() {
        // Marked pY and not pX so that writeValue writes this type through writeStruct.
        pY = true;
        pX = false;
        nx = Types.STRUCT;
        qa = "java.sql.Struct";
        qb = "OBJECT";
        attributeTypes = new ArrayList();
    }

    public ArrayList attributeTypes;  // List of attribute types
}
