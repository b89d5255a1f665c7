/*
 * Runs the disconnection-request protocol for this client over UDP: it listens on a multicast
 * group for incoming requests, sends its own requests to a host, and builds every outgoing packet
 * in one fixed big-endian layout. initWithName must be called first; it takes a Wi-Fi multicast
 * lock and starts run() on a new thread as the receive loop. An accepted incoming request starts a
 * DisconnectionRequestReceiver in userRoutine, and sendRequest starts a DisconnectionRequestSender
 * in requestRoutine. While either one is running, new requests in both directions are turned away.
 * acceptRequest, refuseRequest and lostDeviceForRequest answer the request held by userRoutine and
 * stop it, and listener callbacks report each outcome.
 */
package jp.telretra.uvl.client.android;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class DisconnectionRequest extends DisconnectionRequestCallback implements Runnable{
    /**
     * Static and overwritten by every constructor, so all instances share the client of the most
     * recent one; the static createPacket reads it to fill in the sender's own address. Being
     * weak, it does not keep the client alive, and each use must handle get() returning null.
     */
    private static WeakReference<UvlClient> client = null;
    /**
     * Static: initWithName replaces it, and every packet from any instance carries it at offset
     * 0x80, cut to 64 bytes.
     */
    private static String myHostname = "SX UVL Client SDK";
    /**
     * Written at offset 2 of every outgoing packet; run() drops any datagram whose value at that
     * offset differs.
     */
    private static char protocolMagic = 0x9506;
    /**
     * Port of the multicast receive socket opened in run().
     */
    private static char protocolPort = 0x4c55;
    /** The multicast group of the requests; the system property points it elsewhere (a test run at this machine). */
    static final String protocolGroup = System.getProperty("jp.telretra.uvl.client.android.group", "239.99.97.122");

    /**
     * Routine for the request this side sent; while it is running, sendRequest returns null and
     * incoming requests get the busy reply.
     */
    private DisconnectionRequestSender requestRoutine;
    /**
     * Routine for the incoming request being handled; accept, refuse and lost-device replies are
     * only sent while it is running.
     */
    private DisconnectionRequestReceiver userRoutine;

    private  DisconnectionRequestListener listener = null;
    /**
     * Thread running run(); kept only so initWithName and finalize can tell that a receiver was
     * started.
     */
    private  Thread currentReceiver = null;
    /**
     * Socket of the receive loop, assigned inside run() on the receiver thread; the loop continues
     * only while it reports alive.
     */
    private  UdpController receiveController = null;
    private  WifiManager.MulticastLock multiLock = null;


    DisconnectionRequest(UvlClient uvlClient){
        client = new WeakReference<>(uvlClient);
    }

    /**
     * On collection, closes the receive socket so the loop in run() can end, and releases the
     * multicast lock taken by initWithName.
     */
    @Override
    protected void finalize() throws Throwable {
        if(currentReceiver != null && receiveController != null){
            receiveController.close();
            receiveController = null;
            currentReceiver = null;
        }

        if(multiLock != null){
            multiLock.release();
        }

        super.finalize();
    }

    /**
     * Restarts reception: it replaces the multicast lock, sets the shared host name and listener,
     * closes any previous receive socket, and starts a new receiver thread on run(). It can be
     * called again; the earlier loop keeps going only while its own socket reports alive.
     */
    public void initWithName(Context context,String name, DisconnectionRequestListener listener) throws Exception{
        SxLog.d("initWithName " + name);

        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Releases a lock from an earlier call first, since the new lock below replaces the field
        // and the old one could no longer be released.
        if(multiLock != null && multiLock.isHeld()){
            multiLock.release();
        }
        // A multicast lock is taken so that the device keeps receiving the group datagrams that
        // run() listens for.
        multiLock = wm.createMulticastLock("jp.telretra.uvl.client.android");
        multiLock.setReferenceCounted(true);
        multiLock.acquire();

        SxLog.d("start multicast receive");
        myHostname = name;
        this.listener = listener;

        // Closes the previous receiver's socket before the field is reassigned, so the old
        // thread's loop is not left running.
        if(currentReceiver != null && receiveController != null){
            receiveController.close();
            receiveController = null;
            currentReceiver = null;
        }

        currentReceiver = new Thread(this);
        currentReceiver.start();

        SxLog.d("End initWithName");

    }

    /**
     * Starts sending a request for one USB device on one server and returns its information at
     * once; the reply handling happens in the sender thread. It returns null if an argument is
     * null, if a send or an incoming request is in progress, or if setup throws. Being
     * synchronized, it shares a lock with the busy check in run().
     */
    public synchronized DisconnectionRequestInformation sendRequest(SxUsbDevice device,
                                                SxServer server, int timeoutSec){
        DisconnectionRequestInformation drInfo = null;

        if (device == null || server == null || (requestRoutine != null && requestRoutine.isRunningRoutine()) ||
                (userRoutine != null && userRoutine.isRunningRoutine())) {
            return drInfo;
        }

        SxLog.d("start sendRequest");
        // 送信用ソケット準備
        try {
            UdpController socket = new UdpController();

            // 自動切断要求に使う情報を準備。
            drInfo = new DisconnectionRequestInformation(device, server);
            // The timeout is stored as ten times the given seconds; for example, 3 s is stored as
            // 30.
            drInfo.setTimeout(timeoutSec * 10);
            drInfo.bindSocket(socket);

            requestRoutine = new DisconnectionRequestSender(drInfo,this);

            // The sender runs on its own thread, so this method does not wait for the host's
            // answer.
            new Thread(requestRoutine).start();

        } catch (Exception e) {
            SxLog.e("send error:" + e.toString());

            // A failure at any setup step yields null, just as a refused start does.
            drInfo = null;
        }

        return drInfo;
    }

    /**
     * Sends message 0x0002 for an outgoing request and stops the running sender. It returns false
     * without sending when nothing is running. The packet is built from the passed drInfo, but it
     * goes through the socket of the current sender.
     */
    public boolean cancelRequest(DisconnectionRequestInformation drInfo){
        Boolean ret = true;

        if (drInfo == null || requestRoutine == null || !requestRoutine.isRunningRoutine()) {
            if(drInfo == null){
                SxLog.d("drInfo == null");
            }
            else if(requestRoutine == null){
                SxLog.d("requestRoutine == null");
            }
            else{
                SxLog.d("requestRoutine is not running");
            }
            return false;
        }

        UdpController socket = requestRoutine.getSocket();

        // Base packet with no extension data; only the message ID differs from the other replies.
        ByteBuffer packet = DisconnectionRequest.createPacket(drInfo, (char) 0x0002, 0, null);

        // 1. 送信する。
        try {
            ret = socket.sendData(packet.array(), drInfo.getHostIpAddress().getHostAddress(), drInfo.getHostPort());
        } catch (Exception e) {
            SxLog.d("cancel error:" + e.toString());
            ret = false;
        }

        // The sender is stopped and cleared even if the send failed, so a later sendRequest is
        // allowed.
        requestRoutine.stopRoutine();
        requestRoutine = null;

        return ret;
    }

    /**
     * Accepts the incoming request held by userRoutine in up to three steps: it sends 0x0003,
     * releases the matching USB device and waits 5 s, and then sends 0x0005. Each step runs only
     * if the previous one succeeded. If the device is missing or cannot be released, the host gets
     * 0x0008 through lostDeviceForRequest and the result is false.
     */
    public boolean acceptRequest(DisconnectionRequestInformation drInfo){
        Boolean ret = false;

        UvlClient uvlClient = client.get();

        if (drInfo == null || uvlClient == null) {
            return ret;
        }

        UdpController socket = drInfo.getSocket();
        if (socket == null || !socket.isAlive()) {
            // ソケットが無か閉じているようなので何もせず終了。
            return false;
        }

        // ユーザーに対し、自動切断をするか問い合わせている途中か確認
        if (userRoutine == null || !userRoutine.isRunningRoutine()) {
            // 誰も問い合わせていないので
            // 何もしない
            return false;
        }

        // The reply goes to the address and port the request came from, which run() stored in
        // drInfo.
        String address = drInfo.getHostIpAddress().getHostAddress();
        char port = drInfo.getHostPort();



        // 1.  USB切断を受け付ける。

        ByteBuffer packet = DisconnectionRequest.createPacket(drInfo, (char) 0x0003, 0, null);

        // A failed send ends the method with false before any disconnection; a send that returns
        // false skips the later steps.
        try {
            ret = socket.sendData(packet.array(), address, port);
        } catch (Exception e) {
            SxLog.e("1.send error" + e.toString());
            return false;
        }

        //2. USB切断を行う。
        if (ret) {
            // Looks the device up again at accept time, because it may have been disconnected
            // since the request arrived.
            SxuptpDevice uptpClientDevice = findConnectedDevice(drInfo);
            if (uptpClientDevice != null) {
                SxuptpManager uptpClientManager = (SxuptpManager) uvlClient.getUsbManager();
                // Aborts the device's pipe before it is released; a negative result from
                // releaseDevice counts as failure.
                uptpClientDevice.abortPipe();
                ret = (uptpClientManager.releaseDevice(uptpClientDevice) >= 0);
                SxLog.d("DisconnectDevice : " + ret);

                if (ret) {
                    // 3. 5秒待つ。
                    try {
                        // Waits 5 s after a release succeeds before the completion reply is sent;
                        // an interrupt makes the whole accept fail.
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        ret = false;
                    }
                }
            }

            // ユーザーデバイスが見つからないか、切断失敗時
            if (uptpClientDevice == null || !ret) {
                // Reports the lost device to the host and to the listener; it also stops
                // userRoutine, so the stop check at the end finds nothing running.
                lostDeviceForRequest(drInfo);
                ret = false;
            }

        }

        // 切断要求への返信を行う。
        if (ret) {
            // The completion reply is sent only after the device was released and the wait
            // finished.
            packet = DisconnectionRequest.createPacket(drInfo, (char) 0x0005, 0, null);
            try {
                ret = socket.sendData(packet.array(), address, port);
            } catch (Exception e) {
                SxLog.e("3. send error :" + e.toString());
                return false;
            }
        }


        SxLog.d("Accept all process is " + ret);


        // ユーザーへの問い合わせ終了を行う。
        if (ret && userRoutine != null && userRoutine.isRunningRoutine()) {
            // Stopping the routine here ends the handling of this request, so new incoming
            // requests are no longer answered as busy.
            userRoutine.stopRoutine();
        }

        return ret;
    }


    /**
     * Sends the refusal 0x0004 for the request held by userRoutine and stops that routine if the
     * send succeeded. It returns false without sending when there is no live socket or no running
     * routine.
     */
    public boolean refuseRequest(DisconnectionRequestInformation drInfo){
        boolean ret = false;

        if (drInfo == null) {
            return ret;
        }

        UdpController socket = drInfo.getSocket();

        if (socket == null || !socket.isAlive()) {
            return false;
        }

        if (userRoutine == null || !userRoutine.isRunningRoutine()) {
            // 誰も問い合わせていないので
            // 何もしない
            return false;
        }

        String address = drInfo.getHostIpAddress().getHostAddress();
        char port = drInfo.getHostPort();

        ByteBuffer packet = DisconnectionRequest.createPacket(drInfo, (char) 0x0004, 0, null);

        try {
            SxLog.d("send refuse Packet");
            ret = socket.sendData(packet.array(), address, port);
        } catch (Exception e) {
            return ret;
        }

        if (ret && userRoutine != null && userRoutine.isRunningRoutine()) {
            userRoutine.stopRoutine();
        }

        return ret;
    }

    /**
     * Sends 0x0008 to the requesting host and stops userRoutine, with the same guards as
     * refuseRequest. It then tells the listener on a separate thread, passing drInfo with its
     * message ID changed to 0x0008.
     */
    boolean lostDeviceForRequest(DisconnectionRequestInformation drInfo){
        boolean ret = false;

        if (drInfo == null) {
            return ret;
        }

        UdpController socket = drInfo.getSocket();

        if (socket == null || !socket.isAlive()) {
            return false;
        }

        if (userRoutine == null || !userRoutine.isRunningRoutine()) {
            // 誰も問い合わせていないので
            // 何もしない
            return false;
        }

        String address = drInfo.getHostIpAddress().getHostAddress();
        char port = drInfo.getHostPort();

        ByteBuffer packet = DisconnectionRequest.createPacket(drInfo, (char) 0x0008, 0, null);

        try {
            SxLog.d("send lostDe Packet");
            ret = socket.sendData(packet.array(), address, port);
        } catch (Exception e) {
            return ret;
        }

        if (ret && userRoutine != null && userRoutine.isRunningRoutine()) {
            userRoutine.stopRoutine();
        }

        // The message ID is changed on the caller's own drInfo object, not on a copy.
        drInfo.setMessageId((char) 0x0008);
        onReceive(drInfo);

        return ret;
    }


    /**
     * Returns the information of the incoming request being handled, or null when no routine is
     * running.
     */
    DisconnectionRequestInformation getReceivedInformation(){
        DisconnectionRequestInformation drInfo = null;

        if (userRoutine != null && userRoutine.isRunningRoutine()) {
            drInfo = userRoutine.getCurrentInformation();
        }

        return drInfo;
    }


    /**
     * Only the high byte of the version is compared, so 0x0105 passes as 0x0100, and 0x0200 or
     * 0x0001 fail.
     */
    private Boolean checkVersion(DisconnectionRequestBlock drb){
        char version = (char)(drb.version()&0xff00);
        if(version != 0x0100){
            return false;
        }
        return true;
    }

    /**
     * Builds server and device descriptors from the request and asks the USB manager for the
     * matching device. The result is null when the client is gone or when no match is found. The
     * UDS address is read as a big-endian int from the first four bytes of getAddress().
     */
    private SxuptpDevice findConnectedDevice(DisconnectionRequestInformation drInfo) {
        SxuptpDevice device = null;

        UvlClient uvlClient = client.get();
        if (uvlClient == null) {
            return device;
        }

        SxuptpManager uptpClientManager = (SxuptpManager) uvlClient.getUsbManager();

        SxServer sxsrv = new SxServer();
        sxsrv.ethernet = drInfo.getUdsNodeAddress();
        byte[] ipAddress = drInfo.getUdsIpAddress().getAddress();
        sxsrv.ipaddress = ByteBuffer.wrap(ipAddress).getInt();

        SxUsbDevice sxdev = new SxUsbDevice();
        sxdev.devicename = drInfo.getDeviceName().toCharArray();
        sxdev.vid = (short)drInfo.getDeviceVid();
        sxdev.pid = (short)drInfo.getDevicePid();

        SxUsbInterface sxintf = new SxUsbInterface();
        sxintf.location = new char[16];
        byte[] location = drInfo.getDeviceLocation();
        // Expects the location to hold at least 16 bytes; each byte becomes one char.
        for(int i = 0; i < 16;i++){
            sxintf.location[i] = (char) location[i];
        }

        device = uptpClientManager.findUsbDevice(sxsrv, sxdev);

        return device;
    }

    /**
     * Receive loop on the multicast group: it checks the magic value and version of each datagram,
     * then handles message 0x0001 by looking up the device, replying (busy, 0x0007 or 0x0009) and
     * starting the user routine. It ends when socket creation fails or when the socket stops
     * reporting alive.
     */
    @Override
    public void run() {
        try{
            // If the socket cannot be created, the thread ends without a loop, and no requests are
            // received until initWithName runs again.
            receiveController = new UdpController(protocolPort, true, protocolGroup);
        } catch (Exception e) {
            SxLog.d("create socket error:" + e.toString());
            return;
        }
        UdpController socket = receiveController;
        if (socket == null) {
            return;
        }

        int ret;
        // One 1600-byte buffer is reused for every datagram, and the block created below reads
        // straight from it.
        byte[] receiveBuffer = new byte[1600];
        DatagramPacket dgram = new DatagramPacket(receiveBuffer, receiveBuffer.length);

        UdpHostInfomation host = new UdpHostInfomation();

        SxLog.d("Start DisconnectionRequest");

        while (socket!= null && socket.isAlive()) {

            try {
                // Zeroing first means that fields past the end of a short datagram read as zero,
                // not as data left from an earlier one.
                Arrays.fill(receiveBuffer,(byte)0);

                // 1. 受信する。
                ret = socket.recvData(dgram, host);
                // A non-positive receive result is skipped; the loop goes on without parsing.
                if (ret <= 0) {
                    SxLog.i("receive ret = " + ret);
                    continue;
                }
                SxLog.d("Received:" + ret);

                // 2. UvlDSSベースのデータかを確認。
                // 大丈夫そうなのでUvlDSS受信データブロックオブジェクトへ
                // 変換。

                DisconnectionRequestBlock drb = new DisconnectionRequestBlock(receiveBuffer);

                // Datagrams from other protocols on the same group are dropped here.
                if (drb.magicNumber() != protocolMagic) {

                    SxLog.w(String.format("magic not compare: %x != %x", (int) drb.magicNumber(), (int) protocolMagic));
                    continue;
                }

                // 3. バージョン番号を確認する。
                if(!checkVersion(drb)){
                    // バージョン不正。その旨を送り返す。
                    SxLog.d("wrong versions");

                    // A version mismatch is answered with 0xffff from a short-lived socket to the
                    // sender's address. Its information has no device or server, so only the
                    // common header and the sender fields are filled.
                    UdpController replySock = new UdpController();
                    DisconnectionRequestInformation drInfo = new DisconnectionRequestInformation(null, null);
                    drInfo.setHostIpAddress(host.hostAddress);
                    drInfo.setHostPort(host.port);

                    ByteBuffer packet = DisconnectionRequest.createPacket(drInfo, (char) 0xffff, 0, null);
                    try {
                        replySock.sendData(packet.array(), host.hostAddress.getHostAddress(), host.port);
                    } catch (Exception e1) {

                    }
                    replySock.close();

                    continue;
                }

                // 4. メッセージIDを判断する。
                char messageId = drb.messageId();
                SxLog.d("message :" + (int)messageId);
                // Only 0x0001 is acted on; every other message ID is ignored by this loop.
                switch (messageId) {
                    case 0x0001:
                        // Inside this do-while(false), each continue jumps to the false condition
                        // and leaves the block, which skips the listener call at its end and moves
                        // on to the next datagram.
                        do {
// ここで、UvlDSSリクエストデータ4から取得可能な情報で
// 自動切断対象かの可否判断を行う。
// 先ずはdstipにある情報からインスタンスを作成。
                            DisconnectionRequestInformation drInfo = new DisconnectionRequestInformation(drb);
                            drInfo.setHostIpAddress(host.hostAddress);
                            drInfo.setHostPort(host.port);

// ここで、ラベル情報からDUSBクライアント内の接続状況を取得する等して
// 自動切断対象にできるかの
// 1.自分自身についてのものではないのか。
// 2.対象は接続状態なのか。
                            SxuptpDevice device = findConnectedDevice(drInfo);

                            // A request for a device that is not connected here is dropped
                            // silently, with no reply.
                            if (device == null) {
                                SxLog.d("device not found or self");
                                continue;
                            }
// もし、終了対象の判断に既に自動切断要求がある場合、自動切断を続けるか否かは最後に
// 終わらせるか否かを押したユーザーに寄る。従って他の人はBusyで拒否しておく。

                            // Checked and started under the same lock as sendRequest.
                            synchronized (this) {
                            // Sharing the lock with sendRequest makes the busy check and the start
                            // of userRoutine a single step, so an outgoing and an incoming request
                            // cannot both begin.
                            if ((requestRoutine != null && requestRoutine.isRunningRoutine()) ||
                                    (userRoutine != null && userRoutine.isRunningRoutine())) {
                                // 既に誰かが自動切断要求を失敗させたり、自動切断に
                                // 失敗するなどして返答がくるのを待っている場合。
                                SxLog.d("BUSY!!");
                                // The busy reply 0x0006 goes out from a one-off socket and is not
                                // bound to drInfo; a send failure is ignored.
                                UdpController replySock = new UdpController();
                                ByteBuffer packet = DisconnectionRequest.createPacket(drInfo, (char) 0x0006, 0, null);
                                try {
                                    replySock.sendData(packet.array(), host.hostAddress.getHostAddress(), host.port);
                                } catch (Exception e2) {

                                }
                                replySock.close();
                                continue;
                            }

// 以下受信
                            // 自動切断要求起動者に対し、一応受信したよを返す。
                            UdpController receiveSock = new UdpController();
                            // The socket bound here stays with drInfo, and accept, refuse and
                            // lost-device later reply through it.
                            drInfo.bindSocket(receiveSock);
                            // The listener decides the wait: zero or less gives reply 0x0007, and
                            // a positive value is written into the packet at 0x7c and sent as
                            // 0x0009.
                            int remTime = listener.timeForAutoDisconnection(drInfo);

                            if (remTime <= 0) {
                                ByteBuffer packet = DisconnectionRequest.createPacket(drInfo, (char) 0x0007, 0, null);

                                try {
                                    ret = (receiveSock.sendData(packet.array(), host.hostAddress.getHostAddress(), host.port)?1:0);
                                    if(ret == 0){
                                        SxLog.e("send reply data : false");
                                        receiveSock.close();
                                        continue;
                                    }
                                } catch (Exception e3) {
                                    SxLog.e("send reply error:" + e3.toString());
                                    receiveSock.close();
                                    continue;
                                }
                            }else {
                                // The remaining time has to be set before createPacket, which
                                // copies it into the packet.
                                drInfo.setRemainingTime(remTime);

                                ByteBuffer packet = DisconnectionRequest.createPacket(drInfo, (char)0x0009, 0, null);

                                try {
                                    ret = (receiveSock.sendData(packet.array(), host.hostAddress.getHostAddress(), host.port)?1:0);
                                    if(ret == 0){
                                        SxLog.e("send autodisconnect reply data : false");
                                        receiveSock.close();
                                        continue;
                                    }

                                } catch (Exception e3) {
                                    SxLog.e("send autodisconnect reply error:" + e3.toString());
                                    receiveSock.close();
                                    continue;
                                }
                            }

                            // 自動切断ルーチンを開始させる。
                            userRoutine = new DisconnectionRequestReceiver(drInfo,this);

                            // The routine starts only after a reply was sent successfully; if the
                            // send failed, the socket was closed and nothing started.
                            new Thread(userRoutine).start();
                            }

                            // 自動切断ルーチンを開始させている旨をユーザーに伝えるべく
                            listener.onReceive(drInfo);

                        }while (false);

                    // Case 0x0001 falls through to here after the do-while block, so nothing more
                    // runs for it.
                    default:
                        break;
                }

            } catch (SocketTimeoutException e) {
                // タイムアウト時はそのまま受信を続ける。
            } catch (Exception e2) {
                SxLog.e("receiver error: " + e2.toString());
                e2.printStackTrace();

                // An error leaves the loop only if the socket is no longer alive; otherwise the
                // next receive is tried.
                if(!socket.isAlive()){
                    break;
                }
            }
        }
    }

    /**
     * Accepts the request without asking the user. Only if the accept fully succeeds does the
     * listener get a copy of the information with message ID 0xFFFE, called directly on the
     * current thread.
     */
    @Override
    void autoDisconnectionFired(DisconnectionRequestInformation drInfo) {
        // ユーザーの設定に関わらず自動切断をする。
        if (acceptRequest(drInfo)) {
            DisconnectionRequestInformation firedInfo = new DisconnectionRequestInformation(null, null);
            firedInfo.updateInformation(drInfo);

            // 自動切断完了のメッセージIDをセットする。
            firedInfo.setMessageId((char)0xFFFE);

            // ユーザーに対し、自動切断をしたことを教える。
            listener.onReceive(firedInfo);
        }
    }

    /**
     * Calls the listener on a new thread so the caller is not blocked; the listener is read when
     * the thread runs, and nothing is called if it is null.
     */
    @Override
    void onReceive(DisconnectionRequestInformation drInfo) {
        final DisconnectionRequestInformation threadInfo = drInfo;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if(listener != null){
                    listener.onReceive(threadInfo);
                }
            }
        });
        thread.start();
    }

    /**
     * Builds a packet of 0xda + extDataSize bytes in the big-endian layout that
     * DisconnectionRequestBlock reads. The fields come from drInfo, from the shared host name and
     * from the client's own address; any field that is missing stays zero. The copies into the
     * array do not move the buffer position, so each buffer write is preceded by an explicit
     * position() call.
     */
    static ByteBuffer createPacket(DisconnectionRequestInformation drInfo,
                                          char messageId, int extDataSize, byte[] extData) {
        // With no extension data the packet is 0xda = 218 bytes, and the length field at offset 4
        // holds 218 - 14 = 204.
        int packetLen = 0xda + extDataSize;
        byte[] packetByte = new byte[packetLen];
        Arrays.fill(packetByte, (byte) 0);

        ByteBuffer packet = ByteBuffer.wrap(packetByte);
        packet.order(ByteOrder.BIG_ENDIAN);
        // The header is the value at offset 0, the magic, the length, the version 0x0100 (which
        // checkVersion accepts) and the message ID.
        packet.putChar((char) 0x0006);
        packet.putChar(protocolMagic);
        packet.putChar((char)(packetLen - 0x0e));
        packet.putChar((char)0x0100);
// 0x08は送信種別の場所(メッセージIDも同意義)
        packet.putChar(messageId);
// 0x0aは予約
        packet.putInt(0);
// 0x0eはUDSのMACアドレス
        byte[] bytearry = drInfo.getUdsNodeAddress();
        if (bytearry != null) {
            int len = bytearry.length;
            // A MAC longer than 6 bytes is cut to 6, and a shorter one leaves the remaining bytes
            // zero.
            int lim = len > 6 ? 6 : len;
            System.arraycopy(bytearry, 0, packetByte, 14, lim);
        }
        ((Buffer) packet).position(0x14);
        // A type of 16 or 4 at 0x14 tells the reader how to take the address at 0x18; with no
        // address both stay zero.
        InetAddress ipAddress = drInfo.getUdsIpAddress();
        if (ipAddress instanceof Inet6Address) {
// 0x14は実際にはIPv4/IPv6の識別子なのだけど、
// ここではIPv6固定とする。
            packet.putInt(16);
// 0x18は実際にはUDSのIPv4アドレスだが、
// IPv6は128bitの長さがあるのでここを利用する。
            bytearry = ipAddress.getAddress();
            int len = bytearry.length;
            int lim = len > 16 ? 16 : len;
            // An IPv6 address takes the 16 bytes from 0x18 to 0x28, so VID and PID start at 0x28
            // in both cases.
            System.arraycopy(bytearry, 0, packetByte, 0x18, lim);

        } else if (ipAddress instanceof Inet4Address) {
// 0x14は実際にはIPv4/IPv6の識別子。
            packet.putInt(4);
// 0x18はUDSのIPv4アドレス。
            bytearry = ipAddress.getAddress();
            packet.putInt(ByteBuffer.wrap(bytearry).getInt()&0xFFFFFFFF);
        }

        ((Buffer) packet).position(0x28);
// 0x28はデバイスのVID
        packet.putChar(drInfo.getDeviceVid());
// 0x2aはデバイスのPID
        packet.putChar(drInfo.getDevicePid());
// 0x2cはデバイス名。
        String deviceName = drInfo.getDeviceName();
        if (deviceName != null) {
            // The name is cut to 64 bytes and is not terminated when it fills all 64; a shorter
            // name is followed by zero bytes.
            bytearry = JcpCommon.toByteArray(deviceName);
            int len = bytearry.length;
            int lim = len > 64 ? 64 : len;
            System.arraycopy(bytearry, 0, packetByte, 0x2c, lim);
        }
        ((Buffer) packet).position(0x6c);
// 0x6cはデバイスのロケーション。
        bytearry = drInfo.getDeviceLocation();
        if (bytearry != null) {
            int len = bytearry.length;
            int lim = len > 16 ? 16 : len;
            System.arraycopy(bytearry, 0, packetByte, 0x6c, lim);
        }
        ((Buffer) packet).position(0x7c);
// 0x7cは残り切断時間。
        packet.putInt(drInfo.getRemainingTime());
// 0x80は送信元のホスト名。
        bytearry = JcpCommon.toByteArray(myHostname);
        // Uses the static name, so the last initWithName on any instance decides the sender name
        // in every packet.
        int len = bytearry.length;
        int lim = len > 64 ? 64 : len;
        System.arraycopy(bytearry, 0, packetByte, 0x80, lim);
        ((Buffer) packet).position(0xc0);
        UvlClient uvlClient = client.get();
        // Without a live client the sender type and address at 0xc0 and 0xc4 stay zero, and
        // readers get no address.
        if (uvlClient != null) {
            JcpCommand jcpCommand = uvlClient.getJcpCommand();
// 0xc0 ipTypeにはIPv4/IPv6の種別。
            InetAddress address = DisconnectionRequestInformation.ipToObject(jcpCommand.getMyIpAddress());
            if (address instanceof Inet6Address) {
                packet.putInt(16);
// 0xc4 ipAddressは送信元のIPv6アドレス。
                bytearry = address.getAddress();
                len = bytearry.length;
                lim = len > 16 ? 16 : len;
                System.arraycopy(bytearry, 0, packetByte, 0xc4, lim);
            } else if (address instanceof Inet4Address) {
                packet.putInt(4);
// 0xc4 ipAddressは送信元のIPv4アドレス。
                bytearry = address.getAddress();
                packet.putInt(ByteBuffer.wrap(bytearry).getInt());
            }
        }
        ((Buffer) packet).position(0xd4);
// 0xd4は予約
        packet.putInt(0);
// 0xd8は拡張データ部のバイトサイズ。
        packet.putShort((short)extDataSize);

        // Extension data is copied only when both the size and the array are given; its size is
        // written at 0xd8 regardless.
        if (extDataSize > 0 && extData != null) {
// 0xdaは拡張データ部。
            System.arraycopy(extData, 0, packetByte, 0xda, extDataSize);
        }

        // The position is left past 0xd9, so callers use array() for the full bytes and not the
        // buffer's remaining bytes.
        return packet;
    }
}
