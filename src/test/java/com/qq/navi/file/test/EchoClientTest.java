/*
 * Runs EchoClient.main against an EchoServer on a free port with the properties port and loop set,
 * captures stderr, and checks that the five reply lines logged are res|0 to res|4, each followed
 * by 1234567.
 */
package com.qq.navi.file.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EchoClientTest {

    @Test
    public void everyRequestComesBackWithTheFileBytes() throws Throwable {
        // The working folder is target/, so e:/data is made there.
        new File("e:").mkdirs();
        FileOutputStream data = new FileOutputStream("e:/data");
        data.write("0123456789".getBytes());
        data.close();
        ServerSocket server = EchoServer.listen(0);
        System.setProperty("port", String.valueOf(server.getLocalPort()));
        System.setProperty("loop", "5");

        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            EchoClient.main(new String[0]);
            long deadline = System.currentTimeMillis() + 10000;
            // A split with limit -1 gives one more piece than there are "res|" matches, so the
            // wait ends once at least five replies are logged, or after 10 seconds.
            while (err.toString().split("res\\|", -1).length <= 5 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
        } finally {
            // stderr is restored and the server closed even when main throws.
            System.setErr(stderr);
            server.close();
        }

        List<String> replies = new ArrayList<String>();
        for (String line : err.toString().split("\n")) {
            if (line.startsWith("EchoClient|INFO|res|")) {
                replies.add(line.substring("EchoClient|INFO|".length()));
            }
        }
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            expected.add("res|" + i + "|1234567");
        }
        assertEquals(expected, replies);
    }
}
