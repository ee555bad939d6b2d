/*
 * Stand-in for the JavaGroups library (not served by any registry): only the
 * members Bootstrap calls.
 */
package JavaGroups;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

public class Util
{
    public static Object ObjectFromByteBuffer(byte[] buffer) throws Exception
    {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buffer));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
