/*
 * Standard MBean interface for Remoting; the getter exposes a read-only activeSessions attribute.
 */
package com.sf.remoting.transport.server.jmx;

public interface RemotingMBean {
    /**
     * 获取活跃会话个数
     *
     * @return 活跃会话个数
     */
    int getactiveSessions();
}
