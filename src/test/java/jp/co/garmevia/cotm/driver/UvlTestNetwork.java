package jp.co.garmevia.cotm.driver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.garmevia.cotm.stubs.StandInUsbDeviceServer;

/**
 * The test run's own small network for the Wi-Fi transport: a network namespace joined to this
 * host by a veth pair (HOST_IP here, SERVER_IP in the namespace, a /24 of the run's own), with the stand-in USB
 * device server (stubs' StandInUsbDeviceServer) running inside it as a process of its own. The
 * client binds UDP 19540 itself, so the server can't share this network stack. Needs root and
 * iproute2 (`ip`). The client is pointed at it through the Wi-Fi information Robolectric lets a
 * test set (the DHCP information and the connection's address), which is what
 * SxUvlExecListener reads.
 */
final class UvlTestNetwork {
    /** Names and a /24 of this run's own (from its pid), so that runs side by side keep apart. */
    private static final long PID = ProcessHandle.current().pid();
    private static final String NET = "10.211." + (1 + PID % 250) + ".";
    static final String NAMESPACE = "uvl" + PID;
    static final String HOST_LINK = "uvlh" + PID;
    static final String SERVER_LINK = "uvln" + PID;
    static final String HOST_IP = NET + "1";
    static final String SERVER_IP = NET + "2";
    static final String BROADCAST = NET + "255";
    static final String NETMASK = "255.255.255.0";
    static final int PREFIX = 24;
    /** iproute2's ip, also when PATH lacks the sbin directories. */
    private static final String IP = new File("/usr/sbin/ip").canExecute() ? "/usr/sbin/ip"
            : new File("/sbin/ip").canExecute() ? "/sbin/ip" : "ip";

    private static Process sServer;

    private UvlTestNetwork() {
    }

    /** Makes the namespace and the link, and starts the server on the images of folder. */
    static void up(File images, String... options) throws Exception {
        removeStale();
        down();
        run(IP, "netns", "add", NAMESPACE);
        run(IP, "link", "add", HOST_LINK, "type", "veth", "peer", "name", SERVER_LINK);
        run(IP, "link", "set", SERVER_LINK, "netns", NAMESPACE);
        run(IP, "addr", "add", HOST_IP + "/" + PREFIX, "broadcast", BROADCAST, "dev", HOST_LINK);
        run(IP, "link", "set", HOST_LINK, "up");
        inNamespace(IP, "addr", "add", SERVER_IP + "/" + PREFIX, "broadcast", BROADCAST, "dev", SERVER_LINK);
        inNamespace(IP, "link", "set", SERVER_LINK, "up");
        inNamespace(IP, "link", "set", "lo", "up");

        List<String> command = java(StandInUsbDeviceServer.class.getName(), "--address", SERVER_IP,
                "--exit-on-eof", images.getPath());
        command.addAll(command.size() - 1, Arrays.asList(options));
        sServer = new ProcessBuilder(command).start();
        drain(sServer.getErrorStream());
        BufferedReader out = new BufferedReader(new InputStreamReader(sServer.getInputStream(), StandardCharsets.US_ASCII));
        String line = out.readLine();
        if (line == null || !line.startsWith("ready")) {
            down();
            throw new IllegalStateException("the stand-in USB device server did not start: " + line);
        }
        drain(sServer.getInputStream());
    }

    /** Stops the server and removes the namespace and the link (also what an earlier run left). */
    static void down() throws Exception {
        if (sServer != null) {
            sServer.getOutputStream().close();
            if (!sServer.waitFor(5, TimeUnit.SECONDS)) {
                sServer.destroyForcibly().waitFor();
            }
            sServer = null;
        }
        quietly(IP, "netns", "del", NAMESPACE);
        quietly(IP, "link", "del", HOST_LINK);
    }

    /** Removes the namespaces and links of runs that ended without removing them. */
    private static void removeStale() throws Exception {
        Process p = new ProcessBuilder(IP, "-o", "link", "show").redirectErrorStream(true).start();
        String links = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        p = new ProcessBuilder(IP, "netns", "list").redirectErrorStream(true).start();
        String namespaces = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\buvl[hn]?(\\d+)\\b").matcher(links + namespaces);
        while (m.find()) {
            long pid = Long.parseLong(m.group(1));
            if (!ProcessHandle.of(pid).isPresent()) {
                quietly(IP, "netns", "del", "uvl" + pid);
                quietly(IP, "link", "del", "uvlh" + pid);
            }
        }
    }

    /**
     * Another client, in the namespace, asks the clients at target to give up the server's device.
     * @return what it printed: one "reply 0x...." line per answer, then "done"
     */
    static List<String> requestDisconnection(String target) throws Exception {
        List<String> command = java(StandInUsbDeviceServer.class.getName(), "--address", SERVER_IP,
                "--request", target);
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        List<String> lines = new ArrayList<String>();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.US_ASCII));
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            lines.add(line);
        }
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return lines;
    }

    /**
     * After a connect the client's connection request listener keeps UDP 19540 until its receive
     * times out (up to 5 s); a connect before then can't open the port. Waits for it.
     */
    static void awaitClientPortFree() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                new DatagramSocket(StandInUsbDeviceServer.PORT).close();
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** This host's Wi-Fi as the app sees it: HOST_IP on the namespace's /24. */
    static void pointWifiAtTheNetwork(Context context) throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        // Android keeps these addresses with the first octet in the low byte
        dhcp.ipAddress = littleEndian(HOST_IP);
        dhcp.netmask = littleEndian(NETMASK);
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(HOST_IP));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** A dotted address as the library takes it (first octet highest). */
    static int address(String dotted) throws IOException {
        return ByteBuffer.wrap(InetAddress.getByName(dotted).getAddress()).getInt();
    }

    private static int littleEndian(String dotted) throws IOException {
        return ByteBuffer.wrap(InetAddress.getByName(dotted).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** A JVM like this one, with this class path, in the namespace. */
    private static List<String> java(String... args) {
        List<String> command = new ArrayList<String>(Arrays.asList(IP, "netns", "exec", NAMESPACE,
                System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        return command;
    }

    private static void inNamespace(String... command) throws Exception {
        List<String> c = new ArrayList<String>(Arrays.asList(IP, "netns", "exec", NAMESPACE));
        c.addAll(Arrays.asList(command));
        run(c.toArray(new String[0]));
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed (the Wi-Fi transport tests"
                    + " need root and iproute2): " + output.trim());
        }
    }

    private static void quietly(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        p.waitFor();
    }

    /** Passes the server's log on to this run's error output. */
    private static void drain(java.io.InputStream in) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                    System.err.write(buf, 0, n);
                }
            } catch (IOException e) {
                // the server has gone
            }
        }, "uvl-server-log");
        t.setDaemon(true);
        t.start();
    }
}
