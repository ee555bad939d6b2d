/*
 * Stand-in for the JavaGroups library (not served by any registry): only the
 * members Bootstrap calls, handing on to JGroups 5.
 */
package JavaGroups;

public class View
{
    private final org.jgroups.View view;

    View(org.jgroups.View view)
    {
        this.view = view;
    }

    public String toString()
    {
        return String.valueOf(view);
    }
}
