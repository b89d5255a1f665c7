/*
 * Discovers network scanners by sending one multicast DNS PTR question for _scanner._tcp.local and
 * then reading replies on a background thread until an exception ends the loop. taskStart builds
 * the query with SetMulticastDnsQuery, sends it once, and loops on receive, decoding each reply as
 * text and searching it for the serial, model, device and ethaddr markers. A reply reaches the
 * registered ScanListener, with the sender's address and port, only when it holds all four markers
 * (device after model, ethaddr after device) and is long enough for the fixed-width serial and
 * MAC. The listener field is read on the worker thread for each reply, so setListener is best
 * called before taskStart.
 */
package jp.co.garmevia.cotm.driver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;

import jp.co.garmevia.cotm.util.Log;

class MulticastTask {
    private static final String TAG = "MulticastTask";
    private ScanListener listener;

    //スキャナの検出が成功したときのイベントを受け取るリスナー
    interface ScanListener {
        /**
         * ProductName is the text between the model marker and "device=" minus its last character,
         * ESCL is the text after "device=" up to the character before "ethaddr=", and Address and
         * UdpPort are the sender of the reply.
         */
        public void onSuccess(String ProductName, String Serial, String ESCL, InetAddress Address, int UdpPort, String MAC);
    }

    //イベントリスナーを登録する
    void setListener(ScanListener listener) {
        this.listener = listener;
    }

    // マルチキャストDNSクエリを生成する
    private byte[] SetMulticastDnsQuery() {
        //ヘッダ部分を生成する
        byte[] Header_q = {(byte) 0x00, (byte) 0x00, /*トランザクションID  */
                (byte) 0x00, (byte) 0x00,            /*フラグ          */
                (byte) 0x00, (byte) 0x01,            /*質問数          */
                (byte) 0x00, (byte) 0x00,            /*回答の個数       */
                (byte) 0x00, (byte) 0x00,            /*権威サーバの数   */
                (byte) 0x00, (byte) 0x00             /*追加レコードの数 */
        };
        // DNS names are written as length-prefixed labels, so each length byte must equal its
        // label's byte count (8 for "_scanner"); changing a label's text without its length byte
        // corrupts the question.
        byte[] Label1_1st = {8};//ラベル長
        byte[] Label1_2ed = "_scanner".getBytes(StandardCharsets.UTF_8);// ラベルのバイト列

        byte[] DomainName_1st = new byte[Label1_1st.length + Label1_2ed.length];
        System.arraycopy(Label1_1st, 0, DomainName_1st, 0, Label1_1st.length);
        System.arraycopy(Label1_2ed, 0, DomainName_1st, Label1_1st.length, Label1_2ed.length);

        //１つ目のQuestionの"_tcp"部分を生成する
        byte[] Label2_1st = {4};//ラベル長
        byte[] Label2_2ed = "_tcp".getBytes(StandardCharsets.UTF_8);// ラベルのバイト列

        byte[] DomainName_2nd = new byte[Label2_1st.length + Label2_2ed.length];
        System.arraycopy(Label2_1st, 0, DomainName_2nd, 0, Label2_1st.length);
        System.arraycopy(Label2_2ed, 0, DomainName_2nd, Label2_1st.length, Label2_2ed.length);

        //１つ目のQuestionの"local"部分を生成する
        byte[] Label3_1st = {5};//ラベル長
        byte[] Label3_2ed = "local".getBytes(StandardCharsets.UTF_8);// ラベルのバイト列

        byte[] DomainName_3rd = new byte[Label3_1st.length + Label3_2ed.length];
        System.arraycopy(Label3_1st, 0, DomainName_3rd, 0, Label3_1st.length);
        System.arraycopy(Label3_2ed, 0, DomainName_3rd, Label3_1st.length, Label3_2ed.length);

        //１つ目のQuestionの後半部分（終端・タイプPTR・クラスIN）を生成する
        byte[] Header_2nd = {(byte) 0x00, (byte) 0x00, (byte) 0x0c, (byte) 0x00, (byte) 0x01};

        // The pieces are joined in wire order: 12 header bytes, 9 for "_scanner", 5 for "_tcp", 6
        // for "local" and the 5-byte trailer, giving a 37-byte query.
        byte[] tmpData = new byte[Header_q.length + DomainName_1st.length];
        System.arraycopy(Header_q, 0, tmpData, 0, Header_q.length);
        System.arraycopy(DomainName_1st, 0, tmpData, Header_q.length, DomainName_1st.length);

        byte[] tmpData2 = new byte[tmpData.length + DomainName_2nd.length];
        System.arraycopy(tmpData, 0, tmpData2, 0, tmpData.length);
        System.arraycopy(DomainName_2nd, 0, tmpData2, tmpData.length, DomainName_2nd.length);

        byte[] startData = new byte[tmpData2.length + DomainName_3rd.length];
        System.arraycopy(tmpData2, 0, startData, 0, tmpData2.length);
        System.arraycopy(DomainName_3rd, 0, startData, tmpData2.length, DomainName_3rd.length);

        byte[] data = new byte[startData.length + Header_2nd.length];
        System.arraycopy(startData, 0, data, 0, startData.length);
        System.arraycopy(Header_2nd, 0, data, startData.length, Header_2nd.length);

        return data;
    }

    // マルチキャストDNSクエリを送信し、応答を受信し続ける
    void taskStart() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MulticastSocket multiSocket = null;
                try {
                    /* 送信先IPアドレス */
                    // The system properties jp.co.garmevia.cotm.mdns.address/.port point the query
                    // elsewhere; a unicast address (a stand-in on 127.0.0.1) is asked from a free port.
                    InetAddress address = InetAddress.getByName(System.getProperty("jp.co.garmevia.cotm.mdns.address", "224.0.0.251"));

                    /* ポート番号 */
                    int port = Integer.getInteger("jp.co.garmevia.cotm.mdns.port", 5353);
                    // Binding to the mDNS port lets the socket receive replies multicast to the
                    // group; for a unicast target port 0 lets the system pick a free port, and
                    // replies come back to it directly.
                    multiSocket = new MulticastSocket(address.isMulticastAddress() ? port : 0);
                    if (address.isMulticastAddress()) {
                        // Joining the group is what makes datagrams addressed to the multicast
                        // address reach this socket.
                        multiSocket.joinGroup(address);
                    }

                    /** マルチキャストDNSクエリを生成する **/
                    byte[] sendStr = SetMulticastDnsQuery();
                    Log.d(TAG, "sendStr: " + new String(sendStr));

                    //DatagramPacketのコンストラクタに渡す
                    DatagramPacket packet = new DatagramPacket(sendStr, sendStr.length, address, port);
                    // A TTL of 1 keeps the query on the local link, as multicast DNS expects; the
                    // query is sent once and the loop below only listens.
                    multiSocket.setTimeToLive(1);
                    multiSocket.send(packet);

                    /** レスポンス受信処理 **/
                    //受信メモリ
                    byte[] getbuf = new byte[512];
                    //DatagramPacketのコンストラクタに渡す
                    DatagramPacket getPacket = new DatagramPacket(getbuf, getbuf.length);

                    while (true) {
                        // No socket timeout is set, so receive blocks until a datagram arrives;
                        // each reply overwrites getbuf, and a datagram longer than 512 bytes is
                        // cut to fit.
                        multiSocket.receive(getPacket);
                        // Only the received length is decoded, using the platform default charset.
                        String receiveStr = new String(getPacket.getData(), 0, getPacket.getLength());
                        Log.d(TAG, "receiveStr: " + receiveStr);

                        // The fields are reset for every reply so values from an earlier reply
                        // never reach the listener.
                        String Serial = "";
                        String prodName = "";
                        String escl = "";
                        String mac = "";

                        // Serialの情報を取ってくる
                        int serialIdx = receiveStr.indexOf("SERIAL=");
                        // "SERIAL=" is 7 characters, so a marker at index 100 needs a reply at
                        // least 115 characters long before the 8-character serial is cut.
                        if (0 <= serialIdx && serialIdx + "SERIAL=".length() + 8 <= receiveStr.length()) {
                            serialIdx += "SERIAL=".length();
                            // The serial is taken as exactly 8 characters after "SERIAL="; a reply
                            // shorter than that is skipped.
                            Serial = receiveStr.substring(serialIdx, serialIdx + 8);

                            // This search starts from index 0, so the model marker may appear
                            // before or after the serial; its trailing space is skipped along with
                            // it.
                            int prodNameIdx = receiveStr.indexOf("mdl=CANON ");
                            if (0 <= prodNameIdx) {
                                int endIdx = receiveStr.indexOf("device=", prodNameIdx);
                                if (0 <= endIdx) {
                                    prodNameIdx += "mdl=CANON ".length();
                                    // The one character before "device=" is dropped: with the name
                                    // starting at index 20 and "device=" at 26, length is 5 and
                                    // characters 20 to 24 are taken.
                                    int length = (endIdx - prodNameIdx) - 1;
                                    prodName = receiveStr.substring(prodNameIdx, prodNameIdx + length);

                                    // The device value starts right after "device=" and, like the
                                    // name, ends one character before the next marker.
                                    int ESCLIdx = endIdx + "device=".length();
                                    endIdx = receiveStr.indexOf("ethaddr=", ESCLIdx);
                                    if (0 < endIdx && endIdx + "ethaddr=".length() + 17 <= receiveStr.length()) {
                                        length = (endIdx - ESCLIdx) - 1;
                                        escl = receiveStr.substring(ESCLIdx, ESCLIdx + length);

                                        // 17 characters fits a MAC written as six two-digit hex
                                        // pairs with five separators (6*2 + 5); a reply that ends
                                        // before them is skipped.
                                        int MACIdx = endIdx + "ethaddr=".length();

                                        // 値の長さは17
                                        mac = receiveStr.substring(MACIdx, MACIdx + 17);

                                        // The callback runs on this worker thread, once per
                                        // matching reply, and a reply is silently dropped while no
                                        // listener is set.
                                        if (listener != null) {
                                            listener.onSuccess(prodName, Serial, escl, getPacket.getAddress(), getPacket.getPort(), mac);
                                        }
                                    }
                                }
                            }
                        }
                        // Waits one second before the next receive; replies arriving meanwhile
                        // wait in the socket's receive buffer.
                        Thread.sleep(1000);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (StringIndexOutOfBoundsException e) {
                    // Any of these exceptions ends the loop and the thread, so discovery stops
                    // after the first I/O error, interrupt or reply whose substring bounds fall
                    // outside the text; finally then closes the socket.
                    e.printStackTrace();
                } finally {
                    // Closing the socket also leaves the group.
                    if (multiSocket != null) {
                        multiSocket.close();
                    }
                }
            }
        }).start();
    }

}
