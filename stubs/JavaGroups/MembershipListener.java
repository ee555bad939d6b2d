/*
 * Stand-in for the JavaGroups library (not served by any registry): only the
 * members Bootstrap calls, handing on to JGroups 5.
 */
package JavaGroups;

public interface MembershipListener
{
    void ViewAccepted(View view);

    void Suspect(Address address);

    void Block();
}
