/*
 * Lets a ciphertext be written to a stream and read back without callers knowing its parts.
 */
package ca.galdanex.cs.lbs.nearbyfriend;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface CGS97Ciphertext {
    int serialize(DataOutput os) throws IOException;
    void deserialize(DataInput is) throws IOException;
}
