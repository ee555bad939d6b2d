/*
 * Stand-in for the JavaGroups library (not served by any registry): only the
 * members Bootstrap calls, handing on to JGroups 5.
 */
package JavaGroups;

public abstract class Channel
{
    public abstract void Connect(String groupName) throws Exception;

    /** Sends obj to member dst, or to the whole group when dst is null. */
    public abstract void Send(Address dst, Address src, Object obj) throws Exception;

    public abstract Address GetLocalAddress();

    public abstract void Close();
}
