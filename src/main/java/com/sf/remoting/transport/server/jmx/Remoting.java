/*
 * Publishes the transport server's session count through JMX: register puts one instance on the
 * platform MBean server, and each read of its attribute queries TransportService afresh.
 */
package com.sf.remoting.transport.server.jmx;

import com.sf.remoting.transport.server.TransportService;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.LoggerFactory;

public class Remoting implements RemotingMBean {

    public static void register() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("jmx.remoting:type=Manager");
            mbs.registerMBean(new Remoting(), name);
        } catch (Exception e) {
            // Failures, including a repeat registration under the same name, are logged and
            // swallowed.
            LoggerFactory.getLogger(Remoting.class).error("register remoting jmx bean error.", e);
        }
    }

    @Override
    public int getactiveSessions() {
        return TransportService.getSessionCount();
    }
}
