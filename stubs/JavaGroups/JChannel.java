/*
 * Stand-in for the JavaGroups library (not served by any registry): only the
 * members Bootstrap calls, handing on to JGroups 5. Of the old protocol string
 * only mcast_addr and mcast_port of UDP(...) are read; the stack is JGroups 5's
 * own, bound to the address of the system property jgroups.bind_addr, or to
 * loopback when it is unset.
 */
package JavaGroups;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jgroups.BytesMessage;
import org.jgroups.protocols.FD_ALL3;
import org.jgroups.protocols.FRAG4;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.PING;
import org.jgroups.protocols.UDP;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.protocols.VERIFY_SUSPECT;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.pbcast.STABLE;

public class JChannel extends Channel
{
    final org.jgroups.JChannel channel;

    public JChannel(String props) throws Exception
    {
        UDP udp = new UDP();
        udp.setMcastGroupAddr(InetAddress.getByName(option(props, "mcast_addr", "228.8.8.8")));
        udp.setMulticastPort(Integer.parseInt(option(props, "mcast_port", "45566")));
        String bindAddr = System.getProperty("jgroups.bind_addr");
        udp.setValue("bind_addr", bindAddr == null
                ? InetAddress.getLoopbackAddress() : InetAddress.getByName(bindAddr));
        channel = new org.jgroups.JChannel(udp, new PING(), new MERGE3(), new FD_ALL3(),
                new VERIFY_SUSPECT(), new NAKACK2(), new UNICAST3(), new STABLE(),
                new GMS(), new FRAG4());
    }

    private static String option(String props, String name, String def)
    {
        Matcher m = Pattern.compile("UDP\\([^)]*\\b" + name + "=([^;)]+)").matcher(props);
        return m.find() ? m.group(1).trim() : def;
    }

    public void Connect(String groupName) throws Exception
    {
        channel.connect(groupName);
    }

    public void Send(Address dst, Address src, Object obj) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        out.close();
        channel.send(new BytesMessage(dst == null ? null : dst.address, bytes.toByteArray()));
    }

    public Address GetLocalAddress()
    {
        return new Address(channel.getAddress());
    }

    public void Close()
    {
        channel.close();
    }
}
