/*
 * Keeps a per-server property table and shares its entries with other servers over a group channel
 * joined under the domain name. start, which preRegister runs when the MBean is registered,
 * connects the channel and hooks Receive in through a PullPushAdapter, so it must happen before
 * existParter or publish sends anything. A query broadcasts "EXIST?key". Any member holding that
 * key answers the sender with "REPLY?key=value", and Receive stores each reply in the local table.
 * publish stores a value locally and broadcasts the same reply form without being asked.
 */
package com.taldatia.hippo.framework;

import JavaGroups.Address;
import JavaGroups.Channel;
import JavaGroups.JChannel;
import JavaGroups.MembershipListener;
import JavaGroups.Message;
import JavaGroups.MessageListener;
import JavaGroups.PullPushAdapter;
import JavaGroups.View;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Properties;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class Bootstrap implements BootstrapMBean, MessageListener,
        MembershipListener, MBeanRegistration
{
    private Properties props;
    private MBeanServer server;
    private Channel channel;
    private String chProps = null;
    private PullPushAdapter adapter;
    /**
     * True until Receive handles a message from another member; nothing sets it back to true.
     */
    private boolean alone;

    public Bootstrap(String domainName, String serverName)
    {
        props = new Properties();
        props.setProperty("domain.name", domainName);
        props.setProperty("server.name", serverName);
        alone = true;
    }

    /**
     * Broadcasts the query, then waits two seconds so that replies handled by Receive on the
     * adapter's thread can fill the table, and reports whether the key is now set. A value already
     * stored locally also counts as found, and any send or sleep failure yields false.
     */
    public boolean existParter(String tag)
    {
        try {
            String cmd = "EXIST?" + tag;
            channel.Send(null, null, cmd);
            Thread.currentThread().sleep(2000);
            String val = getProperty(tag);
            if (val == null) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean existParters()
    {
        return !alone;
    }

    public void publish(String msgId, String msgBdy)
    {
        // Stored before sending, so the local value holds even when the broadcast fails.
        props.setProperty(msgId, msgBdy);
        try {
            channel.Send(null, null, "REPLY?" + msgId
                    + '=' + msgBdy);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void start() throws Exception
    {
        // Protocol stack for the channel: a UDP multicast transport followed by discovery, merge,
        // failure detection, reliable delivery, fragmentation and group membership layers, stacked
        // in this order.
        chProps = "UDP"
                + "(mcast_addr=224.0.0.35;mcast_port=45566;"
                + "ip_ttl=32;"
                + "mcast_send_buf_size=150000;"
                + "mcast_recv_buf_size=80000)"
                + ":PING(timeout=2000;num_initial_members=3)"
                + ":MERGE2(min_interval=5000;max_interval=10000)"
                + ":FD(trace=true;timeout=5000)"
                + ":VERIFY_SUSPECT(timeout=1500)" + ":pbcast.STABLE(desired_avg_gossip=20000)"
                + ":pbcast.NAKACK(gc_lag=50;retransmit_timeout=300,600,1200,2400,4800)"
                + ":UNICAST(timeout=5000;min_wait_time=2000)"
                + ":FRAG(frag_size=4096;down_thread=false;up_thread=false)"
                + ":pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;"
                + "shun=false;print_local_addr=false)";
        channel = new JChannel(chProps);
        // The channel joins the group named after the domain, so only servers of the same domain
        // see each other's queries.
        channel.Connect(getProperty("domain.name"));
        // The adapter pushes incoming messages to Receive and membership events to the listener
        // methods of this object.
        adapter = new PullPushAdapter(channel, this, this);
    }

    public void shutdown()
    {
        // The adapter is stopped before the channel closes, and the property table is then
        // dropped.
        adapter.Stop();
        channel.Close();
        props = null;
    }

    public String setProperty(String key, String value)
    {
        return (String) props.setProperty(key, value);
    }

    public String getProperty(String key, String def)
    {
        return props.getProperty(key, def);
    }

    public String getProperty(String key)
    {
        return props.getProperty(key);
    }

    public void Receive(Message msg)
    {
        Address from = msg.GetSrc();
        // A sender's own broadcasts come back to it; skipping them keeps alone true and stops a
        // server from answering its own query.
        if (from.equals(channel.GetLocalAddress())) {
            return;
        }
        String str = null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(msg.GetBuffer()));
            // The filter accepts java.lang.String and rejects every other class, so any other
            // payload ends in the catch and the message is dropped.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
            str = (String) in.readObject();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        System.out.println("Got Message: " + str);
        alone = false;
        // Answers only the querying member, and only when the key is set here; a missing key sends
        // nothing, so the asker's lookup stays null.
        if (str.startsWith("EXIST?")) {
            String key = str.substring("EXIST?".length());
            String rs = getProperty(key);
            if (rs != null && rs.length() >= 0) {
                try {
                    String reply = "REPLY?" + key + "=" + rs;
                    channel.Send(from, null, reply);
                } catch (Exception ex) {
                }
            }
        }
        if (str.startsWith("REPLY?")) {
            String suff = str.substring("REPLY?".length());
            // The key runs up to the first '=', so values may contain '=' but keys may not; for
            // example "REPLY?AdminServer=h:9000/?svc" stores AdminServer as "h:9000/?svc".
            int idx = suff.indexOf("=");
            String key = suff.substring(0, idx);
            String value = suff.substring(idx + 1);
            setProperty(key, value);
        }
    }

    public Object GetState()
    {
        return null;
    }

    public void SetState(Object state)
    {
    }

    public void ViewAccepted(View view)
    {
    }

    public void Suspect(Address address)
    {
    }

    public void Block()
    {
    }

    /**
     * Registration connects the channel before the name is returned, so registerMBean blocks until
     * the group is joined; without a given name the interface's OBJECT_NAME is used.
     */
    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception
    {
        this.server = server;
        start();
        return (name == null ? new ObjectName(OBJECT_NAME) : name);
    }

    public void postRegister(Boolean registrationDone)
    {
        if (!registrationDone.booleanValue()) {
        }
    }

    public void preDeregister() throws Exception
    {
    }

    public void postDeregister()
    {
    }
}
