/*
 * Stand-in for the JavaGroups library (not served by any registry): only the
 * members Bootstrap calls, handing on to JGroups 5.
 */
package JavaGroups;

public class Message
{
    private final Address src;
    private final byte[] buffer;

    Message(Address src, byte[] buffer)
    {
        this.src = src;
        this.buffer = buffer;
    }

    public Address GetSrc()
    {
        return src;
    }

    public byte[] GetBuffer()
    {
        return buffer;
    }
}
