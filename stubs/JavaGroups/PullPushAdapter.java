/*
 * Stand-in for the JavaGroups library (not served by any registry): only the
 * members Bootstrap calls, handing on to JGroups 5. Hands each message the
 * channel receives, with its source, to the message listener, and each new
 * view to the membership listener.
 */
package JavaGroups;

import org.jgroups.Receiver;

/**
 * Suspect and Block are never called here, unlike JavaGroups.
 */
public class PullPushAdapter implements Receiver
{
    private final JChannel channel;
    private final MessageListener messageListener;
    private final MembershipListener membershipListener;

    public PullPushAdapter(Channel channel, MessageListener messageListener,
            MembershipListener membershipListener)
    {
        this.channel = (JChannel) channel;
        this.messageListener = messageListener;
        this.membershipListener = membershipListener;
        this.channel.channel.setReceiver(this);
    }

    public void receive(org.jgroups.Message msg)
    {
        messageListener.Receive(new Message(new Address(msg.getSrc()), msg.getArray()));
    }

    public void viewAccepted(org.jgroups.View view)
    {
        membershipListener.ViewAccepted(new View(view));
    }

    public void Stop()
    {
        channel.channel.setReceiver(null);
    }
}
