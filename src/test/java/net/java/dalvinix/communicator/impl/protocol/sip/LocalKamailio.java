package net.java.dalvinix.communicator.impl.protocol.sip;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;

/**
 * Runs Debian's kamailio, the SIP registrar/proxy of the tests, with the
 * repository's configuration (stubs/kamailio/kamailio.cfg) moved to a free
 * loopback port. Tests that need it are skipped where kamailio is not
 * installed (.ci/run installs it).
 */
public class LocalKamailio
{
    private final Process process;

    private final int port;

    private LocalKamailio(Process process, int port)
    {
        this.process = process;
        this.port = port;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * Starts kamailio and waits until it listens.
     */
    public static LocalKamailio start()
        throws Exception
    {
        return start("");
    }

    /**
     * Starts kamailio with more module parameters, and waits until it listens.
     *
     * @param modparams lines put before the routes, e.g. shorter timers
     */
    public static LocalKamailio start(String modparams)
        throws Exception
    {
        File binary = null;
        for (String dir : (System.getenv("PATH") + ":/usr/sbin:/usr/local/sbin").split(":"))
        {
            File candidate = new File(dir, "kamailio");
            if (binary == null && candidate.canExecute())
                binary = candidate;
        }
        Assume.assumeTrue("kamailio is not installed", binary != null);

        int port;
        try (ServerSocket probe = new ServerSocket(0))
        {
            port = probe.getLocalPort();
        }
        Path dir = Files.createTempDirectory("kamailio");
        Path cfg = dir.resolve("kamailio.cfg");
        Files.writeString(cfg, Files.readString(Path.of("stubs/kamailio/kamailio.cfg"))
            .replace("127.0.0.1:5060", "127.0.0.1:" + port)
            .replace("request_route {", modparams + "request_route {"));
        Process process = new ProcessBuilder(binary.getPath(), "-f", cfg.toString(), "-DD", "-E",
                                             "-Y", dir.toString(), "-w", dir.toString())
            .redirectErrorStream(true)
            .redirectOutput(dir.resolve("kamailio.log").toFile())
            .start();
        LocalKamailio kamailio = new LocalKamailio(process, port);
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && process.isAlive())
        {
            try (Socket socket = new Socket())
            {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return kamailio;
            }
            catch (Exception e)
            {
                Thread.sleep(100);
            }
        }
        kamailio.stop();
        throw new IllegalStateException("kamailio did not start, see " + dir.resolve("kamailio.log"));
    }

    /**
     * Stops kamailio (and its children).
     */
    public void stop()
        throws InterruptedException
    {
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS))
            process.destroyForcibly();
    }
}
