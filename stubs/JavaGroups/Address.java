/*
 * Stand-in for the JavaGroups library (not served by any registry): only the
 * members Bootstrap calls, handing on to JGroups 5.
 */
package JavaGroups;

public class Address
{
    final org.jgroups.Address address;

    Address(org.jgroups.Address address)
    {
        this.address = address;
    }

    public boolean equals(Object obj)
    {
        return obj instanceof Address && address.equals(((Address) obj).address);
    }

    public int hashCode()
    {
        return address.hashCode();
    }

    public String toString()
    {
        return String.valueOf(address);
    }
}
