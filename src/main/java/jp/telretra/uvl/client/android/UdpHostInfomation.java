package jp.telretra.uvl.client.android;

import java.net.InetAddress;

/**
 * UDP受信元ホスト情報
 * <p>UdpController.recvDataが受信パケットの送信元アドレスとポートを格納する。</p>
 */
class UdpHostInfomation {

	/** 送信元アドレス */
	InetAddress hostAddress;

	/** 送信元ポート(16ビット) */
	char port;
}
