/*
 * Builds JCP request packets and runs their UDP exchanges: a command exchange sends a start packet
 * carrying the command, stores the reply in recvdata, then sends an end packet and waits for its
 * answer; search requests are either broadcast, collecting every reply into JcpServer objects, or
 * sent to one address. Each method opens its own UdpSocket and closes it before returning. Search
 * packets carry wRuleCookie as their rule, while command packets carry rule 1. recvdata is
 * replaced by each successful command exchange and read by callers right after.
 */
package jp.telretra.uvl.client.android;

import java.nio.ByteBuffer;
import java.util.List;

class JcpProtocol {
    static final int SXUPTP_PORT = 19540;
    static final int JCP_PORT = 19541;
    int port = SXUPTP_PORT;
    private static final int TIMEOUT = 1000;
    int timeout = TIMEOUT;
    static final int JCP_RECV_DATASIZE = 512;
    static final int JCP_SEND_DATASIZE = 422;
    static final short JCP_RULE_COOKIE = -27386;
    short wRuleCookie;

    static class JCP {
        static final int JCP_COND_START = 1;
        static final int JCP_COND_CONTINUE = 2;
        static final int JCP_COND_END = 3;
        static final int JCP_COND_SEARCH = 4;
        static final int JCP_REP_DATASIZE = 512;
    }

    static class JcpSendData {
        short jcp_condition = 0;
        short jcp_rule = 0;
        byte[] jcp_command = null;
        short jcp_offset = 0;
        short jcp_size = 0;
        byte[] jcp_data = null;

        /**
         * Layout: condition, rule, command bytes, offset, size, then optional data, shorts
         * big-endian. The base 88 bytes fit exactly an 80-byte command (2+2+80+2+2); a longer
         * command throws BufferOverflowException, and with a 422-byte data block the packet is 510
         * bytes.
         */
        ByteBuffer setJcpData() {
            ByteBuffer senddata;

            // ペイロード取得
            int allocatesize = 88;
            if (jcp_data != null) allocatesize += jcp_data.length;
            senddata = ByteBuffer.allocate(allocatesize);

            senddata.putShort(jcp_condition);
            senddata.putShort(jcp_rule);
            senddata.put(jcp_command);
            senddata.putShort(jcp_offset);
            senddata.putShort(jcp_size);
            if (jcp_data != null) senddata.put(jcp_data);

            return senddata;
        }

        /**
         * Only condition and rule are written; the other 84 of the 88 bytes go out as zeros
         * because callers send the whole backing array.
         */
        ByteBuffer setJcpSearchData() {
            ByteBuffer senddata;
            int allocatesize = 88;
            senddata = ByteBuffer.allocate(allocatesize);
            senddata.putShort(jcp_condition);
            senddata.putShort(jcp_rule);
            return senddata;
        }
    }

    public byte[] recvdata = null;

    public JcpProtocol() {
        wRuleCookie = JCP_RULE_COOKIE;
    }

    void setJcpRuleNumber(int RuleCookie) {
        // Keeps the low 16 bits; e.g. 40000 is stored as short -25536.
        wRuleCookie = (short) (RuleCookie & 0xffff);
    }

    int sendJcpPacket(int ipaddress, byte[] command, byte[] data, int datalen) {
        int databufsize = JCP_RECV_DATASIZE;

        // A null or empty command returns 0 without sending, distinct from the -1 used for network
        // failures.
        if (command == null) return 0;
        if (command.length <= 0) return 0;

        JcpSendData jcpsend = new JcpSendData();
        jcpsend.jcp_condition = JCP.JCP_COND_START;
        jcpsend.jcp_rule = 1;
        jcpsend.jcp_command = command;
        jcpsend.jcp_offset = 0;
        // The size field announces the 512-byte receive capacity, whatever data length is actually
        // sent.
        jcpsend.jcp_size = (short) databufsize;
        jcpsend.jcp_data = data;

        ByteBuffer senddata = jcpsend.setJcpData();

        UdpSocket commandudp = new UdpSocket();
        int senddatasize = 0;
        int recvdatasize = 0;

        senddatasize = commandudp.sendPacket(ipaddress, port, timeout, senddata.array());
        if (senddatasize <= 0) {
            commandudp.closePacket();
            return -1;
        }

        recvdatasize = commandudp.recvPacket();
        if (recvdatasize <= 0) {
            commandudp.closePacket();
            return -1;
        }
        // Replies of 8 bytes or fewer are rejected; the end packet below reports the reply length
        // minus those 8 bytes as its offset.
        if (recvdatasize <= 8) {
            commandudp.closePacket();
            return -1;
        }

        // Only the received bytes are copied, so recvdata matches the reply length and the 0 scan
        // in JcpCommand may reach its end without finding a 0.
        recvdata = new byte[recvdatasize];
        System.arraycopy(commandudp.recvbuffer, 0, recvdata, 0, recvdatasize);


        jcpsend.jcp_condition = JCP.JCP_COND_END;
        jcpsend.jcp_offset = (short) (recvdatasize - 8);

        senddata = jcpsend.setJcpData();

        // The method's result is the byte count of this final exchange, not the length of
        // recvdata.
        senddatasize = commandudp.sendandrecvPacket(ipaddress, port, timeout, senddata.array());
        if (senddatasize <= 0) {
            commandudp.closePacket();
            return -1;
        }

        commandudp.closePacket();
        return senddatasize;
    }

    int getSearchServers(List<Integer> broadcastaddress, List<JcpServer> jcpservers) {
        int senddatasize = 0;
        if (jcpservers == null) return -1;

        JcpSendData jcpsend = new JcpSendData();
        jcpsend.jcp_condition = JCP.JCP_COND_SEARCH;
        jcpsend.jcp_rule = wRuleCookie;

        ByteBuffer senddata;
        senddata = jcpsend.setJcpSearchData();

        UdpSocket searchudp = new UdpSocket();

        // Every listed broadcast address gets the same packet, but only the last send result gates
        // the receive loop; an empty list falls back to 255.255.255.255.
        if (broadcastaddress.size() > 0) {
            for (int i = 0; i < broadcastaddress.size(); i++) {
                int broadcast = broadcastaddress.get(i);
                senddatasize = searchudp.sendPacket(broadcast, port, TIMEOUT, senddata.array());
            }
        } else {
            int broadcast = 0xffffffff; // 既定のブロードキャストアドレス
            senddatasize = searchudp.sendPacket(broadcast, port, TIMEOUT, senddata.array());
        }

        // Collects replies until recvPacket returns 0 or less; a reply that fails to parse ends
        // the search with 0, though servers already appended stay in the list.
        while (senddatasize >= 0) {
            int receivedatasize = 0;
            receivedatasize = searchudp.recvPacket();
            if (receivedatasize <= 0) break;

            JcpServer jcpserver = new JcpServer();
            if (jcpserver.getJcpServer(searchudp.recvbuffer) == false) {
                searchudp.closePacket();
                return 0;
            }

            jcpservers.add(jcpserver);
        }

        searchudp.closePacket();

        // The count includes any entries the caller already had in the list, since it is never
        // cleared.
        return jcpservers.size();
    }

    JcpServer sendSearchPacket(int ipaddress) {
        JcpSendData jcpsend = new JcpSendData();
        jcpsend.jcp_condition = JCP.JCP_COND_SEARCH;
        jcpsend.jcp_rule = wRuleCookie;

        ByteBuffer senddata;
        senddata = jcpsend.setJcpSearchData();

        UdpSocket searchudp = new UdpSocket();

        // The socket is closed before parsing, so the parse reads the reply already held in
        // recvbuffer.
        int senddatasize = searchudp.sendandrecvPacket(ipaddress, port, timeout, senddata.array());
        searchudp.closePacket();
        if (senddatasize <= 0) {
            return null;
        }

        JcpServer jcpserver = new JcpServer();
        if (jcpserver.getJcpServer(searchudp.recvbuffer) == false) {
            return null;
        }

        return jcpserver;
    }
}
