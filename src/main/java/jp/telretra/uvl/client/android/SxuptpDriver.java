/*
 * Carries URB requests to a remote device over one TCP connection and hands each URB back its
 * result. Callers either block in send, which writes the packet at once and polls the URB status,
 * or use sendAsync and cancel, which only mark URBs and bump counters. The background thread
 * started by the constructor or by reconnect then sends waiting URBs, sends cancel packets, reads
 * result packets with a 10-byte header and matches them to queued URBs by frame number. The shared
 * send queue and the counters are the state both sides rely on, and status numbers carry the
 * protocol: 1 waiting, 2 sent, 3 what send waits for, the 0x10 bit an error state such as 18 or
 * 20, and the 0x80 bit a pending cancel. When the thread ends without preDisconnect, or after a
 * socket fault, the listener is told and every queued URB fails with status 20.
 */
package jp.telretra.uvl.client.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SXUPTPドライバクラス
 * <p>受信用スレッドはこのクラス内に実装していることに注意</p>
 *
 */
class SxuptpDriver implements Runnable{
	
	/**
	 * 送信キュー
	 */
	private ConcurrentLinkedQueue<Urb>	sendQueue;
	/**
	 * 受信バッファキュー
	 */
	private ConcurrentLinkedQueue<SxuptpResultUrb>	recvQueue;
	/**
	 * 受信無しエラー
	 */
	private static final int 			receiveError = -1;
	/**
	 * 受信エラー
	 */
	private static final int			receiveCriticalError = -2;
	/**
	 * 通信用パケットフレーム番号更新カウンタ
	 */
	private volatile short					frameNumber = 0;
	/**
	 * Busナンバー
	 */
	private	short						busNumber = 0;
	/**
	 * デバイスアドレス
	 */
	private byte						deviceAddress = 0;
	/**
	 * ソケットインスタンス
	 */
	private Socket 						socket;
	/**
	 * 入力ストリームインスタンス
	 */
	private InputStream					is;
	/**
	 * 出力ストリームインスタンス
	 */
	private OutputStream				os;
	/**
	 * 切断要求フラグ
	 */
	private boolean						disconnectFlag = false;
	
	/**
	 * Callback for Interface
	 */
	private WeakReference<SxuptpDriverEventListener>	listener;
	
	/**
	 * Send Queue Data Count
	 */
	private AtomicInteger	sendCount = new AtomicInteger(0);
	
	/**
	 * Wait Queue Data Count
	 */
	private AtomicInteger	waitCount = new AtomicInteger(0);
	
	/**
	 * Cancel Queue Data Count
	 */
	private AtomicInteger	cancelCount = new AtomicInteger(0);
	
	/**
	 * Number of parsed results sitting in recvQueue and not yet matched; like the other counters,
	 * a nonzero value keeps the receive thread from idling.
	 */
	private AtomicInteger	receivedCount = new AtomicInteger(0);
	
	/**
	 * Get deviceAddress
	 * @return デバイスアドレス
	 */
	byte getDeviceAddress(){
		return deviceAddress;
	}
	
	/**
	 * 再接続
	 * @param ip IPアドレス
	 * @return
	 * <ul>
	 * <li>true 成功</li>
	 * <li>false 失敗</li>
	 * </ul>
	 */
	boolean reconnect(int ip){
		// Returns false on any IOException, such as a refused or timed-out connection, after
		// closing whatever was opened.
		boolean result = true;
		byte[] byte_ip = new byte[4];
		InetSocketAddress address;
		int offset;
		try{
			// The int is laid out most significant byte first: 0x0A000001 becomes {0x0A, 0, 0, 1},
			// because at i = 0 the low byte goes to index 3.
			for( int i = 0; i < byte_ip.length; ++i ){
				offset = (i * 8);
				byte_ip[(byte_ip.length -1) - i] = (byte)((ip >> offset) & 0xff);
			}
			address = new InetSocketAddress(InetAddress.getByAddress(byte_ip), JcpProtocol.SXUPTP_PORT);
			
			// Closes the previous streams and socket first, so the fields below only ever refer to
			// the new connection.
			closeSocket();
			socket = new Socket();
			SxLog.i(String.format("Try Connect With Tcp to %s", address.toString()));
			// Waits at most 5000 ms for the TCP handshake; a timeout arrives as an IOException and
			// ends in the catch below.
			socket.connect(address, 5000);
			// 受信待ちで止まらず、キャンセルと未送信Urbの送信へ進むための読み込みタイムアウト
			socket.setSoTimeout(1);
			is = socket.getInputStream();
			os = socket.getOutputStream();
			// Clears a pending disconnect request so send and sendAsync accept URBs again, then
			// starts a new receive thread on the same queues and counters.
			disconnectFlag = false;
			new Thread(this).start();
		}
		catch(IOException ie){
			SxLog.e("connect Error:" + ie.getMessage());
			closeSocket();
			result = false;
		}
		return result;
	}
	
	/**
	 * 接続確認
	 * @return
	 * <ul>
	 * <li>true 接続状態</li>
	 * <li>false 切断状態</li>
	 * </ul>
	 */
	boolean isConnected(){
		// closeSocket sets socket to null, so this returns false after a close even though
		// Socket.isConnected stays true for a socket that was once connected.
		if( socket != null ){
			return socket.isConnected();
		}
		else{
			return false;
		}
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable{
		sendQueue.clear();
		recvQueue.clear();
		if( (socket != null) && (socket.isClosed() == false))
			closeSocket();
		
		super.finalize();
	}
	
	/**
	 * Reused for every result packet: 10 header bytes plus at most 16384 payload bytes.
	 */
	private byte[]	receiveBuffer = null;
	
	/**
	 * Constructor for Java Driver
	 * @param request Object
	 * @param listener instance of callback target
	 */
	SxuptpDriver(SxuptpConnectionRequest request, SxuptpDriverEventListener listener){
		// Connects before building anything else; on failure the queues stay null, no thread
		// starts and the listener is called directly instead of through the weak reference.
		try {
			InetSocketAddress address;
			address = new InetSocketAddress(request.getServerSocketAddress(), JcpProtocol.SXUPTP_PORT);
			SxLog.i(String.format("Try Connect With Tcp to %s", address.toString()));
			socket = new Socket();
			socket.connect(address, 5000);
			// 受信待ちで止まらず、キャンセルと未送信Urbの送信へ進むための読み込みタイムアウト
			socket.setSoTimeout(1);
			is = socket.getInputStream();
			os = socket.getOutputStream();
			receiveBuffer = new byte[16394];
		} catch (IOException ie) {
			SxLog.e("connect Error:" + ie.getMessage());
			socket = null;
			if( listener != null )
				listener.onConnectionClosed();
			return;
		}
		
		SxLog.i(String.format("Connect TCP : %s", socket.toString()));
		
		sendQueue = new ConcurrentLinkedQueue<Urb>();
		recvQueue = new ConcurrentLinkedQueue<SxuptpResultUrb>();
		busNumber = request.getBusNumber();
		deviceAddress = request.getAddress();
		// Held weakly so the driver does not keep its listener alive; run checks for a cleared
		// reference before calling it.
		if( listener != null )
			this.listener = new WeakReference<SxuptpDriverEventListener>(listener);
		// Started only after the queues and address fields are set, because run and createPacket
		// read all of them.
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Runs on the receive thread while cancelCount is nonzero: for each URB carrying the 0x80 flag
	 * it builds and sends a packet for it with a new frame number, undoes the counter it was in
	 * (status 1 in waitCount, 2 in sendCount), removes it and wakes its waiter; the URB's own
	 * status keeps the 0x80 bit. Stops at the first failed write and returns false, which run
	 * treats as a broken connection.
	 */
	private boolean cancelProcess(){
		boolean result = true;
		Urb cancelUrb;
		for( Iterator<Urb> it = sendQueue.iterator();
				it.hasNext(); ){
			int status;
			cancelUrb = it.next();
			status = cancelUrb.getStatus();
			if( (status & 0x80) > 0 ){
				// Strips the flag only in this local copy, to learn which counter the URB was
				// counted in.
				status ^= 0x80;
				ByteBuffer send = createPacket(cancelUrb);
				if( !sendPacket(send) ){
					result = false;
					break;
				}
				
				if( status == 1 ){
					if( waitCount.intValue() > 0 )
						waitCount.getAndDecrement();
				}
				else if( status == 2 ){
					if( sendCount.intValue() > 0 )
						sendCount.getAndDecrement();
				}
				cancelCount.getAndDecrement();
				it.remove();
				cancelUrb.notifyCompletion();
			}
		}
		return result;
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Each pass works in a fixed order: cancels, then at most one waiting URB, then one
		// receive, then matching parsed results, then purging error-state URBs. Any fault sets
		// illegalDisconnected, and the next pass leaves the loop at the check after available.
		byte[] receiveData;
		boolean illegalDisconnected = false;
		int receiveErrorCount = 0;
		while( true ){
			if( (socket == null) || (socket.isConnected() == false) || (this.is == null))
				break;
			int len = 0;
			try {
				len = is.available();
				// Sleeps 1 ms only when nothing is waiting, sent, cancelled, parsed or readable,
				// so an idle connection costs little CPU.
				if( (sendCount.intValue() == 0) && (waitCount.intValue() == 0)
						&& (cancelCount.intValue() == 0) && (receivedCount.intValue() == 0)
						&& (len <= 0) && (illegalDisconnected == false) ){
					Thread.sleep(1);
					continue;
				}
			} catch (IOException ie) {
				// A failing available means the stream is unusable; an interrupted sleep is also
				// treated as a lost connection.
				illegalDisconnected = true;
				SxLog.e("Exception:" + ie.getMessage());
			} catch (InterruptedException e) {
				illegalDisconnected = true;
				SxLog.e("Exception:" + e.getMessage());
			}
			
			if( illegalDisconnected == true )
				break;
			
			// キャンセル処理
			if( cancelCount.intValue() > 0 ){
				if( cancelProcess() == false ){
					SxLog.e("Cancel error!");
					illegalDisconnected = true;
					continue;
				}
			}
			// 未送信Urbの送信
			if( waitCount.intValue() > 0 ){
				SxLog.i(String.format("Send Async URB phase remain %d", waitCount.intValue()));
				Urb sendUrb;
				ByteBuffer send;
				
				// Sends only the first status-1 URB per pass (see the break below), so a long
				// async queue is interleaved with receiving and cancel handling.
				for(Iterator<Urb> u = sendQueue.iterator();
						u.hasNext(); ){
					sendUrb = u.next();
					if( sendUrb.getStatus() == 1 ){
						send = createPacket(sendUrb);
						// Send Packet
						if( sendPacket(send) ){
							// Counts it in sendCount so the receive branch keeps reading until its
							// reply is matched.
							sendUrb.setStatus(2);
							sendCount.getAndIncrement();
						}
						else{
							// 送信エラー
							sendUrb.setStatus(20);
							// No reply can come after a failed write, so the URB is removed and
							// woken at once.
							u.remove();
							sendUrb.notifyCompletion();
							illegalDisconnected = true;
						}
						waitCount.getAndDecrement();
						break;
					}
				}
				if( illegalDisconnected )
					continue;
			}
			// 受信処理
			int recvLen;
			// Reads when a reply is outstanding or bytes are already waiting; receiveData returns
			// 0 if the 1 ms timeout hits before any byte arrives.
			if( (sendCount.intValue() > 0) || (len > 0) ){
				if( (recvLen = receiveData()) >= 0 ){
					receiveErrorCount = 0;
				}
				else{
					SxLog.e("receiveError :" + recvLen);
					// -2 means the stream ended or threw, so there is no retry.
					if(recvLen == receiveCriticalError){
						illegalDisconnected = true;
						continue;
					}
					SxLog.e(String.format("Receive data Error %d time", receiveErrorCount));
					// Counts consecutive soft errors and resets on any success; on the sixth in a
					// row, the head of sendQueue is failed with 20 and written off from sendCount.
					receiveErrorCount++;
					if( receiveErrorCount > 5){
						sendCount.getAndDecrement();
						Urb errorUrb = sendQueue.poll();
						if( errorUrb != null ){
							errorUrb.setStatus(20);
							errorUrb.notifyCompletion();
						}
						receiveErrorCount = 0;
					}
				}
			}
			
			// 受信データの処理
			if( receivedCount.intValue() > 0 ){
				
				// Each parsed result goes to the first queued URB with the same frame number and
				// no cancel flag; that URB gets the payload and the result status, is woken and
				// removed. The result is dropped either way, so a reply whose URB was cancelled or
				// purged is discarded here.
				for(Iterator<SxuptpResultUrb> i = recvQueue.iterator();
						i.hasNext(); ){
					SxuptpResultUrb rUrb = i.next();
					short fNum = rUrb.getFrameNumber();
					int status = rUrb.getStatus();
					int addDataSize = rUrb.getDataSize();
					receiveData = null;
					ByteBuffer receiveDataBuffer = rUrb.getReceiveData();
					if( (addDataSize > 0) && (receiveDataBuffer != null) ){
						// array() exposes the whole backing array; addDataSize tells
						// setReceiveData how much of it is payload.
						receiveData = receiveDataBuffer.array();
					}
					
					for( Iterator<Urb> u = sendQueue.iterator();
							u.hasNext(); ){
						Urb doneUrb = u.next();
						if( (fNum == doneUrb.getFrameNumber()) && ((doneUrb.getStatus() & 0x80) == 0))
						{
							if( (addDataSize > 0) && (receiveData != null) ){
								doneUrb.setReceiveData(receiveData, addDataSize);
							}
							doneUrb.setStatus(status);
							doneUrb.notifyCompletion();
							u.remove();
							sendCount.getAndDecrement();
							break;
						}
					}
					i.remove();
					receivedCount.getAndDecrement();
				}
			}
			Urb delUrb;
			// URBs in an error state (bit 0x10, e.g. 18 after a send timeout or 20 after a write
			// failure in send) leave the queue and sendCount here, since their replies will not be
			// matched.
			for(Iterator<Urb> u = sendQueue.iterator();
					u.hasNext(); ){
				delUrb = u.next();
				if( (delUrb.getStatus() & 0x10) > 0 ){
					u.remove();
					sendCount.getAndDecrement();
				}
			}
		}
		SxLog.d("SxuptpDriver thread end");
		
		// Loss is reported unless preDisconnect requested it and no fault occurred; setting
		// disconnectFlag makes send and sendAsync refuse URBs until reconnect.
		if( (disconnectFlag == false) || (illegalDisconnected) ){
			SxuptpDriverEventListener listen = null;
			if( listener != null ){
				listen = listener.get();
			}
			if( listen != null ){
				listen.onConnectionClosed();
			}
			sendCount.set(0);
			waitCount.set(0);
			cancelCount.set(0);
			disconnectFlag = true;
			Urb delUrb;
			// All URB Cleanup
			for(Iterator<Urb> u = sendQueue.iterator();
					u.hasNext(); ){
				delUrb = u.next();
				// Each remaining URB fails with 20 and is woken, so async waiters do not hang.
				delUrb.setStatus(20);
				u.remove();
				delUrb.notifyCompletion();
			}
		}
	}
	
	/**
	 * 受信データの処理
	 * @return 受信結果
	 * <ul>
	 * <li>0 受信成功、または受信データ無し</li>
	 * <li>-1 受信時のエラー、リトライの可能性あり</li>
	 * <li>-2 受信時のエラー、リトライ無し</li>
	 * </ul>
	 */
	private int receiveData(){
		// Reads one result packet: header bytes 6..9 give the payload length, checked against
		// 0..16384, and then the payload is read in full. Once any header byte has arrived, read
		// timeouts only retry, so a packet is never left half-read.
		try{
			// Zeroes the shared buffer so bytes from a longer previous packet do not remain past
			// this one's length.
			Arrays.fill(receiveBuffer, (byte)0);
			int	received = 0;
			int count;
			// ヘッダ(10バイト)の受信
			while( received < 10 ){
				// A read of 0 bytes loops again without counting.
				try{
					count = is.read(receiveBuffer, received, (10 - received));
				}catch(SocketTimeoutException te){
					// 何も届いていなければ受信無しで戻る
					if( received == 0 )
						return 0;
					continue;
				}
				if( count > 0 ){
					received += count;
				}
				else if( count < 0 ){
					SxLog.e("read length count = " + count + " tmp:" + received);
					return receiveCriticalError;
				}
			}
			if( received < 10 ){
				SxLog.e("Not SXUPTP Result packet");
				return SxuptpDriver.receiveError;
			}
			ByteBuffer rb = ByteBuffer.wrap(receiveBuffer);
			int dataSize;
			// ByteBuffer reads big-endian by default: header bytes 00 00 01 00 at 6..9 give 256,
			// so 266 bytes are read in total.
			dataSize = rb.getInt(6);
			if( dataSize < 0 ){
				SxLog.e("Negative Data Size:" + dataSize);
				return receiveError;
			}
			if( dataSize > (receiveBuffer.length - 10) ){
				SxLog.e("Too Large Data Size:" + dataSize);
				return receiveError;
			}
			if( dataSize > 0 ){
				count = (dataSize + 10);
				while( received < count ){
					int len;
					try{
						len = is.read(receiveBuffer, received, (count - received));
					}catch(SocketTimeoutException te){
						continue;
					}
					if( len > 0 ){
						received += len;
					}
					else if (len < 0){
						SxLog.e("read length count = " + len + " tmp:" + received);
						return receiveCriticalError;
					}
				}
				if( received < count ){
					SxLog.e("Few receive data for dataSize:" + received + "/" + count);
					return receiveError;
				}
			}
			SxuptpResultUrb urb = new SxuptpResultUrb(receiveBuffer);
			// Results whose getResult is 1 are not queued; every other result waits in recvQueue
			// for run to pair it with its URB.
			if( urb.getResult() != 1 ){
				recvQueue.add(urb);
				receivedCount.getAndIncrement();
			}
		} catch (IOException ie) {
			SxLog.e("Socket Receive Error:" + ie.getMessage());
			return receiveCriticalError;
		}
		return 0;
	}
	
	/**
	 * Socketのクローズ
	 * @return
	 * <ul>
	 * <li>true 成功</li>
	 * <li>false 失敗</li>
	 * </ul>
	 */
	boolean closeSocket(){
		// Closes input, output, then socket; if one close throws, the later ones are skipped,
		// socket stays set and false is returned.
		boolean closed = false;
		try {
			if( is != null )
				is.close();
			if( os != null )
				os.close();
			if( socket != null ){
				socket.close();
				socket = null;
			}
			closed = true;
		} catch (IOException e) {
			closed = false;
		}
		return closed;
	}
	
	/**
	 * 送信パケットの作成
	 * <p>ここでの生成失敗による例外発生パターンの排除は行っていません<br>
	 * 不正なパケットが生成された場合送信処理でエラーとなります</p>
	 * @param urb 送信対象URB
	 * @return 送信パケット
	 */
	private synchronized ByteBuffer createPacket(Urb urb)
	{
		// Builds a 10-byte header (function 2 bytes, frame number 2, bus number 2, device address
		// 1, endpoint address 1, fixed 0x0201 2) followed by the send buffer's remaining bytes.
		// Synchronized so the caller of send and the receive thread never hand out the same frame
		// number; the short counter wraps from 32767 to -32768.
		ByteBuffer data = urb.getSendBuffer();
		SxuptpEndpoint endpoint = urb.getEndpoint();
		ByteBuffer packet = ByteBuffer.allocate(data.limit() + 10);
		packet.putShort(urb.getFunction());
		packet.putShort(frameNumber);
		// Stores the number before incrementing it, so this URB's number equals the one written in
		// its header and in its reply.
		urb.setFrameNumber(frameNumber++);
		packet.putShort(busNumber);
		packet.put(deviceAddress);
		packet.put((byte)endpoint.getAddress());
		packet.putShort((short)0x201);
		packet.put(data);
		return packet;
	}
	
	/**
	 * 送信パケットの実送信
	 * @param packet 送信パケット
	 * @return 送信結果
	 * <ul>
	 * <li>true 送信成功</li>
	 * <li>false 送信失敗</li>
	 * </ul>
	 */
	private synchronized boolean sendPacket(ByteBuffer packet){
		boolean result = false;
		try {
			// Writes the whole backing array, which createPacket allocated at exactly header plus
			// data.
			os.write(packet.array());
			os.flush();
			result = true;
		} catch (IOException ie) {
			SxLog.e("sendError:" + ie.getMessage());
			// A failed write closes the socket, which makes the receive thread stop on its next
			// pass.
			closeSocket();
		}
		return result;
	}
	
	/**
	 * 同期送信
	 * @param urb 送信対象URB
	 * @param timeout タイムアウト(ミリ秒、0以下で無制限)
	 * @return
	 * <ul>
	 * <li>true 所定のステートに遷移</li>
	 * <li>false 送信時のエラー発生、切断</li>
	 * </ul>
	 */
	boolean send(Urb urb, int timeout){
		// The URB is counted and queued before the write so the receive thread can match a fast
		// reply; then the status is polled every 1 ms. True is returned for status 3, for an error
		// state and for a timeout (status 18), so callers must read the status; false means a
		// failed write, a disconnect or an interruption.
		boolean result = true;
		if( (socket != null) && (this.disconnectFlag == false) ){
			ByteBuffer sendData = createPacket(urb);
			urb.setStatus(2);
			sendCount.getAndIncrement();
			sendQueue.add(urb);
			if( sendPacket(sendData) ){
				long timer = System.currentTimeMillis();
				
				while( true ){
					int state = urb.getStatus();
					if( state == 3 ){
						break;
					}
					if( (state & 0x10) > 0 ){
						SxLog.e("PACKET STATE ERROR");
						result = true;
						break;
					}
					if( disconnectFlag == true ){
						SxLog.w("This driver will be disconnected");
						result = false;
						break;
					}
					try {
						Thread.sleep(1);
						if( (timeout > 0) && ((System.currentTimeMillis() - timer) > timeout)){
							// タイムアウト
							urb.setStatus(18);
							result = true;
							SxLog.e("Receive Timeout");
							break;
						}
					} catch (InterruptedException ie) {
						SxLog.e("send wait error:" + ie.getMessage());
						result = false;
						// Restores the interrupt flag for the caller.
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
			else{
				// Status 20 has the 0x10 bit, so the receive thread's purge removes this URB from
				// the queue.
				urb.setStatus(20);
				result = false;
			}
		}
		else{
			SxLog.w("This driver will be disconnected");
			result = false;
		}
		return result;
	}
	
	/**
	 * 非同期送信
	 * @param urb 送信対象URB
	 * @return
	 * <ul>
	 * <li>true 送信キューへ登録完了</li>
	 * <li>false 切断中</li>
	 * </ul>
	 */
	boolean sendAsync(Urb urb)
	{
		// Only queues the URB: status 1 and waitCount tell the receive thread to send it later,
		// and completion comes through notifyCompletion.
		boolean result = true;
		if( disconnectFlag == false ){
			urb.setStatus(1);
			sendQueue.add(urb);
			waitCount.getAndIncrement();
		}
		else
			result = false;
		return result;
	}
	
	/**
	 * 切断要求処理
	 */
	void preDisconnect(){
		// Marks the coming close as requested, so the thread's exit is not reported to the
		// listener unless a fault occurred, and send and sendAsync refuse new URBs.
		disconnectFlag = true;
	}
	
	/**
	 * URBのキャンセル処理
	 * @param ep キャンセル対象エンドポイント
	 * @param waitFlag ステート遷移待ち有無
	 * @return
	 * <ul>
	 * <li>true キャンセル成功</li>
	 * <li>false キャンセル失敗</li>
	 * </ul>
	 */
	boolean cancel(SxuptpEndpoint ep, boolean waitFlag)
	{
		// Flags with 0x80 each queued URB whose endpoint is ep (compared by reference) and not
		// already flagged; cancelProcess on the receive thread does the actual work. With waitFlag
		// it polls until every pending cancel is done, including other callers'; only an
		// interruption returns false.
		Urb targetUrb;
		for(Iterator<Urb> t = sendQueue.iterator();
				t.hasNext(); ){
			targetUrb = t.next();
			if( (targetUrb.getEndpoint() == ep) && ((targetUrb.getStatus() & 0x80) == 0) ){
				int status = targetUrb.getStatus();
				targetUrb.setStatus( status | 0x80 );
				cancelCount.getAndIncrement();
			}
		}
		if( waitFlag == true ){
			try{
				while(cancelCount.intValue() > 0){
					Thread.sleep(1);
				}
			}catch(InterruptedException ie){
				SxLog.e("cancel failer:" + ie.getMessage());
				return false;
			}
		}
		return true;
	}
}
